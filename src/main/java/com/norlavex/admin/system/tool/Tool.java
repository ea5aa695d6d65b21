/*
 * Static Android helpers with no shared state: scaling a bitmap to fit a maximum side, copying
 * text to the clipboard, hiding the soft keyboard, splitting an int into hex halves, building a
 * color from JSON fields, and turning a timestamp into short relative display text.
 */
package com.norlavex.admin.system.tool;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.admin.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Tool {
	
	/**
	 * Scales so the longer side becomes maxSize and keeps the aspect ratio; for example 400x200
	 * with maxSize 100 gives ratio 2, so 100x50. Square images take the else branch. Images
	 * smaller than maxSize are enlarged.
	 */
	public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
	    int width = image.getWidth();
	    int height = image.getHeight();

	    float bitmapRatio = (float)width / (float) height;
	    if (bitmapRatio > 1) {
	        width = maxSize;
	        height = (int) (width / bitmapRatio);
	    } else {
	        height = maxSize;
	        width = (int) (height * bitmapRatio);
	    }
	    return Bitmap.createScaledBitmap(image, width, height, true);
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void setClipboard(Context context, String text) {
		// Before Honeycomb only the older text clipboard exists. From then on, the text is wrapped
		// in a plain-text ClipData.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    		clipboard.setText(text);
    		}
		else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Copied Text", text);
			clipboard.setPrimaryClip(clip);
    		}
	}
	
	public static void closeSoftKeyboard(Context context, View view) {
		// A null view means there is no window token, so nothing is hidden.
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
	}
	
	/** Upper four hex digits of the zero-padded 8-digit representation. */
	public static String getIntegerHexLeft(int id) {
		// toHexString gives lowercase digits without leading zeros, so padding to 8 is needed for
		// the fixed substring; 0x1234 becomes "00001234" and yields "0000". Negative ints already
		// give 8 digits.
		String	hex = Integer.toHexString(id);
		while (hex.length() < 8)
			hex = "0" + hex;
		return hex.substring(0, 4); 
	}
	
	/** Lower four hex digits of the zero-padded 8-digit representation. */
	public static String getIntegerHexRight(int id) {
		String	hex = Integer.toHexString(id);
		while (hex.length() < 8)
			hex = "0" + hex;
		// With the same padding, 0x1234 yields "1234".
		return hex.substring(hex.length() - 4, hex.length()); 
	}
	
	public static int decodeColor(JSimpleJSONObject obj) {
		// Opaque white is returned whenever reading the fields throws.
		int		color = 0xffffffff;
		try {
			int red = obj.getInteger("red", -1);
			int green = obj.getInteger("green", -1);
			int blue = obj.getInteger("blue", -1);
			// Alpha is read as a 0 to 1 fraction and scaled to 0 to 255, so 0.5 becomes 127 after
			// the cast; a missing alpha defaults to 0, which is fully transparent.
			float alpha = obj.getFloat("alpha", 0);
			alpha = 255 * alpha;
			color = Color.argb((int)alpha, red, green, blue);
			}catch (Exception e) {e.printStackTrace();}
		return color;
	}
	
	/** Formats a "yyyy-MM-dd HH:mm:ss" timestamp relative to now; returns the input unchanged if it cannot be parsed. */
	public static String parseUpdateDate(Context context, String dt) {
		String	date_string = dt;
		try {
			DateFormat	date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			Date date_d = date_format.parse(date_string);
			Date date_curr = new Date();
			
			// Both times are cut to whole seconds so the elapsed-time thresholds below compare in
			// seconds.
			long long_d = date_d.getTime() / 1000;
			long long_curr = date_curr.getTime() / 1000;
			
			DateFormat yyyy = new SimpleDateFormat("yyyy", Locale.CHINA);
			DateFormat yyyy_mm = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
			DateFormat yyyy_mm_dd = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
			DateFormat full_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			DateFormat month_day = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA);
			DateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
			DateFormat day = new SimpleDateFormat("dd", Locale.CHINA);
			
			// Covers at most 60 seconds ago, and also any time in the future, since a negative
			// difference passes this test.
			if ((long_curr - long_d) <= 60) {
				date_string = context.getString(R.string.message_room_time_1);
				}
			else if ((long_curr - long_d) > 60 && (long_curr - long_d) <= 600) {
				// Between 61 and 600 seconds the text is whole minutes, for example 125 seconds
				// gives "2" followed by the suffix string.
				date_string = "" + ((long_curr - long_d) / 60) + context.getString(R.string.message_room_time_2);
				}
			else if (!yyyy.format(date_d).equals(yyyy.format(date_curr))) {
				date_string = full_date.format(date_d);
				}
			else if (!yyyy_mm.format(date_d).equals(yyyy_mm.format(date_curr))) {
				date_string = month_day.format(date_d);
				}
			else if (!yyyy_mm_dd.format(date_d).equals(yyyy_mm_dd.format(date_curr))) {
				// Same month but a different day: a day-of-month gap of 1 or 2 picks one of two
				// prefixes plus the time, and larger gaps fall back to month, day and time.
				int input_day = Integer.parseInt(day.format(date_d));
				int curr_day = Integer.parseInt(day.format(date_curr));
				
				if ((curr_day - input_day) == 1) {
					date_string = context.getString(R.string.message_room_time_4) + " " + time.format(date_d);
					}
				else if ((curr_day - input_day) == 2) {
					date_string = context.getString(R.string.message_room_time_5) + " " + time.format(date_d);
					}
				else
					date_string = month_day.format(date_d);
				}
			else
				date_string = time.format(date_d);
			}catch (Exception e) {}
		
		return date_string;
	}
}
