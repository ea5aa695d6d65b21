/*
 * Checks, under Robolectric, the channel list adapter and the static message parsers the chat
 * screens use. The first test gives the adapter three built channels and reads each row back. The
 * second checks date labels, tag parsers and the emoji list against values worked out from the
 * current clock. Both tests share the application context field. The helpers at the end build
 * channels, count image spans and format times.
 */
package com.norlavex.admin;

import static com.norlavex.admin.module.message.room.RoomMsgParser.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.*;

import com.norlavex.admin.entity.message.*;
import com.norlavex.admin.module.message.main.ChannelListAdapter;

import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Rules the chat screens rest on: channel order and previews, message dates and kinds (PinYin groups, mute: ChatJobsTest) */
public class ChatRulesTest extends AppTestBase {

    /**
     * Application context from Robolectric, used to build the adapter and to resolve resources and
     * assets.
     */
    private final Context ct = RuntimeEnvironment.getApplication();

    @Test
    public void channelsWithUnreadMessagesComeFirst_PreviewsShowImagesAndEmoji() {
        ChannelListAdapter adapter = new ChannelListAdapter(ct);
        // Given in the order empty, read private, unread group, the rows come back with the unread
        // group first despite its older time. The newer read channel comes next, and the one with
        // no message (id -1, empty time) comes last.
        adapter.update(new ArrayList<>(List.of(channel("pr", "空", -1, -1, "", ""),
                channel("pr", "陈小雨", 11, 1, "2026-12-01 09:00:00", "[tt_emoji:2:]好"),
                channel("cr", "云南群", 12, 0, "2026-11-01 09:00:00", "[tt_image:channel/a:]"))));
        String[] rows = {"云南群 刘洋：[图片]", "陈小雨 [tt_emoji:2:]好", "空 "};
        for (int i = 0; i < 3; i++) {
            View row = adapter.getView(i, null, null);
            TextView preview = row.findViewById(R.id.message_channel_listitem_lastmsg);
            // Sender and preview are joined with a space, so the empty channel's row reads as its
            // topic plus a trailing space. Only the group row puts the last sender before its
            // preview and turns the image tag into a text label.
            assertEquals(rows[i], ((TextView) row.findViewById(R.id.message_channel_listitem_sender)).getText() + " " + preview.getText());
            // The emoji tag stays in the preview text but carries one ImageSpan. The image preview
            // is plain text with none.
            assertEquals(i == 1 ? 1 : 0, spans(preview.getText()));
            assertEquals(i == 0, row.findViewById(R.id.message_channel_listitem_unread).getVisibility() == View.VISIBLE);
            ImageView photo = row.findViewById(R.id.message_channel_listitem_photo);
            // The default photo follows the channel type: the cr channel gets the group picture
            // and both pr channels get the user picture.
            assertEquals(i == 0 ? R.mipmap.default_group : R.mipmap.default_user, shadowOf(photo.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void sentDatesReadAsRelativeLabels_ContentKindsAndEmojiAreRecognised() throws Exception {
        long now = System.currentTimeMillis();
        assertEquals("刚刚", parseSentDate(ct, fmt("yyyy-MM-dd HH:mm:ss", now - 30_000)));
        // 150 seconds is two and a half minutes and reads as 2 minutes, so a partial minute is
        // dropped.
        assertEquals("2分钟前", parseSentDate(ct, fmt("yyyy-MM-dd HH:mm:ss", now - 150_000)));
        assertEquals("2019-03-05 08:30", parseSentDate(ct, "2019-03-05 08:30:00"));
        // Text that is not a date comes back unchanged.
        assertEquals("昨天", parseSentDate(ct, "昨天"));
        for (int daysBack = 0; daysBack <= 3; daysBack++) { // 11 minutes more than whole days
            long t = now - daysBack * 86_400_000L - 660_000;
            // Day-of-month difference. The month check before it means a negative cross-month
            // value is never used as an array index.
            int days = Integer.parseInt(fmt("dd", now)) - Integer.parseInt(fmt("dd", t));
            // Example: at 10:00 on the 15th, daysBack 2 gives 09:49 on the 13th, so the month
            // matches, days is 2 and the label is 前天 09:49. On the 1st of any month but January,
            // the same step lands in the previous month and takes the MM-dd HH:mm form.
            String label = !fmt("yyyy", t).equals(fmt("yyyy", now)) ? fmt("yyyy-MM-dd HH:mm", t)
                    : !fmt("MM", t).equals(fmt("MM", now)) || days > 2 ? fmt("MM-dd HH:mm", t)
                    : new String[]{"", "昨天 ", "前天 "}[days] + fmt("HH:mm", t);
            assertEquals(label, parseSentDate(ct, fmt("yyyy-MM-dd HH:mm:ss", t)));
        }

        assertEquals("channel/c1", parseImageMsg("[tt_image:channel/c1:]"));
        // Only content that is the image tag alone gives a path; leading text makes the result
        // empty.
        assertEquals("", parseImageMsg("看[tt_image:channel/c1:]"));
        assertEquals("{}", parseSelfTypeMsg("[tt_selftype:{}:]"));
        assertEquals("", parseSelfTypeMsg("[tt_image:channel/c1:]"));
        // Three tags give only two spans, because the tag with code 99 gets no image.
        assertEquals(2, spans(parseEmojiinMsg(ct, "[tt_emoji:1:]好[tt_emoji:99:][tt_emoji:10:]", 20)));
        List<EmojiEntity> emojis = parseEmojiList(ct.getAssets().open("emoji.xml"));
        assertEquals(10, emojis.size());
        // Each entry's code is its name minus the first four characters, wrapped in the emoji tag
        // form.
        for (EmojiEntity e : emojis) assertEquals(e.getCode(), "[tt_emoji:" + e.getName().substring(4) + ":]");
    }

    private static ChannelEntity channel(String type, String topic, int msgId, int status, String time, String content) {
        ChannelEntity c = new ChannelEntity();
        c.sender.type = type;
        c.sender.topic = topic;
        // Unread comes from status 0, so of the three test channels only the group is unread.
        c.sender.unread = status == 0;
        c.lastMsg.id = msgId;
        c.lastMsg.status = status;
        c.lastMsg.time = time;
        c.lastMsg.content = content;
        // Every channel gets the same last-sender topic, but the rows show it only for the group.
        c.lastMsg.sender.topic = "刘洋";
        return c;
    }

    private static int spans(CharSequence text) {
        // A plain String carries no spans and counts as zero.
        return text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length : 0;
    }

    private static String fmt(String pattern, long time) {
        // Formats in the default time zone, so the expected labels follow the same local day as
        // the current clock.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }
}
