/*
 * Pins the rules the background jobs follow, using the helpers of SyncPushJobsTest. Keep-alive
 * records a channel's newest server id only when it is above the newest local id, and it notifies
 * only for unmuted channels. The rate sync asks only for rates changed after the saved sync time.
 * Each push notify id builds its own notification and tap target. A message push is notified only
 * when its room is not open in the foreground, its channel is not muted and it is newer than what
 * keep-alive recorded. toBackground reports the process as cached, so the app's checks see it as
 * in the background.
 */
package com.norlavex.admin;

import static com.norlavex.admin.AppTestSupport.idleUntil;
import static com.norlavex.admin.SyncPushJobsTest.incomeMessageIds;
import static com.norlavex.admin.SyncPushJobsTest.notifications;
import static com.norlavex.admin.SyncPushJobsTest.push;
import static com.norlavex.admin.SyncPushJobsTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.norlavex.admin.entity.tour.TourRateEntity;
import com.norlavex.admin.module.launch.MainActivity;
import com.norlavex.admin.module.launch.TTApplication;
import com.norlavex.admin.module.order.details.OrderDetailsActivity;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.service.data.sp.TTAdminSP;
import com.norlavex.admin.service.data.sql.pri.PrivateDbHandler;
import com.norlavex.admin.service.data.sql.pub.PublicDbHandler;
import com.norlavex.admin.service.sync.DataSyncManager;
import com.norlavex.admin.service.sync.DataSyncTask;
import com.norlavex.admin.service.sync.DataSyncTaskInterface;
import com.norlavex.admin.service.sync.KeepAliveService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** The rules the background jobs rest on: keep-alive's channel checks, the rate sync's since-time, the notify ids. */
public class SyncPushRulesTest extends AppTestBase {
    /**
     * Application context shared by the helpers, the databases and the preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void keepAliveSkipsUnknownChannelsAndOlderIdsAndCountsOnlyUnmutedOnes() {
        // Logging in sets the account id that the private database and keep-alive both use.
        AppTestSupport.login(AppTestSupport.AGENT, AppTestSupport.AGENT_PWD);
        PrivateDbHandler db = new PrivateDbHandler(TTAdminAccount.getInstance(app).getID());
        // the server's newest: 601 -> 1004, 602 -> 1008
        store(db, 601, 1002, 1);
        // Muting 601 lets the first round show that a muted channel is still recorded but raises
        // nothing.
        db.setChannelMute(app, 601, true);
        // The server's 1004 is above the local 1002, so keep-alive records 1004 for 601.
        keepAliveUntil("601 recorded", () -> db.checkMsgInNotification(app, 601) == 1004);
        assertEquals(-1, db.checkMsgInNotification(app, 602));    // nothing stored locally for 602
        assertTrue(notifications().isEmpty());                    // 601 is muted
        // A muted channel raises no INCOME_MESSAGE broadcast either.
        assertTrue(incomeMessageIds().isEmpty());

        db.setChannelMute(app, 601, false);
        // The local newest for 602 now equals the server's 1008, so 602 has nothing newer.
        store(db, 602, 1008, 1);
        // A second keep-alive run, with 601 now unmuted, posts the notification.
        keepAliveUntil("notification", () -> !notifications().isEmpty());
        assertEquals(-1, db.checkMsgInNotification(app, 602));    // 1008 is not newer
        assertEquals("共有 1 个会话收到新消息", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Keep-alive sends a single INCOME_MESSAGE with no "msg" extra, which reads as -1.
        assertEquals(List.of(-1), incomeMessageIds());

        // the loop's period follows this: 60 s in the foreground, 300 s in the background
        assertFalse(KeepAliveService.isAppIsInBackground(app));
        // After the process is reported as cached, the same check returns true.
        toBackground();
        assertTrue(KeepAliveService.isAppIsInBackground(app));
    }

    @Test
    public void rateSyncAsksForRatesSinceTheSavedSyncTime() {
        // the app start's own sync (reaching the server or not) is over first, so it cannot land later
        idleUntil("app start's rate sync", () -> ShadowLog.getLogsForTag(TTApplication.TAG).stream().anyMatch(l -> l.msg.equals("Data sync completed")));
        TTAdminSP sp = new TTAdminSP(app);
        PublicDbHandler db = new PublicDbHandler();
        // Two local rows: USD changed after the saved time and HKD before it.
        db.updateDBRates(app, List.of(rate("USD", "2026-12-10 08:00:00"), rate("HKD", "2026-12-08 08:00:00")));
        // The saved time 20261209000000 falls between HKD's 2026-12-08 08:00 and USD's 2026-12-10
        // 08:00.
        sp.setStr(DataSyncTask.SYNC_RATE_DATE, "20261209000000");    // the stored rows say 20261210080000 or later

        AtomicBoolean done = new AtomicBoolean();
        // The callback only flags completion. A sync that fails never sets the flag, so the wait
        // times out.
        new DataSyncManager(app, new DataSyncTaskInterface() {
            public void onDataSyncProgress(int progress) {
            }

            public void onDataSyncCompleted() {
                done.set(true);
            }

            public void onDataSyncFailed() {
            }
        }).start();
        idleUntil("rate sync", done::get);
        Map<String, Double> rates = db.loadRateMapping(app);
        assertEquals(7.12, rates.get("USD"), 1e-5);    // updated after the saved time
        assertEquals(1.0, rates.get("HKD"), 1e-5);     // updated before it: not sent again
        // After the sync, the saved time moves to the newest server time it received.
        assertEquals("20261211080000", sp.getStr(DataSyncTask.SYNC_RATE_DATE, ""));
    }

    @Test
    public void notifyIdsOpenTheirScreens() {
        // A general notice gets the fixed prefix "旅游管家通知：" before its title. Its tap opens
        // MainActivity with no page_index.
        push("tt_general_agent", "{\"title\":\"系统维护\",\"desc\":\"今晚22点停机一小时\"}");
        Notification n = notifications().get(0);
        assertEquals("旅游管家通知：系统维护", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("今晚22点停机一小时", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertFalse(tap.hasExtra("page_index"));

        // An order push gets a fixed title and uses update_msg as its text. Its tap opens
        // OrderDetailsActivity with the order code.
        push("tt_order", "{\"order_code\":\"NLX2612010001\",\"update_msg\":\"游客资料已确认\"}");
        // get(0) now returns the order notification, so it took the general notice's place.
        n = notifications().get(0);
        assertEquals("订单状态有更新", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("游客资料已确认", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(OrderDetailsActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("NLX2612010001", tap.getStringExtra("order_code"));

        push("tt_request", "{\"request\":301,\"destinations\":[\"昆明\",\"大理\"]}");
        // Each destination is followed by a space: ["昆明","大理"] gives "目的地：昆明 大理 ".
        assertEquals("目的地：昆明 大理 ", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void messagePushNotifiesUnlessItsRoomIsOpenOrItsChannelMuted() {
        // User 101 is the "user" field of the pushed JSON, so the handler writes into this
        // database without a login.
        PrivateDbHandler db = new PrivateDbHandler(101);
        TTAdminSP sp = new TTAdminSP(app);
        // TT_CHANNEL_ACTIVE names the channel whose room is open, here 601.
        sp.setInt(TTAdminSP.TT_CHANNEL_ACTIVE, 601);
        pushMessage(601, 1010);
        db.setChannelMute(app, 602, true);
        pushMessage(602, 1011);
        // The open room silences 1010 and the mute silences 1011.
        assertTrue(notifications().isEmpty());
        assertEquals(List.of(1010, 1011), incomeMessageIds());    // stored and broadcast all the same
        assertTrue(db.checkMessageRecord(app, 1011) != -1);

        // -1 means no room is open.
        sp.setInt(TTAdminSP.TT_CHANNEL_ACTIVE, -1);
        pushMessage(601, 1010);                                    // already stored: ignored
        db.insertNotification(app, 601, 1020);
        pushMessage(601, 1012);                                    // not newer than keep-alive's 1020
        // 1012 is still stored, though it is neither notified nor broadcast.
        assertTrue(db.checkMessageRecord(app, 1012) != -1);
        assertTrue(notifications().isEmpty());
        // The list is unchanged: neither the duplicate 1010 nor the not-newer 1012 was broadcast.
        assertEquals(List.of(1010, 1011), incomeMessageIds());

        toBackground();
        pushMessage(602, 1013);                                    // muted: silent in the background too
        assertTrue(notifications().isEmpty());
        sp.setInt(TTAdminSP.TT_CHANNEL_ACTIVE, 601);
        pushMessage(601, 1021);                                    // its room is open, but the app is in the background
        // Only 1021 raises a notification: an open room silences pushes only while the app is in
        // the foreground.
        assertEquals(1, notifications().size());
        // The muted 1013 is still broadcast in the background.
        assertEquals(List.of(1010, 1011, 1013, 1021), incomeMessageIds());
    }

    private static void pushMessage(int channel, int id) {
        // Builds a "tt_msg" push for user 101 from sender 202, with an avatar image key, for the
        // given channel and id.
        push("tt_msg", "{\"user\":101,\"msg_id\":" + id + ",\"channel\":" + channel + ",\"content\":\"在吗？\",\"sent_dt\":\"2026-12-12 10:00:00\","
                + "\"sender\":{\"id\":202,\"nickname\":\"刘洋\",\"profile_img\":{\"cat\":\"avatar\",\"image_key\":\"u202\"}}}");
    }

    /** Runs the keep-alive service (its loop sends at once) until the condition holds, then stops it */
    private static void keepAliveUntil(String what, BooleanSupplier done) {
        // Destroying the service in finally stops its loop even when the wait fails, so the next
        // run starts clean.
        ServiceController<KeepAliveService> service = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1);
        try {
            idleUntil(what, done);
        } finally {
            service.destroy();
        }
    }

    private void toBackground() {
        // A single process entry for this package, with pid 1 and this package as its only
        // package.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        // IMPORTANCE_CACHED is a background importance, so isAppIsInBackground returns true for
        // this process.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // setProcesses replaces the whole process list the ActivityManager reports.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    private static TourRateEntity rate(String currency, String updated) {
        TourRateEntity r = new TourRateEntity();
        r.setCurrency(currency);
        // Every row gets rate 1.0, so a server value such as USD 7.12 shows which rows the sync
        // rewrote.
        r.setRate(1.0);
        r.setUpdateDate(updated);
        return r;
    }
}
