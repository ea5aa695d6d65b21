/*
 * Drives the request module's list adapters, audio player and response form under Robolectric, and
 * checks what a user or the stream would see. The two adapter tests decode JSON fixtures into
 * entities and hand them to an adapter. They then render row 1 into the view already filled for
 * row 0, so every field the second entity lacks must be reset rather than left over. The audio
 * test captures the shadow MediaPlayer through a create listener, fires its buffering and error
 * callbacks by hand, and records every callback into one list. The response test signs in and
 * waits for the server's answer through AppTestSupport.idleUntil.
 */
package com.norlavex.admin;

import static com.norlavex.admin.AppTestSupport.idleUntil;
import static com.norlavex.admin.AppTestSupport.latestToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.admin.entity.product.ProductBasicEntity;
import com.norlavex.admin.entity.request.RequestEntity;
import com.norlavex.admin.entity.request.ResponseEntity;
import com.norlavex.admin.module.request.main.RequestAudioPlayer;
import com.norlavex.admin.module.request.main.RequestListAdapter;
import com.norlavex.admin.module.request.response.CreateResponseActivity;
import com.norlavex.admin.module.request.response.ResponseListAdapter;
import com.norlavex.admin.system.library.interfaces.AudioPlayerInterface;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The rules the request jobs rest on: request rows, the audio player's states, the response checks. */
public class RequestRulesTest extends AppTestBase {

    /**
     * The application context, used by every test here to build adapters and resolve colours.
     */
    private final Context ct = RuntimeEnvironment.getApplication();

    /**
     * Finds the view by id under the given parent and reads its text; it fails with a
     * ClassCastException if that view is not a TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void requestRowsFollowTheAnsweredAndDaysRules() {
        List<RequestEntity> requests = new ArrayList<>();
        // The first fixture has days, one destination and a last response time; the second has
        // negative days, an empty destination list and no last_response_dt key at all.
        for (String json : new String[]{"{\"num_days\":\"5\",\"destinations\":[\"桂林\"],\"last_response_dt\":\"2026-12-06 09:00:00\"}",
                "{\"num_days\":\"-1\",\"destinations\":[]}"}) {
            requests.add(new RequestEntity());
            // Decodes into the entity just added, so list order matches fixture order.
            requests.get(requests.size() - 1).decode(new JSimpleJSONObject(json));
        }
        // no last response time: a new request
        assertEquals("", requests.get(1).last_response_dt);
        RequestListAdapter adapter = new RequestListAdapter(ct);
        adapter.update(requests);

        // Row 0 is rendered first, so the view holds days, a visible last-response line and a
        // destination child before it is reused.
        View row = adapter.getView(0, null, null);
        // the same row view recycled for the new request without days or places
        adapter.getView(1, row, null);
        // A days value of -1 must replace row 0's 5 with this fixed text.
        assertEquals("行程天数：未定", text(row, R.id.request_item_num_days));
        assertEquals(View.GONE, row.findViewById(R.id.request_item_last_response).getVisibility());
        ViewGroup places = (ViewGroup) row.findViewById(R.id.request_item_destinations);
        assertEquals(View.GONE, places.getVisibility());
        // Zero children shows that row 0's destination view was removed, not just hidden.
        assertEquals(0, places.getChildCount());
    }

    @Test
    public void audioPlayerReportsOnlyWhatTheStreamDid() {
        String url = "http://localhost:18080/sound/load/sound/req302";
        // MediaInfo(1000, 200) registers the stream with a 1000 ms duration and a 200 ms
        // preparation delay, so preparing it succeeds after 200 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 200));
        // A one-element array lets the lambda keep whichever MediaPlayer is created once the
        // listener is set.
        MediaPlayer[] mp = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, s) -> mp[0] = p);
        // Each callback appends a token, so the list records which callbacks ran and in what
        // order.
        List<String> heard = new ArrayList<>();
        RequestAudioPlayer player = new RequestAudioPlayer(url, new AudioPlayerInterface() {
            public void onBufferingProgress(int percent) {
                heard.add(percent + "%");
            }

            public void onBufferingCompleted() {
                heard.add("buffered");
            }

            public void onPlayingStart() {
                heard.add("start");
            }

            public void onPlayingCompleted() {
                heard.add("played");
            }
        });

        // a play called off before the stream is ready does not start it once ready
        player.play();
        // Pausing before preparation ends cancels the pending play.
        player.pause();
        // Advancing 200 ms matches the preparation delay, so the prepared callback has run before
        // the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(mp[0].isPlaying());

        // buffering completes once, however often MediaPlayer reports 100
        MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(mp[0], "mOnBufferingUpdateListener");
        buffering.onBufferingUpdate(mp[0], 100);
        buffering.onBufferingUpdate(mp[0], 100);
        // Each 100 is relayed as progress, but only the first one adds buffered, so two updates
        // give three entries.
        assertEquals(List.of("100%", "buffered", "100%"), heard);

        // a stream that fails is not reported as played, and play() does not start the failed player
        shadowOf(mp[0]).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // After the error, play() must neither start playback nor produce a played callback, so
        // the list stays exactly as it was.
        player.play();
        assertEquals(List.of("100%", "buffered", "100%"), heard);
    }

    @Test
    public void responseIsCheckedBeforeAndWhenSent() {
        // Signs in as the seed agent so the submit can reach the server.
        AppTestSupport.login(AppTestSupport.AGENT, AppTestSupport.AGENT_PWD);
        ProductBasicEntity product = new ProductBasicEntity();
        product.id = 12;
        product.name = "北京经典5日游";
        // The intent carries the request id and the product, which the screen reads when it opens.
        Intent open = new Intent(ct, CreateResponseActivity.class).putExtra("request_id", 303).putExtra("product", product);
        CreateResponseActivity create = Robolectric.buildActivity(CreateResponseActivity.class, open).setup().get();
        TextView expire = (TextView) create.findViewById(R.id.response_create_expire);
        EditText price = (EditText) create.findViewById(R.id.response_create_price);
        View submit = create.findViewById(R.id.response_create_submit);

        // With a price but no expiry date, the expiry check is the one that fires.
        price.setText("2680");
        submit.performClick();
        assertEquals("请选择报价有效期", latestToast());
        expire.setText("2027-02-01");
        // With an expiry date but an empty price, the price check fires.
        price.setText("");
        submit.performClick();
        assertEquals("请输入价格", latestToast());
        // A zero price passes the local checks, so the response is sent and the server's rejection
        // comes back as a toast.
        price.setText("0");
        submit.performClick();
        idleUntil("the server's answer", () -> "有效期、价格或币种填写有误".equals(latestToast()));
        // The screen stays open after the server rejects the response.
        assertFalse(create.isFinishing());
    }

    @Test
    public void responseRowsShowAcceptanceAndOnlyTheFirstPrice() {
        List<ResponseEntity> responses = new ArrayList<>();
        // The first, unaccepted response has two price entries, the second of them without a
        // price; the accepted one has an empty price list.
        for (String json : new String[]{"{\"accepted\":0,\"snapshot\":{\"product\":{\"price\":[{\"price\":\"3880\",\"remarks\":\"a\"},{\"remarks\":\"b\"}]}}}",
                "{\"accepted\":1,\"snapshot\":{\"product\":{\"price\":[]}}}"}) {
            responses.add(new ResponseEntity());
            responses.get(responses.size() - 1).decode(new JSimpleJSONObject(json));
        }
        ResponseListAdapter adapter = new ResponseListAdapter(ct);
        adapter.update(responses);

        View row = adapter.getView(0, null, null);
        // Only the first price entry's remarks are shown.
        assertEquals("价格说明：a", text(row, R.id.response_item_price_remarks));
        // the same row view recycled for an accepted response without prices
        adapter.getView(1, row, null);
        TextView status = (TextView) row.findViewById(R.id.response_item_status);
        assertEquals("客户已接受", status.getText().toString());
        // The colour is compared as a resolved colour int, so the accepted state must set app_okay
        // rather than keep row 0's colour.
        assertEquals(ct.getColor(R.color.app_okay), status.getCurrentTextColor());
        // Joining both fields and expecting an empty string shows that price and remarks were both
        // cleared on reuse.
        assertEquals("", text(row, R.id.response_item_price) + text(row, R.id.response_item_price_remarks));
    }
}
