package com.norlavex.admin;

import static com.norlavex.admin.module.message.room.RoomMsgParser.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlavex.admin.entity.message.*;
import com.norlavex.admin.module.message.contact.ContactListAdapter;
import com.norlavex.admin.module.message.main.ChannelListAdapter;
import com.norlavex.admin.service.data.sql.pri.PrivateDbHandler;

import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the chat screens rest on: channel order and previews, PinYin groups, message dates and kinds, mute and unread flags. */
public class ChatRulesTest extends AppTestBase {

    private final Context ct = RuntimeEnvironment.getApplication();

    @Test
    public void channelsSortUnreadFirstThenNewest_PreviewsShowEachKind() {
        ChannelListAdapter adapter = new ChannelListAdapter(ct);
        adapter.update(new ArrayList<>(List.of(channel("pr", "空", -1, -1, "", ""),
                channel("pr", "陈小雨", 11, 1, "2026-12-01 09:00:00", "[tt_emoji:2:]好"),
                channel("cr", "云南群", 12, 0, "2026-11-01 09:00:00", "[tt_image:channel/a:]"),
                channel("pr", "王芳", 13, 1, "2026-12-05 09:00:00", "[tt_selftype:{}:]"))));
        String[][] rows = {{"云南群", "刘洋：[图片]"}, {"王芳", "[产品报价]"}, {"陈小雨", "[tt_emoji:2:]好"}, {"空", ""}};
        for (int i = 0; i < 4; i++) {
            View row = adapter.getView(i, null, null);
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.message_channel_listitem_sender)).getText().toString());
            TextView preview = row.findViewById(R.id.message_channel_listitem_lastmsg);
            assertEquals(rows[i][1], preview.getText().toString());
            assertEquals(i == 2 ? 1 : 0, spans(preview.getText()));
            assertEquals(i == 0, row.findViewById(R.id.message_channel_listitem_unread).getVisibility() == View.VISIBLE);
            ImageView photo = row.findViewById(R.id.message_channel_listitem_photo);
            assertEquals(i == 0 ? R.mipmap.default_group : R.mipmap.default_user, shadowOf(photo.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void contactsGroupUnderTheirPinYinInitial() {
        ContactListAdapter adapter = new ContactListAdapter(ct);
        List<ChannelInfoEntity> contacts = new ArrayList<>();
        for (String name : new String[]{"王芳", "Anna", "赵强", "陈小雨", "吴敏", "周婷"}) {
            ChannelInfoEntity c = new ChannelInfoEntity();
            c.topic = name;
            contacts.add(c);
        }
        adapter.update(contacts);
        String[] rows = {"A Anna", "C 陈小雨", "W 王芳", "- 吴敏", "Z 赵强", "- 周婷"};
        for (int i = 0; i < rows.length; i++) {
            View row = adapter.getView(i, null, null);
            TextView letter = row.findViewById(R.id.message_contact_listitem_letter);
            String shown = letter.getVisibility() == View.VISIBLE ? letter.getText().toString() : "-";
            assertEquals(rows[i], shown + " " + ((TextView) row.findViewById(R.id.message_contact_listitem_info)).getText());
        }
    }

    @Test
    public void sentDatesReadAsRelativeLabels_ContentKindsAndEmojiAreRecognised() throws Exception {
        long now = System.currentTimeMillis();
        assertEquals("刚刚", parseSentDate(ct, fmt("yyyy-MM-dd HH:mm:ss", now - 30_000)));
        assertEquals("2分钟前", parseSentDate(ct, fmt("yyyy-MM-dd HH:mm:ss", now - 150_000)));
        assertEquals("2019-03-05 08:30", parseSentDate(ct, "2019-03-05 08:30:00"));
        assertEquals("昨天", parseSentDate(ct, "昨天"));
        for (int daysBack = 0; daysBack <= 3; daysBack++) {
            long t = now - daysBack * 86_400_000L - 11 * 60_000L;
            String hm = fmt("HH:mm", t);
            int days = Integer.parseInt(fmt("dd", now)) - Integer.parseInt(fmt("dd", t));
            String expected = !fmt("yyyy", t).equals(fmt("yyyy", now)) ? fmt("yyyy-MM-dd HH:mm", t)
                    : !fmt("MM", t).equals(fmt("MM", now)) || days > 2 ? fmt("MM-dd HH:mm", t)
                    : new String[]{hm, "昨天 " + hm, "前天 " + hm}[days];
            assertEquals(expected, parseSentDate(ct, fmt("yyyy-MM-dd HH:mm:ss", t)));
        }

        assertEquals("channel/c1", parseImageMsg("[tt_image:channel/c1:]"));
        assertEquals("", parseImageMsg("看[tt_image:channel/c1:]"));
        assertEquals("{\"a\":1}", parseSelfTypeMsg("[tt_selftype:{\"a\":1}:]"));
        assertEquals("", parseSelfTypeMsg("[tt_image:channel/c1:]"));
        assertEquals(2, spans(parseEmojiinMsg(ct, "[tt_emoji:1:]好[tt_emoji:99:][tt_emoji:10:]", 20)));
        List<EmojiEntity> emojis = parseEmojiList(ct.getAssets().open("emoji.xml"));
        assertEquals(10, emojis.size());
        for (EmojiEntity e : emojis) {
            assertEquals(e.getCode(), e.getName().replace("emo_", "[tt_emoji:") + ":]");
            assertTrue(ct.getResources().getIdentifier(e.getName(), "mipmap", ct.getPackageName()) != 0);
        }
    }

    @Test
    public void muteFlagsAndUnreadNoticesAreKeptPerChannel() {
        PrivateDbHandler db = new PrivateDbHandler(101);
        db.setChannelMute(ct, 601, true);
        assertTrue(db.checkChannelMute(ct, 601));
        assertFalse(db.checkChannelMute(ct, 602));
        db.setChannelMute(ct, 601, false);
        assertFalse(db.checkChannelMute(ct, 601));

        MessageEntity read = new MessageEntity();
        read.id = 1004;
        read.channel = 601;
        read.status = 1;
        db.insertMessageRecord(ct, read);
        db.insertNotification(ct, 601, 1005);
        assertTrue("a notice above the newest stored message", db.checkChannelUnread(ct, 601));
        db.insertNotification(ct, 601, 1004);
        assertFalse(db.checkChannelUnread(ct, 601));
        assertEquals("a notice caught up with is dropped", -1, db.checkMsgInNotification(ct, 601));
        read.status = 0;
        db.insertMessageRecord(ct, read);
        assertTrue("an unread stored message", db.checkChannelUnread(ct, 601));
    }

    private static ChannelEntity channel(String type, String topic, int msgId, int status, String time, String content) {
        ChannelEntity c = new ChannelEntity();
        c.sender.type = type;
        c.sender.topic = topic;
        c.sender.unread = status == 0;
        c.lastMsg.id = msgId;
        c.lastMsg.status = status;
        c.lastMsg.time = time;
        c.lastMsg.content = content;
        c.lastMsg.sender.topic = "刘洋";
        return c;
    }

    private static int spans(CharSequence text) {
        return text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length : 0;
    }

    private static String fmt(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }
}
