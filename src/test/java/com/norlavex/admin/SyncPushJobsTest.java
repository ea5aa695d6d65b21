/*
 * Drives the app's background jobs end to end through Robolectric: the keep-alive service polling
 * for newer messages, the rate sync that runs at application start, and pushed messages delivered
 * as broadcasts. Most tests start from mainScreen, which logs in and launches the app until the
 * message tab lists its three channels. The assertions then read the private and public databases,
 * the shared preferences, the posted notifications and the intents those notifications would open.
 * Waits go through idleUntil because the jobs finish later on the looper. The static helpers push,
 * notifications, incomeMessageIds and store are shared with SyncPushRulesTest.
 */
package com.norlavex.admin;

import static com.norlavex.admin.AppTestSupport.idleUntil;
import static com.norlavex.admin.AppTestSupport.openNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norlavex.admin.entity.message.ChannelInfoEntity;
import com.norlavex.admin.entity.message.MessageEntity;
import com.norlavex.admin.module.launch.LaunchActivity;
import com.norlavex.admin.module.launch.MainActivity;
import com.norlavex.admin.module.message.main.ChannelListAdapter;
import com.norlavex.admin.module.message.room.RoomActivity;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.service.data.sp.TTAdminSP;
import com.norlavex.admin.service.data.sql.pri.PrivateDbHandler;
import com.norlavex.admin.service.data.sql.pub.PublicDbHandler;
import com.norlavex.admin.service.sync.DataSyncTask;
import com.norlavex.admin.service.sync.KeepAliveService;
import com.tencent.android.tpush.XGPushBaseReceiver;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The background jobs against the stand-in server: keep-alive, the rate sync at app start, pushed messages and
 * the notifications they raise.
 */
public class SyncPushJobsTest extends AppTestBase {

    @Test
    public void keepAliveRecordsNewerMessagesNotifiesAndRefreshesTheMessageTab() {
        MainActivity main = mainScreen().get();
        TTAdminAccount account = TTAdminAccount.getInstance(main);
        String token = account.getToken();
        // The private database is opened per account id, so it must be the logged-in account's id
        // for the service to see the stored rows.
        PrivateDbHandler db = new PrivateDbHandler(account.getID());
        store(db, 601, 1001, 1);    // read up to 1001; the server has 1004
        ListView list = main.findViewById(R.id.message_main_list);
        // Before keep-alive runs, 601 shows no unread mark because its only stored message has
        // status 1.
        assertFalse(unread(list, 601));

        // The service starts with flags 0 and start id 1. Destroying it in finally stops its loop
        // even when the wait times out, so the loop cannot run on into later tests.
        ServiceController<KeepAliveService> keepAlive = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1);
        try {
            idleUntil("new messages notification", () -> !notifications().isEmpty());
        } finally {
            keepAlive.destroy();
        }
        // A keep-alive round must leave the login token unchanged.
        assertEquals(token, account.getToken());
        // checkMsgInNotification gives the newest id keep-alive recorded for a channel: here the
        // server's 1004, which is above the local 1001. It gives -1 when nothing is recorded.
        assertEquals(1004, db.checkMsgInNotification(main, 601));
        assertEquals(-1, db.checkMsgInNotification(main, 602));    // no local message in 602
        Notification n = notifications().get(0);
        // The text counts channels, not messages: only 601 had newer messages, so it reads 1.
        assertEquals("共有 1 个会话收到新消息", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // page_index 1 makes the main screen open on the message tab.
        assertEquals(1, tap.getIntExtra("page_index", -1));
        // The tab reloads its list later, so the test waits for the unread mark instead of
        // asserting it at once.
        idleUntil("message tab refreshed", () -> unread(list, 601));
    }

    @Test
    public void rateSyncAtAppStartStoresTheServerRates() {
        Application app = RuntimeEnvironment.getApplication();
        app.onCreate();    // the app starts again, now that the stand-in server is up
        TTAdminSP sp = new TTAdminSP(app);
        // The saved sync time is written only once the sync has stored rates, so a non-empty value
        // marks the end of the job.
        idleUntil("rate sync", () -> sp.getStr(DataSyncTask.SYNC_RATE_DATE, "").length() > 0);
        // The time is saved as a compact yyyyMMddHHmmss string taken from the server's newest
        // rate.
        assertEquals("20261211080000", sp.getStr(DataSyncTask.SYNC_RATE_DATE, ""));
        Map<String, Double> rates = new PublicDbHandler().loadRateMapping(app);
        assertEquals(7.12, rates.get("USD"), 1e-5);    // the asset has 6.5
        assertEquals(0.205, rates.get("THB"), 1e-5);
        // loadRateList returns currency codes, and it includes one that the server sent.
        assertTrue(new PublicDbHandler().loadRateList(app).contains("JPY"));
    }

    @Test
    public void pushedMessageIsStoredNotifiedAndShownInTheMessageTab() {
        MainActivity main = mainScreen().get();
        // The notify id "tt_msg" selects the message handler. The JSON gives the owning user,
        // message id, channel, text, send time and sender.
        push("tt_msg", "{\"user\":101,\"msg_id\":1010,\"channel\":601,\"content\":\"明天几点集合？\",\"sent_dt\":\"2026-12-12 10:00:00\","
                + "\"sender\":{\"id\":201,\"nickname\":\"陈小雨\",\"profile_img\":{}}}");

        // checkMessageRecord returns -1 for an unknown id, so any other value means the pushed
        // message was stored.
        assertTrue(new PrivateDbHandler(101).checkMessageRecord(main, 1010) != -1);
        Notification n = notifications().get(0);
        // The title is the sender's nickname followed by a fixed phrase, and the text is the
        // message content.
        assertEquals("陈小雨 发来一条新消息", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("明天几点集合？", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(RoomActivity.class.getName(), tap.getComponent().getClassName());
        // A tap opens the room of the message's channel, passed as a serialized ChannelInfoEntity.
        assertEquals(601, ((ChannelInfoEntity) tap.getSerializableExtra("channel_info")).id);
        // Exactly one INCOME_MESSAGE broadcast is sent, and it carries the new message id.
        assertEquals(List.of(1010), incomeMessageIds());

        ListView list = main.findViewById(R.id.message_main_list);
        idleUntil("message tab refreshed", () -> unread(list, 601));
        assertEquals("明天几点集合？", ((TextView) row(list, 601).findViewById(R.id.message_channel_listitem_lastmsg)).getText().toString());
    }

    @Test
    public void requestNotificationReplacingAnUntappedOneOpensTheRequestTabWhichRefreshes() {
        ActivityController<MainActivity> main = mainScreen();
        ViewPager pager = main.get().findViewById(R.id.main_pager);
        // Starting on page 2 means that landing on page 0 after the tap shows the tap itself
        // switched tabs.
        pager.setCurrentItem(2);
        push("tt_general_agent", "{\"title\":\"系统维护\",\"desc\":\"今晚22点停机一小时\"}");    // left untapped
        push("tt_request", "{\"request\":303,\"destinations\":[\"北京\"]}");

        // Only one notification is left after two pushes, so the request replaced the untapped
        // general notice.
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("收到新需求 #303", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Each destination is followed by a space, so ["北京"] gives "目的地：北京 ".
        assertEquals("目的地：北京 ", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The latest dialog is kept so that a different progress dialog afterwards proves the list
        // was requested again.
        Dialog before = ShadowDialog.getLatestDialog();
        // The tap intent is delivered to the running MainActivity as a new intent, not used to
        // start a second one.
        main.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The request tab is page 0.
        assertEquals(0, pager.getCurrentItem());
        assertNotSame(before, ShadowDialog.getLatestDialog());    // the request list is fetched again
        // The new dialog is the progress dialog showing the request-loading message.
        assertEquals(main.get().getString(R.string.msg_request), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    /** Logs in, starts the app again (which opens the main screen) and waits for its channel list */
    private static ActivityController<MainActivity> mainScreen() {
        // Logging in first lets the launch screen go straight to the main screen.
        AppTestSupport.login(AppTestSupport.AGENT, AppTestSupport.AGENT_PWD);
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // Two seconds of idle let the launch screen's delayed start of MainActivity fire before
        // openNext picks it up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ActivityController<MainActivity> main = openNext(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ListView list = main.get().findViewById(R.id.message_main_list);
        // Three is the number of channels the server returns for this agent. The list fills later,
        // so the test waits for it.
        idleUntil("channel list", () -> list.getAdapter().getCount() == 3);
        return main;
    }

    /** A pushed message, delivered as the push service does */
    static void push(String notifyID, String json) {
        // setPackage keeps the broadcast inside this app. EXTRA_CONTENT carries the notify id that
        // picks the handler, and EXTRA_CUSTOM_CONTENT carries the JSON.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_CONTENT, notifyID)
                .putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, json));
        // Idling the main looper runs the receiver before push returns, so callers can assert on
        // its effects right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<Notification> notifications() {
        Context app = RuntimeEnvironment.getApplication();
        // Returns every notification currently posted through the shadowed NotificationManager.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The "msg" extras of the INCOME_MESSAGE broadcasts sent so far */
    static List<Integer> incomeMessageIds() {
        // Scans every broadcast the app has sent so far. An INCOME_MESSAGE without a "msg" extra
        // shows up as -1.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> KeepAliveService.INCOME_MESSAGE.equals(i.getAction()))
                .map(i -> i.getIntExtra("msg", -1)).collect(Collectors.toList());
    }

    /** A message of channel 601/602 from the customer, stored with the given status */
    static void store(PrivateDbHandler db, int channel, int id, int status) {
        MessageEntity m = new MessageEntity();
        m.id = id;
        m.channel = channel;
        m.status = status;
        m.content = "您好";
        m.time = "2026-12-01 09:20:00";
        // Channel 601 belongs to customer 201 and any other channel to 202, matching the server's
        // channel list.
        m.sender.id = channel == 601 ? 201 : 202;
        m.sender.topic = channel == 601 ? "陈小雨" : "刘洋";
        db.insertMessageRecord(RuntimeEnvironment.getApplication(), m);
    }

    private static View row(ListView list, int channel) {
        ChannelListAdapter adapter = (ChannelListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The row is chosen by comparing the entry's sender.id with the number given. A fresh
            // view is built with no recycled view, so it shows the adapter's current data.
            if (adapter.getChannel(i).sender.id == channel) return adapter.getView(i, null, list);
        }
        // No matching row fails the test at once instead of returning null.
        throw new AssertionError("no row for channel " + channel);
    }

    private static boolean unread(ListView list, int channel) {
        return row(list, channel).findViewById(R.id.message_channel_listitem_unread).getVisibility() == View.VISIBLE;
    }
}
