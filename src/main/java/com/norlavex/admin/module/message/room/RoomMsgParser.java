/*
 * Static helpers for the chat content format and timestamps. Image and self-type messages are
 * recognised by a fixed prefix plus the ':]' suffix, and emoji codes inside text become
 * ImageSpans. An emoji definition XML stream is read into a list, and sent times become short
 * relative labels. No helper keeps state; each call builds its own formatters and patterns.
 */
package com.norlavex.admin.module.message.room;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Xml;

import com.norlavex.admin.R;
import com.norlavex.admin.entity.message.EmojiEntity;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

/**
 * Chat Message Parser
 */

public class RoomMsgParser {
	
	public static String parseSentDate(Context ct, String content) {
		// Input that fails to parse falls through to the empty catch and is returned unchanged.
		String dateBuffer = content;
		try {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		    Date date = df.parse(content);
		    Date nDate = new Date();
            long tDate = date.getTime() / 1000;
            long nDateT = nDate.getTime() / 1000;
            DateFormat df_y = new SimpleDateFormat("yyyy", Locale.CHINA);
            DateFormat df_m = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
            DateFormat df_d = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            DateFormat df_n = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            DateFormat df_s = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
            DateFormat df_t = new SimpleDateFormat("HH:mm", Locale.CHINA);
            DateFormat df_dd = new SimpleDateFormat("dd", Locale.CHINA);
            // Times within 60 seconds get the first label, which includes future times because
            // their difference is negative. Times up to ten minutes get whole minutes plus a
            // suffix: 250 seconds gives 4.
            if (nDateT - tDate <= 60) {
            	dateBuffer = ct.getString(R.string.message_room_time_1);
            } else if (nDateT - tDate <= 10*60) {
            	dateBuffer = ((nDateT - tDate) / 60) + ct.getString(R.string.message_room_time_2);
            } else {
            	// For older times: a different year shows the date with minutes, a different month
            	// shows month-day and time, and today shows the time only.
            	if (!df_y.format(date).equals(df_y.format(nDate))) dateBuffer = df_n.format(date);
            	else if (!df_m.format(date).equals(df_m.format(nDate))) dateBuffer = df_s.format(date);
            	else if (df_d.format(date).equals(df_d.format(nDate))) dateBuffer = df_t.format(date);
            	else {
            		// Within the same month but not today, a day-of-month difference of 1 or 2
            		// picks a label plus the time. For example, a message sent on day 12 and
            		// viewed on day 14 uses the second label; larger gaps show month-day and time.
            		int today = Integer.parseInt(df_dd.format(nDate));
            		int sendday = Integer.parseInt(df_dd.format(date));
            		if (today - sendday == 1)      dateBuffer = ct.getString(R.string.message_room_time_4) + " " + df_t.format(date);
            		else if (today - sendday == 2) dateBuffer = ct.getString(R.string.message_room_time_5) + " " + df_t.format(date);
            		else dateBuffer = df_s.format(date);
            	}
            }
		} catch (Exception e) {
		}
		return dateBuffer;
	}
	
	public static List<EmojiEntity> parseEmojiList(InputStream inputStream) {
	    XmlPullParser parser = Xml.newPullParser();
	    // The list stays null if parsing fails before START_DOCUMENT. Other errors are printed,
	    // and whatever was built so far is returned.
	    List<EmojiEntity> smiles = null;
	    EmojiEntity smile = null;
	    try {
			parser.setInput(inputStream, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
			    switch (eventType) {
	                case XmlPullParser.START_DOCUMENT:
	                    smiles = new ArrayList<EmojiEntity>();
	                    break;
	                case XmlPullParser.START_TAG:
	                    if ("emoji".equals(parser.getName())) {
	                    	// Code and name tags fill the entry opened by the latest emoji start
	                    	// tag, and that entry joins the list at its emoji end tag.
	                    	smile = new EmojiEntity();
	                    } else if ("code".equals(parser.getName())) {
	                    	smile.setCode(parser.nextText());
	                    } else if ("name".equals(parser.getName())) {
	                    	smile.setName(parser.nextText());
	                    }
	                    break;
	                case XmlPullParser.END_TAG:
	                	if ("emoji".equals(parser.getName())) {
	                		smiles.add(smile);
	                		smile = null;
	                	}
	                    break;
		        }
		        eventType = parser.next();
			}
	    } catch (Exception e) {
	    	e.printStackTrace();
		}
	    return smiles;
	}
	
	public static String parseImageMsg(String content) {
		String imgName = "";
		// Example: '[tt_image:a.jpg:]' loses its 10-character prefix and 2-character suffix,
		// giving 'a.jpg'. Content lacking either mark gives an empty string.
		if (content.startsWith("[tt_image:") && content.endsWith(":]")) {
			imgName = content.substring("[tt_image:".length());
			imgName = imgName.substring(0, imgName.length()-2);
		}
		return imgName;
	}
	
	public static SpannableString parseEmojiinMsg(Context ct, String content, int height) {
		SpannableString ss = new SpannableString(content);
		// Matches '[tt_emoji:', then zero or more digits, then ':]'.
		String emojiReg = "\\[tt_emoji:\\d*:]";
		Pattern pattern = Pattern.compile(emojiReg);
		return decodeEmoji(ct, ss, pattern, 0, height);
	}
	
	/**
	 * Spans the first match at or after start, then recurses from the end of that match. Each call
	 * therefore handles one emoji, and the recursion depth grows with the number of emoji.
	 */
	public static SpannableString decodeEmoji(Context ct, SpannableString ss, Pattern pattern, int start, int height) {
		Matcher matcher = pattern.matcher(ss);
		while (matcher.find()) {
		    // find emoji matched patterns
			String key = matcher.group();
		    // Matches that begin before start were handled by an earlier call.
		    if (matcher.start() < start) continue;
		    // A code such as '[tt_emoji:12:]' maps to the mipmap named 'emo_12'. A code with no
		    // such resource is skipped and stays as text.
		    String value = "emo_" + key.replace("[tt_emoji:", "").replace(":]", "");
		    int resId = ct.getResources().getIdentifier(value, "mipmap", ct.getPackageName());
		    if (resId == 0) continue;
		    Drawable d = ct.getResources().getDrawable(resId);
		    // A non-positive height falls back to a 50 by 50 square.
		    d.setBounds(0, 0, height > 0 ? height : 50, height > 0 ? height : 50);
		    ImageSpan imageSpan  = new ImageSpan(d);
		    int end = matcher.start() + key.length(); 
		    ss.setSpan(imageSpan, matcher.start(), end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		    // The span is set on the same SpannableString, so the recursive call returns it
		    // carrying all later spans as well.
		    if (end < ss.length()) ss = decodeEmoji(ct, ss, pattern, end, height);
		    break;
		}
		return ss;
	}
	
	public static String parseSelfTypeMsg(String content) {
		String selfBuffer = "";
		// Same slicing as parseImageMsg, but with the 13-character self-type prefix.
		if (content.startsWith("[tt_selftype:") && content.endsWith(":]")) {
			selfBuffer = content.substring("[tt_selftype:".length());
			selfBuffer = selfBuffer.substring(0, selfBuffer.length()-2);
		}
		return selfBuffer;
	}
	
}
