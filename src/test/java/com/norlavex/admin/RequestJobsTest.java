/*
 * Runs the request tab's jobs from login: the new and handled lists, playing a voice request,
 * viewing a form request, listing responses, and creating a response through the picker, create
 * and snapshot screens. Robolectric does not pass results between activities here. Each started
 * screen is therefore built from its intent, and results are handed back with receiveResult
 * innermost first, as the app would receive them. Relative times are compared through
 * Tool.parseUpdateDate so the expectations follow the current clock.
 */
package com.norlavex.admin;

import static com.norlavex.admin.AppTestSupport.idleUntil;
import static com.norlavex.admin.AppTestSupport.nextStarted;
import static com.norlavex.admin.AppTestSupport.openNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.norlavex.admin.module.launch.MainActivity;
import com.norlavex.admin.module.product.snapshot.PickProductActivity;
import com.norlavex.admin.module.product.snapshot.SnapshotActivity;
import com.norlavex.admin.module.request.main.AudioPlayActivity;
import com.norlavex.admin.module.request.main.FormViewActivity;
import com.norlavex.admin.module.request.response.CreateResponseActivity;
import com.norlavex.admin.module.request.response.ResponseListActivity;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.service.data.sql.pri.PrivateDbHandler;
import com.norlavex.admin.system.tool.Tool;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StandInServer;

/** The request tab's jobs, run from the app's start against the stand-in server (seed agent li.ming). */
public class RequestJobsTest extends AppTestBase {

    /**
     * The application context, used for wording, colors and the account-scoped private database.
     */
    private final Context ct = RuntimeEnvironment.getApplication();

    /** Logs in, opens the main screen and waits for the request tab's first fetch */
    private static ActivityController<MainActivity> openRequestTab() {
        // Returns the controller, not the activity, so a test can later deliver a new intent to
        // the same main screen.
        AppTestSupport.login(AppTestSupport.AGENT, AppTestSupport.AGENT_PWD);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The main screen opens on the request tab, so the wait is only for the new list's first
        // fetch.
        idleUntil("request list", () -> list(main.get(), R.id.request_main_new).getAdapter().getCount() > 0);
        return main;
    }

    private static ListView list(Activity screen, int id) {
        return (ListView) screen.findViewById(id);
    }

    /** Row i of a list as the list shows it */
    private static View row(ListView lv, int i) {
        // Lists are not laid out until asked to be; a layout at phone size is forced only when the
        // row is not yet a child.
        if (lv.getChildCount() <= i) lv.layout(0, 0, 1080, 1920);
        return lv.getChildAt(i);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** A time as the app words it, relative to now */
    private String when(String dt) {
        // Expected texts use the app's own relative wording so they do not depend on the day the
        // test runs.
        return Tool.parseUpdateDate(ct, dt);
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock, running delayed tasks such as the media player's
        // prepare and completion callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touchOutside(Activity screen) {
        // An ACTION_DOWN near the top-left corner of the window, outside the screen's panel, which
        // should close the screen.
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
    }

    @Test
    public void requestTabSplitsNewAndHandledAndRefreshes() {
        MainActivity main = openRequestTab().get();
        ListView news = list(main, R.id.request_main_new), handled = list(main, R.id.request_main_handled);
        // The server's three requests are split into 2 new and 1 handled.
        assertEquals(2, news.getAdapter().getCount());
        assertEquals(1, handled.getAdapter().getCount());

        // Row 1 of the new list is the voice request #302: it has no response yet, so the
        // last-response line is gone.
        View voice = row(news, 1);
        assertEquals("#302", text(voice, R.id.request_item_id));
        assertEquals("提交于 " + when("2026-12-05 20:41:00"), text(voice, R.id.request_item_create_dt));
        assertEquals(View.GONE, voice.findViewById(R.id.request_item_last_response).getVisibility());
        assertEquals("出发：2027-02-08", text(voice, R.id.request_item_departure));
        // A request without a day count shows the undecided wording.
        assertEquals("行程天数：未定", text(voice, R.id.request_item_num_days));
        ViewGroup places = (ViewGroup) voice.findViewById(R.id.request_item_destinations);
        assertEquals("三亚", ((TextView) places.getChildAt(0)).getText().toString());
        assertEquals("听语音需求", text(voice, R.id.request_item_details));

        View answered = row(handled, 0);
        assertEquals("#301", text(answered, R.id.request_item_id));
        // A handled request shows when it was last answered, and its details link opens a form.
        assertEquals("最近回复 " + when("2026-12-01 11:30:00"), text(answered, R.id.request_item_last_response));
        assertEquals("行程天数：5天", text(answered, R.id.request_item_num_days));
        assertEquals(3, ((ViewGroup) answered.findViewById(R.id.request_item_destinations)).getChildCount());
        assertEquals("查看需求单", text(answered, R.id.request_item_details));
        assertEquals(View.VISIBLE, main.findViewById(R.id.request_main_last_update).getVisibility());
        PrivateDbHandler db = new PrivateDbHandler(TTAdminAccount.getInstance(ct).getID());
        // The raw answer is cached for this account as one array holding all 3 requests, new and
        // handled.
        assertEquals(3, new JSimpleJSONArray(db.loadPrivateHTTPData(ct, PrivateDbHandler.DATA_TYPE_REQUEST).first).getSize());

        // refresh fetches again and stores the answer again
        db.insertPrivateHTTPData(ct, PrivateDbHandler.DATA_TYPE_REQUEST, "[]", "");
        main.findViewById(R.id.request_main_refresh).performClick();
        // More than 2 characters means something other than "[]" was written.
        idleUntil("refresh", () -> db.loadPrivateHTTPData(ct, PrivateDbHandler.DATA_TYPE_REQUEST).first.length() > 2);
        assertEquals(2, news.getAdapter().getCount());
    }

    @Test
    public void voiceRequestPlaysTheServersSound() throws Exception {
        MainActivity main = openRequestTab().get();
        row(list(main, R.id.request_main_new), 1).findViewById(R.id.request_item_details).performClick();
        Intent open = nextStarted(AudioPlayActivity.class);
        String url = open.getStringExtra(AudioPlayActivity.EXTRA_AUDIO);
        // The sound URL is built from the server's port and the request's sound key.
        assertEquals("http://localhost:" + StandInServer.HTTP_PORT + "/sound/load/sound/req302", url);
        try (InputStream in = new URL(url).openStream()) {
            // The served file starts with the RIFF header, so a real sound file is behind the URL.
            assertEquals("RIFF", new String(in.readNBytes(4), "US-ASCII"));
        }

        // the shadow MediaPlayer does not fetch: it prepares in 0.5 s and plays 3 s
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 500));
        MediaPlayer[] mp = new MediaPlayer[1];
        // Captures the player the activity creates; it is captured again for each new
        // AudioPlayActivity.
        ShadowMediaPlayer.setCreateListener((p, s) -> mp[0] = p);
        AudioPlayActivity audio = Robolectric.buildActivity(AudioPlayActivity.class, open).setup().get();
        assertEquals(DataSource.toDataSource(url), shadowOf(mp[0]).getDataSource());
        // The buffering listener is read from MediaPlayer's private field so the test can feed it
        // percentages by hand.
        MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(mp[0], "mOnBufferingUpdateListener");
        TextView status = (TextView) audio.findViewById(R.id.request_audio_status);
        TextView control = (TextView) audio.findViewById(R.id.request_audio_control);

        buffering.onBufferingUpdate(mp[0], 40);
        // A buffering update moves the progress bar to the same percentage.
        assertEquals(40, ((ProgressBar) audio.findViewById(R.id.request_audio_progress)).getProgress());
        control.performClick();
        // A tap during prepare already switches the label to pause; playing starts once the 500 ms
        // prepare has run.
        assertEquals("暂停", control.getText().toString());
        idleFor(500);
        assertTrue(mp[0].isPlaying());
        buffering.onBufferingUpdate(mp[0], 100);
        // At 100 percent the status reads that buffering is complete.
        assertEquals("缓冲完成", status.getText().toString());
        control.performClick();
        assertEquals("已暂停", status.getText().toString());
        assertFalse(mp[0].isPlaying());
        control.performClick();
        assertEquals("正在播放", status.getText().toString());
        idleFor(3000);
        // After the 3000 ms duration, completion resets the status and the button label so the
        // next tap plays again.
        assertEquals("播放完毕", status.getText().toString());
        assertEquals("播放", control.getText().toString());
        control.performClick();
        assertTrue(mp[0].isPlaying());

        audio.findViewById(R.id.request_audio_panel).performClick();
        // Taps on the panel itself do not close the screen; only cancel or a touch outside does.
        assertFalse(audio.isFinishing());
        audio.findViewById(R.id.request_audio_cancel).performClick();
        assertTrue(audio.isFinishing());
        // Cancelling releases the player, leaving it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp[0]).getState());   // the sound stops with the screen
        ActivityController<AudioPlayActivity> againCtl = Robolectric.buildActivity(AudioPlayActivity.class, open).setup();
        touchOutside(againCtl.get());
        assertTrue(againCtl.get().isFinishing());
        againCtl.destroy();
        // mp[0] now holds the second screen's player, which is also released when that screen is
        // destroyed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp[0]).getState());
    }

    @Test
    public void formRequestShowsEachServiceWantedOrNot() {
        MainActivity main = openRequestTab().get();
        // The handled request #301 is a form request; its details link opens FormViewActivity.
        row(list(main, R.id.request_main_handled), 0).findViewById(R.id.request_item_details).performClick();
        FormViewActivity form = openNext(FormViewActivity.class).get();
        int[] ids = {R.id.request_form_name, R.id.request_form_num_people, R.id.request_form_hotel, R.id.request_form_car,
                R.id.request_form_guide, R.id.request_form_ticket, R.id.request_form_shopping, R.id.request_form_meal, R.id.request_form_remarks};
        // Wanted services show "needed" with their details, and unwanted ones the "not needed"
        // wording.
        String[] shown = {"陈小雨", "4", "需要：舒适型，两间房", "需要：7座商务车", "需要：中文导游", "需要：含雪山索道", "不需要", "不需要", "带两位老人，行程不要太赶"};
        for (int i = 0; i < ids.length; i++) assertEquals(shown[i], text(form, ids[i]));
        form.findViewById(R.id.request_form_panel).performClick();
        assertFalse(form.isFinishing());
        touchOutside(form);
        // A touch outside the form panel closes the screen.
        assertTrue(form.isFinishing());
    }

    @Test
    public void responseListShowsTheAgencysResponses() {
        MainActivity main = openRequestTab().get();
        row(list(main, R.id.request_main_handled), 0).findViewById(R.id.request_item_response).performClick();
        ResponseListActivity responses = openNext(ResponseListActivity.class).get();
        ListView lv = list(responses, R.id.request_response_list);
        // Responses are fetched after the screen opens; #301 has exactly one.
        idleUntil("responses", () -> lv.getAdapter().getCount() == 1);
        View r = row(lv, 0);
        assertEquals("回复于 " + when("2026-12-01 11:30:00"), text(r, R.id.response_item_create_dt));
        TextView status = (TextView) r.findViewById(R.id.response_item_status);
        assertEquals("等待客户接受", status.getText().toString());
        // The waiting-for-customer status is drawn in the app_info color.
        assertEquals(ct.getColor(R.color.app_info), status.getCurrentTextColor());
        assertEquals("留言：您好，为您推荐家庭小团，可安排老人慢节奏行程。", text(r, R.id.response_item_txt));
        assertEquals("云南昆明大理丽江6日游", text(r, R.id.response_item_product));
        assertEquals("备注：家庭小团，可加儿童床", text(r, R.id.response_item_remarks));
        // Matched by pattern so that the wording between the scale bounds and before the price may
        // vary.
        assertTrue(text(r, R.id.response_item_price).matches("价格：3人.*5人 .*3880 CNY"));
        assertEquals("价格说明：儿童按成人八折", text(r, R.id.response_item_price_remarks));
    }

    @Test
    public void createdResponseIsListedAndTheRequestIsHandled() {
        ActivityController<MainActivity> controller = openRequestTab();
        MainActivity main = controller.get();
        // New row 0 has no responses yet, so the list stays empty until one is created.
        row(list(main, R.id.request_main_new), 0).findViewById(R.id.request_item_response).performClick();
        ResponseListActivity responses = openNext(ResponseListActivity.class).get();
        ListView lv = list(responses, R.id.request_response_list);

        responses.findViewById(R.id.request_response_create).performClick();
        Intent toPick = nextStarted(PickProductActivity.class);
        // Built from the intent the response screen started, so the picker sees the request_id
        // extra.
        PickProductActivity pick = Robolectric.buildActivity(PickProductActivity.class, toPick).setup().get();
        ListView tours = list(pick, R.id.product_pick_tour);
        idleUntil("tours", () -> tours.getAdapter().getCount() > 0);
        // Picking tour row 0 hands the product on to CreateResponseActivity.
        tours.performItemClick(row(tours, 0), 0, 0);
        Intent toCreate = nextStarted(CreateResponseActivity.class);
        CreateResponseActivity create = Robolectric.buildActivity(CreateResponseActivity.class, toCreate).setup().get();
        assertEquals("云南昆明大理丽江6日游", text(create, R.id.response_create_product));

        create.findViewById(R.id.response_create_import).performClick();
        Intent toSnap = nextStarted(SnapshotActivity.class);
        SnapshotActivity snap = Robolectric.buildActivity(SnapshotActivity.class, toSnap).setup().get();
        ListView snaps = list(snap, R.id.product_snapshot_list);
        idleUntil("snapshots", () -> snaps.getAdapter().getCount() > 0);
        snaps.performItemClick(row(snaps, 0), 0, 0);
        // The snapshot screen's result is passed back by hand; create fills unit, currency, price,
        // scale and remarks from the picked snapshot.
        shadowOf(create).receiveResult(toSnap, shadowOf(snap).getResultCode(), shadowOf(snap).getResultIntent());
        Spinner currency = (Spinner) create.findViewById(R.id.response_create_currency);
        assertEquals("人", ((Spinner) create.findViewById(R.id.response_create_unit)).getSelectedItem());
        assertEquals("CNY", currency.getSelectedItem());
        assertEquals("3880", text(create, R.id.response_create_price));
        assertEquals("3", text(create, R.id.response_create_scale_min));
        assertEquals("5", text(create, R.id.response_create_scale_max));
        assertEquals("儿童按成人八折", text(create, R.id.response_create_price_remarks));
        assertEquals("家庭小团，可加儿童床", text(create, R.id.response_create_remarks));

        create.findViewById(R.id.response_create_expire).performClick();
        DatePickerDialog dpd = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based: 1 is February, so the field shows month 02.
        dpd.updateDate(2027, 1, 5);
        dpd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles with no delay so the posted date-set callback runs before the field is read.
        idleFor(0);
        assertEquals("2027-02-05", text(create, R.id.response_create_expire));
        currency.setSelection(((ArrayAdapter<String>) currency.getAdapter()).getPosition("USD"));
        ((EditText) create.findViewById(R.id.response_create_price)).setText("3600");
        ((EditText) create.findViewById(R.id.response_create_text)).setText("北京三日，按您的要求安排");
        create.findViewById(R.id.response_create_submit).performClick();
        // The screen finishes only after the server has accepted the response.
        idleUntil("response sent", create::isFinishing);
        assertEquals("回复已发送", AppTestSupport.latestToast());

        // The create result is passed to the picker, which finishes; the picker's result then goes
        // to the response list, which fetches again.
        shadowOf(pick).receiveResult(toCreate, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        assertTrue(pick.isFinishing());
        shadowOf(responses).receiveResult(toPick, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        idleUntil("new response listed", () -> lv.getAdapter().getCount() == 1);
        assertEquals("留言：北京三日，按您的要求安排", text(row(lv, 0), R.id.response_item_txt));
        // The listed response shows the price and currency that were typed in, not those of the
        // snapshot.
        assertTrue(text(row(lv, 0), R.id.response_item_price).endsWith("3600 USD"));

        // what a new-request notification does: MainActivity again with page_index 0
        controller.newIntent(new Intent(ct, MainActivity.class).putExtra(MainActivity.EXTRA_PAGE_INDEX, 0));
        idleUntil("request handled", () -> list(main, R.id.request_main_handled).getAdapter().getCount() == 2);
        // #303 has moved to the handled list and comes first there.
        assertEquals("#303", text(row(list(main, R.id.request_main_handled), 0), R.id.request_item_id));
    }
}
