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
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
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
import com.norlavex.admin.module.message.room.OrderListActivity;
import com.norlavex.admin.module.message.room.RoomActivity;
import com.norlavex.admin.module.message.room.RoomMenuActivity;
import com.norlavex.admin.module.message.room.RoomMsgParser;
import com.norlavex.admin.module.message.room.RoomSettingActivity;
import com.norlavex.admin.module.message.room.SendSnapshotActivity;
import com.norlavex.admin.module.order.create.CreateOrderActivity;
import com.norlavex.admin.module.order.main.OrderListAdapter;
import com.norlavex.admin.module.product.details.TourDetailsActivity;
import com.norlavex.admin.module.product.snapshot.PickProductActivity;
import com.norlavex.admin.module.product.snapshot.SnapshotActivity;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.service.data.sql.pri.PrivateDbHandler;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.service.network.JHttpPostRequest;
import com.norlavex.admin.system.activity.FullImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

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


    @Test
    public void contactsAreSortedByPinYinWithLetterIndexAndOpenPrivateRooms() {
        MainActivity main = mainAfterPoll();
        // 赵强 was added to the contacts (as the search's Add stores him) but has no private channel yet
        ChannelInfoEntity zhao = new ChannelInfoEntity();
        zhao.id = 103;
        zhao.topic = "赵强";
        db(main).insertContact(main, zhao.id);
        db(main).insertMessageUser(main, zhao);

        main.findViewById(R.id.message_main_contact).performClick();
        ContactActivity contacts = openNext(ContactActivity.class).get();
        ListView list = contacts.findViewById(R.id.message_contact_list);
        idleUntil("contacts", () -> list.getCount() == 3);
        String[][] rows = {{"C", "陈小雨"}, {"W", "王芳"}, {"Z", "赵强"}};
        ViewGroup index = contacts.findViewById(R.id.message_contact_index);
        assertEquals(3, index.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(rows[i][0], text(row(list, i), R.id.message_contact_listitem_letter));
            assertEquals(rows[i][1], text(row(list, i), R.id.message_contact_listitem_info));
            assertEquals(rows[i][0], ((TextView) index.getChildAt(i)).getText().toString());
        }
        index.getChildAt(2).performClick();
        idle(0);
        assertEquals(2, list.getSelectedItemPosition());

        list.performItemClick(row(list, 0), 0, 0);
        ChannelInfoEntity known = (ChannelInfoEntity) nextStarted(RoomActivity.class).getSerializableExtra("channel_info");
        assertEquals(601, known.id);
        assertEquals("陈小雨", known.topic);

        list.performItemClick(row(list, 2), 2, 2);
        idleUntil("private channel made on the server", () -> db(main).getPRChannel(main, 103) > 0);
        RoomActivity room = openNext(RoomActivity.class).get();
        ChannelInfoEntity made = (ChannelInfoEntity) room.getIntent().getSerializableExtra("channel_info");
        assertEquals(db(main).getPRChannel(main, 103), made.id);
        assertEquals("pr", made.type);
        TextView title = room.findViewById(R.id.message_channel_room_receiver);
        idleUntil("channel info of the new channel", () -> "pr".equals(made.type) && title.getText().toString().equals("赵强"));
        assertFalse(room.isFinishing());
    }

    @Test
    public void contactMenuSearchesAndAddsAUser_CreatesAndJoinsGroups() {
        MainActivity main = openMain(new Intent());
        main.findViewById(R.id.message_main_contact).performClick();
        ContactActivity contacts = openNext(ContactActivity.class).get();
        ListView list = contacts.findViewById(R.id.message_contact_list);

        Intent started = contactMenu(contacts, R.id.contact_menu_search, null);
        ContactSearchActivity search = Robolectric.buildActivity(ContactSearchActivity.class, started).setup().get();
        ((EditText) search.findViewById(R.id.contact_search_input)).setText("nobody.here");
        search.findViewById(R.id.contact_search_btn).performClick();
        idleUntil("search reply", () -> "没有找到该用户".equals(latestToast()));
        ((EditText) search.findViewById(R.id.contact_search_input)).setText("zhao.qiang");
        search.findViewById(R.id.contact_search_btn).performClick();
        idleUntil("search result", () -> search.findViewById(R.id.contact_search_result).getVisibility() == View.VISIBLE);
        assertEquals("赵强", text(search, R.id.contact_search_name));
        search.findViewById(R.id.contact_search_add).performClick();
        assertTrue(search.isFinishing());
        answer(contacts, started, search);
        idleUntil("new contact listed", () -> list.getCount() == 1);
        assertEquals("赵强", text(row(list, 0), R.id.message_contact_listitem_info));

        contactMenu(contacts, R.id.contact_menu_create_cr, "自由行交流群");
        ChannelInfoEntity made = roomStarted();
        assertEquals("cr", made.type);
        assertEquals("自由行交流群", made.topic);
        assertEquals(6, made.code.length());

        contactMenu(contacts, R.id.contact_menu_join_cr, "NOPE00");
        idleUntil("join reply", () -> "邀请码不存在".equals(latestToast()));
        contactMenu(contacts, R.id.contact_menu_join_cr, "YN6D88");
        ChannelInfoEntity joined = roomStarted();
        assertEquals(602, joined.id);
        assertEquals("云南6日游咨询群", joined.topic);
        assertTrue(db(main).loadChannels(main).stream().anyMatch(c -> c.sender.id == 602 && c.sender.code.equals("YN6D88")));
        RoomActivity room = Robolectric.buildActivity(RoomActivity.class, new Intent().putExtra("channel_info", made)).setup().get();
        ListView msgs = room.findViewById(R.id.message_channel_room_msg_list);
        idleUntil("room of the new group", () -> text(room, R.id.message_channel_room_receiver).equals("自由行交流群"));
        assertEquals(0, msgs.getCount());
    }


    @Test
    public void roomShowsItsMessages_PollsEveryHalfMinute_SendsTextWithEmoji() {
        MainActivity main = mainAfterPoll();
        RoomActivity room = enterRoom(main, "陈小雨", 4);
        assertEquals("陈小雨", text(room, R.id.message_channel_room_receiver));
        ListView msgs = room.findViewById(R.id.message_channel_room_msg_list);
        assertEquals("陈小雨", text(row(msgs, 0), R.id.message_r_listitem_nickname));
        assertEquals("李经理您好，我们一家四口想一月下旬去云南。", text(row(msgs, 0), R.id.msgitem_text_content));
        View card = row(msgs, 2);
        assertEquals(View.GONE, card.findViewById(R.id.message_s_listitem_nickname).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.msgitem_product_container).getVisibility());
        assertEquals("云南昆明大理丽江6日游", text(card, R.id.msgitem_product_title));
        assertEquals("2026-11-18 15:40:00", text(card, R.id.msgitem_product_desc));

        elsewhere(R.string.api_message_channel_send, "channel", 601, "msg", "下午三点电话确认");
        idle(29000);
        assertEquals(4, msgs.getCount());
        idle(1000);
        idleUntil("next message poll", () -> msgs.getCount() == 5);

        GridView emojis = room.findViewById(R.id.message_channel_room_emoji_container);
        room.findViewById(R.id.message_channel_room_pick_emoji).performClick();
        assertEquals(View.VISIBLE, emojis.getVisibility());
        assertEquals(10, emojis.getCount());
        emojis.performItemClick(null, 0, 0);
        EditText input = room.findViewById(R.id.message_channel_room_input);
        input.append("好的");
        assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
        room.findViewById(R.id.message_channel_room_send).performClick();
        idleUntil("sent", () -> msgs.getCount() == 6);
        assertEquals("", input.getText().toString());
        CharSequence sent = ((TextView) row(msgs, 5).findViewById(R.id.msgitem_text_content)).getText();
        assertEquals("[tt_emoji:1:]好的", sent.toString());
        assertEquals(1, ((Spanned) sent).getSpans(0, sent.length(), ImageSpan.class).length);
        assertTrue(elsewhere(R.string.api_message_get, "channel", 601, "first", 1004, "last", -1).toString().contains("[tt_emoji:1:]好的"));
    }

    @Test
    public void roomOpensOnTheNewest20StoredMessagesAndLoadsOlderOnesAtTheTop() {
        MainActivity main = mainAfterPoll();
        for (int i = 1; i <= 25; i++) elsewhere(R.string.api_message_channel_send, "channel", 604, "msg", "第" + i + "条");
        enterRoom(main, "王芳", 25).findViewById(R.id.message_channel_room_return).performClick();
        ListView msgs = enterRoom(main, "王芳", 20).findViewById(R.id.message_channel_room_msg_list);
        assertEquals("第6条", text(row(msgs, 0), R.id.msgitem_text_content));
        assertEquals("第25条", text(row(msgs, 19), R.id.msgitem_text_content));
        msgs.setSelection(0);
        idle(100);
        scrollStops(msgs);
        assertEquals(25, msgs.getCount());
        assertEquals("第1条", text(row(msgs, 0), R.id.msgitem_text_content));
    }

    @Test
    public void roomRowsOpenImagesAndSnapshots_LongPressViewsCopiesAndDeletes() {
        MainActivity main = mainAfterPoll();
        RoomActivity room = enterRoom(main, "云南6日游咨询群", 4);
        ListView msgs = room.findViewById(R.id.message_channel_room_msg_list);
        View image = shown(msgs, 2);
        assertEquals(View.VISIBLE, image.findViewById(R.id.msgitem_image_pic).getVisibility());
        String url = HttpRequestHelper.genImageURL(room, "channel/c602a");
        image.findViewById(R.id.message_r_listitem_container).performClick();
        assertEquals(url, nextStarted(FullImageActivity.class).getStringExtra("image_url"));
        longPress(image, "查看");
        assertEquals(url, nextStarted(FullImageActivity.class).getStringExtra("image_url"));

        shown(msgs, 3).findViewById(R.id.message_r_listitem_container).performClick();
        TourDetailsActivity snapshot = openNext(TourDetailsActivity.class).get();
        assertEquals(502, snapshot.getIntent().getIntExtra("snapshot_id", -1));
        idleUntil("snapshot shown", () -> text(snapshot, R.id.tour_details_info_name).equals("云南昆明大理丽江6日游"));

        longPress(shown(msgs, 1), "复制");
        assertEquals("已复制到剪贴板", latestToast());
        ClipboardManager clipboard = (ClipboardManager) room.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("上次的行程照片分享一下", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        longPress(shown(msgs, 1), "删除");
        assertEquals(3, msgs.getCount());
        assertEquals(2, db(room).checkMessageRecord(room, 1006));
    }


    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roomMenuSendsAPictureAndAProductQuote() throws Exception {
        MainActivity main = mainAfterPoll();
        RoomActivity room = enterRoom(main, "陈小雨", 4);
        ListView msgs = room.findViewById(R.id.message_channel_room_msg_list);
        roomMenu(room, R.id.message_room_menu_pic, null);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        File png = new File(room.getCacheDir(), "trip.png");
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(room).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idleUntil("picture sent", () -> msgs.getCount() == 5);
        assertTrue(db(room).getLastMessage(room, 601).content.matches("\\[tt_image:channel/[0-9a-f]+:]"));
        assertEquals(View.VISIBLE, row(msgs, 4).findViewById(R.id.msgitem_image_pic).getVisibility());

        roomMenu(room, R.id.message_room_menu_pro, null);
        Intent pickStarted = nextStarted(PickProductActivity.class);
        assertEquals(601, pickStarted.getIntExtra("channel_id", -1));
        PickProductActivity pick = Robolectric.buildActivity(PickProductActivity.class, pickStarted).setup().get();
        ListView tours = pick.findViewById(R.id.product_pick_tour);
        idleUntil("tours", () -> tours.getCount() > 0);
        tours.performItemClick(row(tours, 0), 0, 0);
        Intent sendStarted = nextStarted(SendSnapshotActivity.class);
        SendSnapshotActivity send = Robolectric.buildActivity(SendSnapshotActivity.class, sendStarted).setup().get();
        assertEquals("云南昆明大理丽江6日游", text(send, R.id.room_snapshot_product));
        send.findViewById(R.id.room_snapshot_import).performClick();
        Intent snapStarted = nextStarted(SnapshotActivity.class);
        assertEquals(11, snapStarted.getIntExtra("product_id", -1));
        SnapshotActivity snaps = Robolectric.buildActivity(SnapshotActivity.class, snapStarted).setup().get();
        ListView list = snaps.findViewById(R.id.product_snapshot_list);
        idleUntil("snapshots", () -> list.getCount() > 0);
        list.performItemClick(row(list, 0), 0, 0);
        answer(send, snapStarted, snaps);
        assertEquals("3880", text(send, R.id.room_snapshot_price));
        send.findViewById(R.id.room_snapshot_expire).performClick();
        DatePickerDialog expiry = (DatePickerDialog) ShadowDialog.getLatestDialog();
        expiry.updateDate(2027, 1, 28);
        expiry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("2027-02-28", text(send, R.id.room_snapshot_expire));
        send.findViewById(R.id.room_snapshot_submit).performClick();
        idleUntil("quote sent", send::isFinishing);
        assertEquals("报价已发送到聊天", latestToast());
        answer(pick, sendStarted, send);
        assertTrue(pick.isFinishing());

        idle(30000);
        idleUntil("quote card polled", () -> msgs.getCount() == 6);
        assertEquals("云南昆明大理丽江6日游", text(row(msgs, 5), R.id.msgitem_product_title));
    }

    @Test
    public void roomMenuOpensDealsOrderCreationAndSettings_TurnsAPrivateChatIntoAGroup_ShowsAGroupsInvite() {
        MainActivity main = mainAfterPoll();
        RoomActivity room = enterRoom(main, "陈小雨", 4);
        roomMenu(room, R.id.message_room_menu_deal, null);
        assertEquals(601, nextStarted(OrderListActivity.class).getIntExtra("order_channel", -1));
        roomMenu(room, R.id.message_room_menu_order, null);
        assertEquals(601, nextStarted(CreateOrderActivity.class).getIntExtra("channel_id", -1));
        roomMenu(room, R.id.message_room_menu_setting, null);
        assertEquals(601, nextStarted(RoomSettingActivity.class).getIntExtra("channel_id", -1));

        assertEquals("转为群聊", text(roomMenu(room, R.id.message_room_menu_cr, "陈家云南行"), R.id.message_room_menu_cr_tv));
        idleUntil("group made", room::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(room).getResultCode());
        RoomActivity group = openNext(RoomActivity.class).get();
        assertFalse(group.isFinishing());
        ChannelInfoEntity made = (ChannelInfoEntity) group.getIntent().getSerializableExtra("channel_info");
        assertEquals("cr", made.type);
        idleUntil("group info", () -> text(group, R.id.message_channel_room_receiver).equals("陈家云南行"));

        assertEquals("邀请好友入群", text(roomMenu(group, R.id.message_room_menu_cr, null), R.id.message_room_menu_cr_tv));
        View invite = group.findViewById(R.id.message_channel_room_cr_invite_panel);
        assertEquals(View.VISIBLE, invite.getVisibility());
        assertEquals(made.code, text(group, R.id.message_channel_room_cr_invite_code));
        assertEquals(View.VISIBLE, group.findViewById(R.id.share_panel).getVisibility());
        group.findViewById(R.id.message_channel_room_cr_invite_code_copy).performClick();
        assertEquals("邀请码已复制，快发给朋友吧", latestToast());
        assertEquals(made.code, ((ClipboardManager) group.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        group.findViewById(R.id.message_channel_room_cr_invite_close).performClick();
        assertEquals(View.GONE, invite.getVisibility());
    }

    @Test
    public void roomSettingMutesEachChannelOnItsOwn() {
        MainActivity main = mainAfterPoll();
        RoomActivity room = enterRoom(main, "陈小雨", 4);
        roomMenu(room, R.id.message_room_menu_setting, null);
        Intent started = nextStarted(RoomSettingActivity.class);
        RoomSettingActivity setting = Robolectric.buildActivity(RoomSettingActivity.class, started).setup().get();
        ImageButton mute = setting.findViewById(R.id.channel_room_setting_mute);
        assertEquals(R.mipmap.icon_checked, shadowOf(mute.getDrawable()).getCreatedFromResId());
        mute.performClick();
        assertEquals(R.mipmap.icon_checked_u, shadowOf(mute.getDrawable()).getCreatedFromResId());
        assertEquals("已关闭新消息提醒", latestToast());
        assertTrue(db(main).checkChannelMute(main, 601));
        assertFalse(db(main).checkChannelMute(main, 602));
        setting.findViewById(R.id.channel_room_setting_return).performClick();
        assertTrue(setting.isFinishing());

        RoomSettingActivity again = Robolectric.buildActivity(RoomSettingActivity.class, started).setup().get();
        ImageButton muteAgain = again.findViewById(R.id.channel_room_setting_mute);
        assertEquals(R.mipmap.icon_checked_u, shadowOf(muteAgain.getDrawable()).getCreatedFromResId());
        muteAgain.performClick();
        assertEquals("已开启新消息提醒", latestToast());
        assertFalse(db(main).checkChannelMute(main, 601));
    }

    @Test
    public void dealListShowsTheOrdersOfTheRoomsChannel() {
        MainActivity main = mainAfterPoll();
        RoomActivity room = enterRoom(main, "陈小雨", 4);
        room.findViewById(R.id.message_channel_room_check_order).performClick();
        OrderListActivity deals = openNext(OrderListActivity.class).get();
        ListView active = deals.findViewById(R.id.order_main_active);
        idleUntil("the channel's orders", () -> active.getCount() == 1);
        assertEquals("NLX2612010001", ((OrderListAdapter) active.getAdapter()).getItem(0).code);
        assertEquals("云南昆明大理丽江6日游", text(row(active, 0), R.id.order_item_name));
        assertEquals(0, ((ListView) deals.findViewById(R.id.order_main_done)).getCount());
        View back = deals.findViewById(R.id.order_main_return);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertTrue(deals.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the room menu from its button, taps an entry (for a topic: tap, type, tap again) and hands the result back; returns the menu */
    private static RoomMenuActivity roomMenu(RoomActivity room, int entry, String topic) {
        room.findViewById(R.id.message_channel_room_menu).performClick();
        Intent started = nextStarted(RoomMenuActivity.class);
        RoomMenuActivity menu = Robolectric.buildActivity(RoomMenuActivity.class, started).setup().get();
        menu.findViewById(entry).performClick();
        if (topic != null) {
            ((EditText) menu.findViewById(R.id.message_room_menu_cr_topic)).setText(topic);
            menu.findViewById(entry).performClick();
        }
        assertTrue(menu.isFinishing());
        answer(room, started, menu);
        return menu;
    }

    /** The list's own row view at that position, scrolled to */
    private static View shown(ListView list, int position) {
        list.setSelection(position);
        idle(100);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Long-presses a message row and taps the action with that title in the popup it shows */
    private static void longPress(View row, String action) {
        View container = row.findViewById(R.id.message_r_listitem_container);
        container.performLongClick();
        ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getChildCount(); i++)
            if (((TextView) items.getChildAt(i)).getText().toString().equals(action)) {
                items.getChildAt(i).performClick();
                return;
            }
        fail("no action " + action);
    }

    /** The list comes to rest after a scroll, as the framework reports it to the list's scroll listener */
    private static void scrollStops(ListView list) {
        try {
            Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
            f.setAccessible(true);
            ((AbsListView.OnScrollListener) f.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the contact menu from its button, fills and taps an entry (twice when it takes text), hands the result back; returns the menu's intent */
    private static Intent contactMenu(ContactActivity contacts, int entry, String input) {
        contacts.findViewById(R.id.message_contact_menu).performClick();
        Intent started = nextStarted(ContactMenuActivity.class);
        ContactMenuActivity menu = Robolectric.buildActivity(ContactMenuActivity.class, started).setup().get();
        menu.findViewById(entry).performClick();
        if (input != null) {
            ((EditText) menu.findViewById(entry == R.id.contact_menu_create_cr ? R.id.contact_menu_create_cr_topic : R.id.contact_menu_join_cr_code)).setText(input);
            menu.findViewById(entry).performClick();
        }
        assertTrue(menu.isFinishing());
        answer(contacts, started, menu);
        return entry == R.id.contact_menu_search ? nextStarted(ContactSearchActivity.class) : started;
    }

    /** The channel of the room the app starts next, once a reply has made it start one */
    private static ChannelInfoEntity roomStarted() {
        idleUntil("a room started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return (ChannelInfoEntity) nextStarted(RoomActivity.class).getSerializableExtra("channel_info");
    }

    /** Hands the result the callee set back to the caller that started it for a result */
    private static void answer(Activity caller, Intent started, Activity callee) {
        shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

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
    private static Object elsewhere(int api, Object... keyValues) {
        Context ct = RuntimeEnvironment.getApplication();
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) data.put((String) keyValues[i], keyValues[i + 1]);
        Object[] reply = {null};
        JHttpRequestInterface listener = new JHttpRequestInterface() {
            public void onJHttpRequestSuccess(String identifier, Object result) {
                reply[0] = result;
            }

            public void onJHttpRequestFailed(String identifier, int code) {
                fail("elsewhere: code " + code);
            }
        };
        new JHttpPostRequest(ct, listener, "ELSEWHERE", HttpRequestHelper.genURL(ct, api), HttpRequestHelper.genParams(ct, data, true), "")
                .execute(TTApplication.getInstance());
        idleUntil("the call made elsewhere", () -> reply[0] != null);
        return reply[0];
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

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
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
