/*
 * Drives the main screen and the chat screens as a user would, checking what they show against the
 * in-process server and the account's private database. Each test logs in through openMain, which
 * keeps the main screen's controller in mainCtl; enterRoom keeps the room's controller in roomCtl
 * so leaveRoom can tear that room down later. Timed behaviour such as channel and room polls is
 * reached with idle, which moves the main looper's clock without real waiting, while idleUntil
 * waits for replies that arrive from worker threads. Screens started for a result are opened with
 * openNext and their results are handed back by answer.
 */
package com.norlavex.admin;

import static com.norlavex.admin.AppTestSupport.*;
import static com.norlavex.admin.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.*;
import android.widget.*;

import com.flyco.tablayout.CommonTabLayout;
import com.lannorix.alib.network.JHttpRequestInterface;
import com.norlavex.admin.entity.message.ChannelInfoEntity;
import com.norlavex.admin.module.launch.*;
import com.norlavex.admin.module.message.contact.*;
import com.norlavex.admin.module.message.room.*;
import com.norlavex.admin.module.order.create.CreateOrderActivity;
import com.norlavex.admin.module.product.details.TourDetailsActivity;
import com.norlavex.admin.module.product.snapshot.*;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.service.data.sql.pri.PrivateDbHandler;
import com.norlavex.admin.service.network.*;
import com.norlavex.admin.system.activity.FullImageActivity;

import java.io.*;
import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen and chat jobs from the login on, against the stand-in server. Seed: li.ming chats with 陈小雨 (601:
 * 4 messages) and 王芳 (604: none), and is in group 602 (云南6日游咨询群, YN6D88: text, text, image, product card).
 */
public class ChatJobsTest extends AppTestBase implements JHttpRequestInterface {

    /**
     * Tour name that the seed's snapshot, order and product card all carry; tests match screen
     * text against it.
     */
    private static final String TOUR = "云南昆明大理丽江6日游";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by openMain; lets a test deliver new intents to the running main screen and pause or
     * resume it.
     */
    private ActivityController<MainActivity> mainCtl;
    /**
     * Set by enterRoom and read by leaveRoom, so leaveRoom is only valid after a room has been
     * entered.
     */
    private ActivityController<RoomActivity> roomCtl;
    /**
     * Null until the current elsewhere call answers; then the success result, or an Integer
     * failure code from onJHttpRequestFailed.
     */
    private Object reply;

    @Test
    public void mainScreenTabsFollowIntentTabBarAndSwipes_BackTwiceQuits() throws Exception {
        // The page_index extra picks the starting page; 3 must select both the pager page and the
        // tab.
        MainActivity main = openMain(new Intent().putExtra("page_index", 3));
        ViewPager pager = main.findViewById(main_pager);
        CommonTabLayout tabs = main.findViewById(main_tabs);
        assertEquals(3, pager.getCurrentItem());
        assertEquals(3, tabs.getCurrentTab());
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        // Moving the pager must move the tab bar too, the reverse of the tap above.
        pager.setCurrentItem(4);
        assertEquals(4, tabs.getCurrentTab());
        // newIntent reaches the running screen, and its page_index must switch the tab without the
        // screen being rebuilt.
        mainCtl.newIntent(new Intent().putExtra("page_index", 0));
        assertEquals(0, tabs.getCurrentTab());
        mainCtl.pause().resume();                                  // the new intent's tab stays
        assertEquals(0, tabs.getCurrentTab());

        // The first back press only shows the toast and does not quit.
        pressBack(main);
        assertEquals("再按一次退出旅游管家", latestToast());
        // Thread.sleep spends real time, not looper time; the test expects the press after it to
        // count as a new first press, so the screen stays, and the third press, made at once, to
        // finish it.
        Thread.sleep(900);
        pressBack(main);
        assertFalse(main.isFinishing());
        pressBack(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void channelPollStoresChannels2sAfterStartAndEveryMinute() {
        ListView list = channelList(openMain(new Intent()));
        // At 1900 ms the first poll has not run, so the list is still empty; 100 ms more reaches
        // the 2 s mark.
        idle(1900);
        assertEquals(0, list.getCount());
        idle(100);
        // Three channels come from the seed: the two private chats and the group.
        idleUntil("first poll", () -> list.getCount() == 3);
        // The stored private channel with user 201 is channel 601.
        assertEquals(601, db().getPRChannel(app, 201));
        assertEquals(2, db().loadContacts(app).size());

        // A group made by another device only shows up on the next poll, not at once.
        elsewhere(R.string.api_message_cr_create, "topic", "巴厘岛包团");
        // The first poll ran at 2 s, so 59 s later no second poll has run; one more second reaches
        // the 60 s mark.
        idle(59000);
        assertEquals(3, list.getCount());
        idle(1000);
        idleUntil("next poll", () -> list.getCount() == 4);
    }

    @Test
    public void messageListShowsLastMessagesNewestFirstAndOpensRooms() {
        MainActivity main = mainAfterPoll();
        ListView list = channelList(main);
        // Before any room is opened, the third row shows the default group picture.
        assertEquals(R.mipmap.default_group, resId(row(list, 2), message_channel_listitem_photo));
        // Entering a room fetches its messages, which gives the channel list its last message on
        // the next refresh.
        RoomActivity room = enterRoom(main, "陈小雨", 4);
        assertEquals(601, info(room.getIntent()).id);
        leaveRoom();
        enterRoom(main, "云南6日游咨询群", 4);
        leaveRoom();
        // Resuming the main screen refreshes the list, after which the group, holding the newest
        // message, must come first.
        mainCtl.pause().resume();
        idleUntil("refresh", () -> text(row(list, 0), message_channel_listitem_sender).equals("云南6日游咨询群"));
        // Each expected row is sender, a space, then last message; the chat with no messages ends
        // in a bare space.
        String[] rows = {"云南6日游咨询群 王芳：[产品报价]", "陈小雨 好的，就订这个，护照照片我已经上传了。", "王芳 "};
        for (int i = 0; i < 3; i++) {
            assertEquals(rows[i], text(row(list, i), message_channel_listitem_sender) + " " + text(row(list, i), message_channel_listitem_lastmsg));
            // Every room just opened has been read, so no row shows an unread dot.
            assertFalse(visible(row(list, i), message_channel_listitem_unread));
        }

        // Row 1 is channel 601 in the order checked above, so the dot must appear there and only
        // after the broadcast.
        db().insertNotification(app, 601, 1100); // keep-alive saw a newer message, and broadcasts
        main.sendBroadcast(new Intent("com.norlavex.admin.broadcast.action.INCOME_MESSAGE"));
        idleUntil("unread dot", () -> visible(row(list, 1), message_channel_listitem_unread));
    }

    @Test
    public void contactsSortedByPinYinWithIndex_OpenOrCreatePrivateRooms() {
        MainActivity main = mainAfterPoll();
        // Users 103 and 203 get a contact entry and a user record but no channel.
        for (String name : new String[]{"赵强", "周婷"}) { // contacts without a channel, stored as Add does
            ChannelInfoEntity user = new ChannelInfoEntity();
            user.id = name.equals("赵强") ? 103 : 203;
            user.topic = name;
            db().insertContact(app, user.id);
            db().insertMessageUser(app, user);
        }
        click(main, message_main_contact);
        ContactActivity contacts = openNext(ContactActivity.class).get();
        ListView list = contacts.findViewById(message_contact_list);
        // Four contacts: the two stored by the poll plus the two inserted above.
        idleUntil("contacts", () -> list.getCount() == 4);
        ViewGroup index = contacts.findViewById(message_contact_index);
        // A letter shows only on the first contact of its group; the fourth shares Z with the
        // third, so its hidden letter is written as "-".
        String[] rows = {"C 陈小雨", "W 王芳", "Z 赵强", "- 周婷"};
        for (int i = 0; i < 4; i++) {
            View r = row(list, i);
            String letter = visible(r, message_contact_listitem_letter) ? text(r, message_contact_listitem_letter) : "-";
            assertEquals(rows[i], letter + " " + text(r, message_contact_listitem_info));
        }
        String bar = "";
        // The index bar has one TextView per letter present, in list order.
        for (int i = 0; i < index.getChildCount(); i++) bar += ((TextView) index.getChildAt(i)).getText();
        assertEquals("CWZ", bar);
        // Tapping the third letter, Z, must select row 2; idle(0) runs the work the tap posts.
        index.getChildAt(2).performClick();
        idle(0);
        assertEquals(2, list.getSelectedItemPosition());

        // Row 0 already has channel 601, so the room starts straight away.
        list.performItemClick(null, 0, 0);
        assertEquals(601, info(nextStarted(RoomActivity.class)).id);
        // Row 2 (user 103) has no channel: the app creates one on the server and stores it before
        // starting the room.
        list.performItemClick(null, 2, 2);
        idleUntil("channel made", () -> db().getPRChannel(app, 103) > 0);
        RoomActivity room = openNext(RoomActivity.class).get();
        assertEquals(db().getPRChannel(app, 103), info(room.getIntent()).id);
        // The room title only appears once the room has fetched its channel info.
        idleUntil("its info", () -> text(room, message_channel_room_receiver).equals("赵强"));
    }

    @Test
    public void contactMenuSearchesAndAddsAUser_CreatesAndJoinsGroups() {
        MainActivity main = openMain(new Intent());
        click(main, message_main_contact);
        ContactActivity contacts = openNext(ContactActivity.class).get();
        // Field 0 with null input means a single tap on the search entry.
        menu(contacts, message_contact_menu, ContactMenuActivity.class, contact_menu_search, 0, null);
        ContactSearchActivity search = openNext(ContactSearchActivity.class).get();
        ((EditText) search.findViewById(contact_search_input)).setText("chen.xiaoyu");
        click(search, contact_search_btn);
        idleUntil("found", () -> search.findViewById(contact_search_result).isShown());
        assertEquals("陈小雨", text(search, contact_search_name));
        ((EditText) search.findViewById(contact_search_input)).setText("zhou.ting");    // no nickname: shown by username, no photo
        click(search, contact_search_btn);
        idleUntil("found", () -> text(search, contact_search_name).equals("zhou.ting"));
        // Adding finishes the search screen with a result that the contacts screen must receive to
        // show the new user.
        click(search, contact_search_add);
        answer(contacts, search);
        ListView list = contacts.findViewById(message_contact_list);
        // This test never waited for a channel poll, so the only contact is the one just added.
        idleUntil("added", () -> list.getCount() == 1 && text(row(list, 0), message_contact_listitem_info).equals("zhou.ting"));
        // A user without a photo is stored with an empty image string.
        assertEquals("", db().loadMessageUser(app, 203).image);

        menu(contacts, message_contact_menu, ContactMenuActivity.class, contact_menu_create_cr, contact_menu_create_cr_topic, "自由行交流群");
        ChannelInfoEntity made = roomStarted();
        // A created group must be of type cr with the typed topic and a 6-character invite code.
        assertEquals("cr 自由行交流群 6", made.type + " " + made.topic + " " + made.code.length());
        // Joining by code must start the existing group's room and store the channel with that
        // code.
        menu(contacts, message_contact_menu, ContactMenuActivity.class, contact_menu_join_cr, contact_menu_join_cr_code, "YN6D88");
        assertEquals(602, roomStarted().id);
        assertTrue(db().loadChannels(app).stream().anyMatch(c -> c.sender.id == 602 && c.sender.code.equals("YN6D88")));
    }

    @Test
    public void roomOpensOnNewest20Messages_LoadsOlderAtTheTop_PollsEvery30s_SendsTextWithEmoji() throws Exception {
        MainActivity main = mainAfterPoll();
        // Sends 25 numbered messages into channel 604 from outside the app.
        for (int i = 1; i <= 25; i++) elsewhere(R.string.api_message_channel_send, "channel", 604, "msg", "第" + i + "条");
        // The first visit shows all 25 fetched; a later visit opens on the newest 20, so row 0 is
        // number 6 (25 - 20 + 1).
        enterRoom(main, "王芳", 25);
        leaveRoom();
        RoomActivity room = enterRoom(main, "王芳", 20);
        ListView msgs = msgs(room);
        assertEquals("第6条", text(row(msgs, 0), msgitem_text_content));
        // Reaching the top loads the 5 older messages, giving 25 rows with number 1 first.
        scrollToTop(msgs);
        assertEquals(25, msgs.getCount());
        assertEquals("第1条", text(row(msgs, 0), msgitem_text_content));

        elsewhere(R.string.api_message_channel_send, "channel", 604, "msg", "下午三点电话确认");
        // The room polls every 30 s: at 29 s the new message is still absent, at 30 s it arrives.
        idle(29000);
        assertEquals(25, msgs.getCount());
        idle(1000);
        idleUntil("next poll", () -> msgs.getCount() == 26);

        GridView emojis = room.findViewById(message_channel_room_emoji_container);
        // The emoji grid is hidden until its button is tapped.
        click(room, message_channel_room_pick_emoji);
        assertTrue(emojis.isShown());
        // Item 0 of the grid puts an emoji token into the input ahead of the typed text.
        emojis.performItemClick(null, 0, 0);
        EditText input = room.findViewById(message_channel_room_input);
        input.append("好的");
        click(room, message_channel_room_send);
        idleUntil("sent", () -> msgs.getCount() == 27);
        // Sending clears the input.
        assertEquals("", input.getText().toString());
        CharSequence sent = ((TextView) row(msgs, 26).findViewById(msgitem_text_content)).getText();
        assertEquals("[tt_emoji:1:]好的", sent.toString());
        // The token is kept as text but drawn with an ImageSpan, so exactly one span covers the
        // first character.
        assertEquals(1, ((Spanned) sent).getSpans(0, 1, ImageSpan.class).length);
    }

    @Test
    public void roomRowsOpenImagesAndSnapshots_LongPressViewsCopiesDeletes() {
        RoomActivity room = enterRoom(mainAfterPoll(), "云南6日游咨询群", 4);
        ListView msgs = msgs(room);
        // Row 2 is the group's image message; its full-size URL is built from its stored path.
        String url = HttpRequestHelper.genImageURL(room, "channel/c602a");
        // shown() puts the row on screen first, so the click goes through the list's real child
        // view.
        click(shown(msgs, 2), message_r_listitem_container);
        assertEquals(url, nextStarted(FullImageActivity.class).getStringExtra("image_url"));
        // The long-press popup action labelled so must open the same image as a tap.
        longPress(shown(msgs, 2), "查看");
        assertEquals(url, nextStarted(FullImageActivity.class).getStringExtra("image_url"));

        click(shown(msgs, 3), message_r_listitem_container);
        // Tapping the product card opens tour details, which load snapshot 502 from the server.
        TourDetailsActivity snapshot = openNext(TourDetailsActivity.class).get();
        idleUntil("snapshot 502", () -> text(snapshot, tour_details_info_name).equals(TOUR));

        longPress(shown(msgs, 1), "复制");
        assertEquals("上次的行程照片分享一下", clipboard());
        // Deleting must drop the row, leaving 3.
        longPress(shown(msgs, 1), "删除");
        assertEquals(3, msgs.getCount());
        // Message 1006 keeps the same record state before and after being read by id.
        assertEquals(2, db().checkMessageRecord(app, 1006));
        db().loadMessageRecordByID(app, 1006);    // read by id, it stays deleted
        assertEquals(2, db().checkMessageRecord(app, 1006));
    }

    @Test
    public void productCardLackingItsSnapshotStillShowsItsRow() {
        MainActivity main = mainAfterPoll();
        // A product card with only a product name and no snapshot data.
        elsewhere(R.string.api_message_channel_send, "channel", 604, "msg", "[tt_selftype:{\"content\":{\"product\":{\"name\":\"" + TOUR + "\"}}}:]");
        ListView msgs = msgs(enterRoom(main, "王芳", 1));
        // The row's product container must still be visible.
        assertTrue(visible(shown(msgs, 0), msgitem_product_container));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roomMenuSendsAPictureAndAProductQuote() throws Exception {
        RoomActivity room = enterRoom(mainAfterPoll(), "陈小雨", 4);
        ListView msgs = msgs(room);
        // The picture entry starts an image chooser; the test answers it below with a file URI.
        roomMenu(room, message_room_menu_pic, null);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        File png = new File(room.getCacheDir(), "trip.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // An 800x600 PNG in the cache directory serves as the picked picture.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(room).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idleUntil("picture sent", () -> msgs.getCount() == 5);
        // The stored last message must be an image token holding the uploaded channel path.
        assertTrue(db().getLastMessage(app, 601).content.matches("\\[tt_image:channel/\\w+:]"));
        assertTrue(visible(row(msgs, 4), msgitem_image_pic));

        roomMenu(room, message_room_menu_pro, null);
        PickProductActivity pick = openNext(PickProductActivity.class).get();
        ListView tours = pick.findViewById(product_pick_tour);
        idleUntil("tours", () -> tours.getCount() > 0);
        tours.performItemClick(null, 0, 0);
        SendSnapshotActivity send = openNext(SendSnapshotActivity.class).get();
        click(send, room_snapshot_import);
        SnapshotActivity snaps = openNext(SnapshotActivity.class).get();
        ListView list = snaps.findViewById(product_snapshot_list);
        idleUntil("snapshots", () -> list.getCount() > 0);
        // Picking a snapshot finishes the snapshot list with a result that the send screen must
        // receive.
        list.performItemClick(null, 0, 0);
        answer(send, snaps);
        click(send, room_snapshot_expire);
        // The expiry button opens a date picker; its positive button sets the date.
        DatePickerDialog expiry = (DatePickerDialog) ShadowDialog.getLatestDialog();
        expiry.updateDate(2027, 1, 28);
        expiry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        click(send, room_snapshot_submit);
        // The send screen finishes once the server accepts the quote.
        idleUntil("quote sent", send::isFinishing);
        answer(pick, send);
        // The quote is not added to the room directly; it appears with the next 30 s room poll, as
        // row 6.
        idle(30000);
        idleUntil("quote polled", () -> msgs.getCount() == 6);
        assertEquals(TOUR, text(row(msgs, 5), msgitem_product_title));
    }

    @Test
    public void roomMenuOpensOrderCreation_TurnsAChatIntoAGroup_ShowsAGroupsInvite() {
        RoomActivity room = enterRoom(mainAfterPoll(), "陈小雨", 4);
        roomMenu(room, message_room_menu_order, null);
        // Order creation receives the room's channel id, 601.
        assertEquals(601, nextStarted(CreateOrderActivity.class).getIntExtra("channel_id", -1));

        // In a private room the entry reads as turning the chat into a group; with a topic typed,
        // the room finishes and the new group's room starts.
        assertEquals("转为群聊", text(roomMenu(room, message_room_menu_cr, "陈家云南行"), message_room_menu_cr_tv));
        idleUntil("group made", room::isFinishing);
        RoomActivity group = openNext(RoomActivity.class).get();
        String code = info(group.getIntent()).code;
        idleUntil("group info", () -> text(group, message_channel_room_receiver).equals("陈家云南行"));

        // In a group the same entry reads as an invite and, tapped once, shows the invite panel.
        assertEquals("邀请好友入群", text(roomMenu(group, message_room_menu_cr, null), message_room_menu_cr_tv));
        View invite = group.findViewById(message_channel_room_cr_invite_panel);
        assertTrue(invite.isShown());
        // The panel's code is the one the group room was started with.
        assertEquals(code, text(group, message_channel_room_cr_invite_code));
        click(group, message_channel_room_cr_invite_code_copy);
        assertEquals("邀请码已复制，快发给朋友吧", latestToast());
        assertEquals(code, clipboard());
        click(group, message_channel_room_cr_invite_close);
        assertFalse(invite.isShown());
    }

    @Test
    public void roomSettingMutesEachChannelOnItsOwn() {
        roomMenu(enterRoom(mainAfterPoll(), "陈小雨", 4), message_room_menu_setting, null);
        Intent started = nextStarted(RoomSettingActivity.class);
        // Each pass builds a new setting screen from the same intent, so the icon reflects the
        // state stored by the previous pass.
        for (boolean muting : new boolean[]{true, false}) { // opened twice: it shows the stored state
            RoomSettingActivity setting = Robolectric.buildActivity(RoomSettingActivity.class, started).setup().get();
            // An unmuted channel shows icon_checked; the first pass starts unmuted.
            assertEquals(muting ? R.mipmap.icon_checked : R.mipmap.icon_checked_u, resId(setting, channel_room_setting_mute));
            click(setting, channel_room_setting_mute);
            assertEquals(muting ? "已关闭新消息提醒" : "已开启新消息提醒", latestToast());
            assertEquals(muting, db().checkChannelMute(app, 601));
            // Muting 601 must leave the group 602 untouched.
            assertFalse(db().checkChannelMute(app, 602));
        }
    }

    @Test
    public void dealListFromTheRoomMenuShowsTheChannelsOrders() {
        roomMenu(enterRoom(mainAfterPoll(), "陈小雨", 4), message_room_menu_deal, null);
        OrderListActivity deals = openNext(OrderListActivity.class).get();
        ListView active = deals.findViewById(order_main_active);
        // Channel 601 has one active order and no finished ones.
        idleUntil("orders", () -> active.getCount() == 1);
        assertEquals(TOUR, text(row(active, 0), order_item_name));
        assertEquals(0, ((ListView) deals.findViewById(order_main_done)).getCount());
    }

    // ------------------------------------------------------------------ helpers

    private MainActivity openMain(Intent intent) {
        // login consumes the main screen started by the login screen; the screen is then built
        // again here so a test can supply its own intent.
        login(AGENT, AGENT_PWD);
        mainCtl = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return mainCtl.get();
    }

    /** Leaves the last room entered by its return button; the system then destroys it */
    private void leaveRoom() {
        click(roomCtl.get(), message_channel_room_return);
        // The return button must finish the room; pause, stop and destroy then run the lifecycle
        // as the system would.
        assertTrue(roomCtl.get().isFinishing());
        roomCtl.pause().stop().destroy();
    }

    /** The main screen once its first channel poll, 2 s after start, has filled the message tab */
    private MainActivity mainAfterPoll() {
        MainActivity main = openMain(new Intent());
        // Moves the clock to the 2 s poll; idleUntil then waits for its reply.
        idle(2000);
        idleUntil("channel poll", () -> channelList(main).getCount() == 3);
        return main;
    }

    /** Taps the channel titled so; the room it starts, once its first poll shows `messages` rows */
    private RoomActivity enterRoom(MainActivity main, String title, int messages) {
        ListView list = channelList(main);
        for (int i = 0; i < list.getCount(); i++)
            if (text(row(list, i), message_channel_listitem_sender).equals(title)) list.performItemClick(null, i, i);
        roomCtl = openNext(RoomActivity.class);
        RoomActivity room = roomCtl.get();
        idleUntil("room messages", () -> msgs(room).getCount() == messages);
        return room;
    }

    private static RoomMenuActivity roomMenu(RoomActivity room, int entry, String topic) {
        // message_room_menu_cr_topic is the only text field any room menu entry uses.
        return menu(room, message_channel_room_menu, RoomMenuActivity.class, entry, message_room_menu_cr_topic, topic);
    }

    /** Opens a menu screen from its button, taps an entry (with text: tap, type into `field`, tap again), hands its result back */
    private static <T extends Activity> T menu(Activity caller, int button, Class<T> type, int entry, int field, String input) {
        // The menu screen is opened from the intent the button started.
        click(caller, button);
        T menu = openNext(type).get();
        click(menu, entry);
        // With input, the first tap shows the field and the second tap submits the typed text.
        if (input != null) {
            ((EditText) menu.findViewById(field)).setText(input);
            click(menu, entry);
        }
        // answer requires the menu screen to have finished.
        answer(caller, menu);
        return menu;
    }

    private static ChannelInfoEntity roomStarted() {
        // peek does not take the intent off the queue, so nextStarted can still read it.
        idleUntil("a room", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return info(nextStarted(RoomActivity.class));
    }

    /** Hands the finished callee's result to the caller that started it for a result */
    private static void answer(Activity caller, Activity callee) {
        assertTrue(callee.isFinishing());
        // The callee was built from the intent the caller started, so passing that intent back
        // lets Robolectric match it to the caller's request.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** A call made by another device of the same user, through the app's request classes */
    private void elsewhere(int api, Object... keyValues) {
        Map<String, Object> data = new HashMap<>();
        // Arguments come in key, value pairs; an odd count runs past the end of the array.
        for (int i = 0; i < keyValues.length; i += 2) data.put((String) keyValues[i], keyValues[i + 1]);
        // Cleared first so the wait below only sees this call's reply.
        reply = null;
        new JHttpPostRequest(app, this, "ELSEWHERE", HttpRequestHelper.genURL(app, api), HttpRequestHelper.genParams(app, data, true), "")
                .execute(TTApplication.getInstance());
        idleUntil("the call made elsewhere", () -> reply != null);
        // An Integer reply is a failure code.
        assertFalse("failed: " + reply, reply instanceof Integer);
    }

    public void onJHttpRequestSuccess(String identifier, Object result) {
        reply = result;
    }

    public void onJHttpRequestFailed(String identifier, int code) {
        reply = code;
    }

    private static void longPress(View row, String action) {
        // performLongClick returns true only when the long press is consumed.
        assertTrue(row.findViewById(message_r_listitem_container).performLongClick());   // consumed: no click follows
        // Each child of the popup's content is a TextView labelled with its action.
        ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getChildCount(); i++)
            if (((TextView) items.getChildAt(i)).getText().toString().equals(action)) items.getChildAt(i).performClick();
    }

    /** Scrolls the list up to its first row, where it comes to rest */
    private static void scrollToTop(ListView list) {
        list.smoothScrollToPosition(0);
        // One second of looper time lets the smooth scroll finish and the older messages load.
        idle(1000);
    }

    private static ChannelInfoEntity info(Intent roomIntent) {
        return (ChannelInfoEntity) roomIntent.getSerializableExtra("channel_info");
    }

    private static ListView msgs(RoomActivity room) {
        return room.findViewById(message_channel_room_msg_list);
    }

    private static ListView channelList(MainActivity main) {
        return main.findViewById(message_main_list);
    }

    private PrivateDbHandler db() {
        // A handler for the logged-in account's id, so it is only usable after login.
        return new PrivateDbHandler(TTAdminAccount.getInstance(app).getID());
    }

    private static View row(ListView list, int position) {
        // With a null convertView the adapter builds a fresh row, not the one on screen; use
        // shown() where the list's own child view matters.
        return list.getAdapter().getView(position, null, list);
    }

    private static View shown(ListView list, int position) {
        list.setSelection(position);
        idle(100);
        // Children are indexed from the first visible position, not from the adapter start.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void click(Object screenOrView, int id) {
        root(screenOrView).findViewById(id).performClick();
    }

    private static String text(Object screenOrView, int id) {
        return ((TextView) root(screenOrView).findViewById(id)).getText().toString();
    }

    private static View root(Object screenOrView) {
        // An activity is searched from its decor view; anything else is taken as a view.
        return screenOrView instanceof Activity ? ((Activity) screenOrView).getWindow().getDecorView() : (View) screenOrView;
    }

    private static boolean visible(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int resId(Object screenOrView, int id) {
        // Robolectric records which resource a drawable was loaded from, so the icon shown can be
        // compared by id.
        return shadowOf(((ImageView) root(screenOrView).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String clipboard() {
        // Reads the text of the first item of the primary clip; fails if nothing was copied.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task due by then; no real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void pressBack(Activity screen) {
        // Only the down event is sent; the tests rely on the screen acting on it alone.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
