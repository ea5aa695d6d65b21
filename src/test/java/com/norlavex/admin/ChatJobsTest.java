package com.norlavex.admin;

import static com.norlavex.admin.AppTestSupport.idleUntil;
import static com.norlavex.admin.AppTestSupport.latestToast;
import static com.norlavex.admin.AppTestSupport.nextStarted;
import static com.norlavex.admin.AppTestSupport.openNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.tablayout.CommonTabLayout;
import com.lannorix.alib.network.JHttpRequestInterface;
import com.norlavex.admin.entity.message.ChannelInfoEntity;
import com.norlavex.admin.module.launch.MainActivity;
import com.norlavex.admin.module.launch.TTApplication;
import com.norlavex.admin.module.message.contact.ContactActivity;
import com.norlavex.admin.module.message.contact.ContactMenuActivity;
import com.norlavex.admin.module.message.contact.ContactSearchActivity;
import com.norlavex.admin.module.message.room.RoomActivity;
import com.norlavex.admin.module.message.room.RoomMenuActivity;
import com.norlavex.admin.module.message.room.RoomMsgParser;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.service.data.sql.pri.PrivateDbHandler;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.service.network.JHttpPostRequest;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The main screen and the chat jobs, run from the login as a user does them, against the stand-in server.
 * Seed: li.ming has private channels 601 (陈小雨, 4 messages: text, text, product card, text) and 604 (王芳, none),
 * and is in group 602 (云南6日游咨询群, code YN6D88: text, text, image, product card).
 */
public class ChatJobsTest extends AppTestBase {

    private ActivityController<MainActivity> mainCtl;

    // ------------------------------------------------------------------ jobs

    @Test
    public void mainScreenTabsFollowTheIntentTheTabBarAndSwipes_BackTwiceQuits() throws Exception {
        MainActivity main = openMain(new Intent().putExtra("page_index", 3));
        ViewPager pager = main.findViewById(R.id.main_pager);
        CommonTabLayout tabs = main.findViewById(R.id.main_tabs);
        String[] titles = {"需求", "消息", "产品", "订单", "我的"};
        String[] pages = {"RequestFragment", "MessageFragment", "ProductFragment", "OrderFragment", "AccountFragment"};
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], tabs.getTitleView(i).getText().toString());
            assertEquals(pages[i], ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i).getClass().getSimpleName());
        }
        assertEquals(3, pager.getCurrentItem());
        assertEquals(3, tabs.getCurrentTab());

        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(4);
        assertEquals(4, tabs.getCurrentTab());

        pressBack(main);
        assertEquals("再按一次退出旅游管家", latestToast());
        assertFalse(main.isFinishing());
        Thread.sleep(900);
        pressBack(main);
        assertFalse("a press 900 ms later only hints again", main.isFinishing());
        pressBack(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void channelPollStoresChannelsTwoSecondsAfterStartAndAgainEveryMinute() {
        MainActivity main = openMain(new Intent());
        ListView list = channelList(main);
        idle(1900);
        assertEquals(0, list.getCount());
        idle(100);
        idleUntil("first channel poll", () -> list.getCount() == 3);
        PrivateDbHandler db = db(main);
        assertEquals(601, db.getPRChannel(main, 201));
        assertEquals(604, db.getPRChannel(main, 102));
        assertEquals(2, db.loadContacts(main).size());

        elsewhere(R.string.api_message_cr_create, "topic", "巴厘岛包团");
        idle(59000);
        assertEquals(3, list.getCount());
        idle(1000);
        idleUntil("next channel poll", () -> list.getCount() == 4);
        rowTitled(list, R.id.message_channel_listitem_sender, "巴厘岛包团");
    }

    @Test
    public void messageListShowsEachChannelsLastMessageNewestFirstAndOpensItsRoom() {
        MainActivity main = mainAfterPoll();
        ListView list = channelList(main);
        View group = row(list, rowTitled(list, R.id.message_channel_listitem_sender, "云南6日游咨询群"));
        assertEquals(R.mipmap.default_group, shadowOf(((ImageView) group.findViewById(R.id.message_channel_listitem_photo)).getDrawable()).getCreatedFromResId());

        RoomActivity room = enterRoom(main, "陈小雨", 4);
        ChannelInfoEntity info = (ChannelInfoEntity) room.getIntent().getSerializableExtra("channel_info");
        assertEquals(601, info.id);
        assertEquals("pr", info.type);
        room.findViewById(R.id.message_channel_room_return).performClick();
        enterRoom(main, "云南6日游咨询群", 4).findViewById(R.id.message_channel_room_return).performClick();
        mainCtl.pause().resume();
        idleUntil("list refreshed", () -> text(row(list, 0), R.id.message_channel_listitem_sender).equals("云南6日游咨询群"));

        String[][] rows = {{"云南6日游咨询群", "王芳：[产品报价]"}, {"陈小雨", "好的，就订这个，护照照片我已经上传了。"}, {"王芳", ""}};
        for (int i = 0; i < 3; i++) {
            assertEquals(rows[i][0], text(row(list, i), R.id.message_channel_listitem_sender));
            assertEquals(rows[i][1], text(row(list, i), R.id.message_channel_listitem_lastmsg));
            assertEquals(View.GONE, row(list, i).findViewById(R.id.message_channel_listitem_unread).getVisibility());
        }
        assertEquals(RoomMsgParser.parseSentDate(main, "2026-12-06 14:10:00"), text(row(list, 0), R.id.message_channel_listitem_lastmsg_time));
        idleUntil("avatar loaded", () -> shadowOf(((ImageView) row(list, 1).findViewById(R.id.message_channel_listitem_photo)).getDrawable()).getCreatedFromResId() <= 0);

        // keep-alive notes a newer message on the server and says so by broadcast: the unread dot shows
        db(main).insertNotification(main, 601, 1100);
        main.sendBroadcast(new Intent("com.norlavex.admin.broadcast.action.INCOME_MESSAGE"));
        idleUntil("unread dot", () -> row(list, 1).findViewById(R.id.message_channel_listitem_unread).getVisibility() == View.VISIBLE);
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in and opens the main screen as the login screen does (with the given intent's extras) */
    private MainActivity openMain(Intent intent) {
        AppTestSupport.login(AppTestSupport.AGENT, AppTestSupport.AGENT_PWD);
        mainCtl = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return mainCtl.get();
    }

    /** The main screen once its first channel poll (2 s after start) has filled the message tab */
    private MainActivity mainAfterPoll() {
        MainActivity main = openMain(new Intent());
        idle(2000);
        idleUntil("channel poll", () -> channelList(main).getCount() == 3);
        return main;
    }

    /** Taps the channel row with that title and opens the room it starts, once the room's first poll shows `messages` rows */
    private static RoomActivity enterRoom(MainActivity main, String title, int messages) {
        ListView list = channelList(main);
        int i = rowTitled(list, R.id.message_channel_listitem_sender, title);
        list.performItemClick(row(list, i), i, i);
        RoomActivity room = openNext(RoomActivity.class).get();
        ListView msgs = room.findViewById(R.id.message_channel_room_msg_list);
        idleUntil("room messages", () -> msgs.getCount() == messages);
        return room;
    }

    /** A change made on the server by another device of the same user, through the app's own request classes */
    private static void elsewhere(int api, Object... keyValues) {
        Context ct = RuntimeEnvironment.getApplication();
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) data.put((String) keyValues[i], keyValues[i + 1]);
        boolean[] done = {false};
        JHttpRequestInterface listener = new JHttpRequestInterface() {
            public void onJHttpRequestSuccess(String identifier, Object result) {
                done[0] = true;
            }

            public void onJHttpRequestFailed(String identifier, int code) {
                fail("elsewhere: code " + code);
            }
        };
        new JHttpPostRequest(ct, listener, "ELSEWHERE", HttpRequestHelper.genURL(ct, api), HttpRequestHelper.genParams(ct, data, true), "")
                .execute(TTApplication.getInstance());
        idleUntil("the call made elsewhere", () -> done[0]);
    }

    private static ListView channelList(MainActivity main) {
        return main.findViewById(R.id.message_main_list);
    }

    private static PrivateDbHandler db(Context ct) {
        return new PrivateDbHandler(TTAdminAccount.getInstance(ct).getID());
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static int rowTitled(ListView list, int titleId, String title) {
        for (int i = 0; i < list.getCount(); i++)
            if (text(row(list, i), titleId).equals(title)) return i;
        throw new AssertionError("no row " + title);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void pressBack(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
