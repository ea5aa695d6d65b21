package com.lannorix.alib.ui.customize;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts: a plain one, and a customized one with an icon beside the text.
 * A duration is Toast.LENGTH_SHORT / LENGTH_LONG, or a JTYPE_ value in milliseconds.
 */
public class JToast {
	public static final int DFT_SHORT = Toast.LENGTH_SHORT;
	public static final int DFT_LONG = Toast.LENGTH_LONG;
	public static final int JTYPE_1000 = 1000;

	public static void show(Context ct, String msg, int duration) {
		display(Toast.makeText(ct, msg, toastLength(duration)), duration);
	}

	public static void customize(Context ct, String msg, int iconResId, int duration) {
		Toast toast = Toast.makeText(ct, msg, toastLength(duration));
		float dp = ct.getResources().getDisplayMetrics().density;
		LinearLayout layout = new LinearLayout(ct);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setBackgroundColor(0xCC333333);
		int pad = (int) (12 * dp);
		layout.setPadding(pad, pad, pad, pad);
		ImageView icon = new ImageView(ct);
		icon.setImageResource(iconResId);
		layout.addView(icon, new LinearLayout.LayoutParams((int) (24 * dp), (int) (24 * dp)));
		TextView text = new TextView(ct);
		text.setText(msg);
		text.setTextColor(0xFFFFFFFF);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		text.setPadding(pad / 2, 0, 0, 0);
		layout.addView(text);
		toast.setView(layout);
		toast.setGravity(Gravity.CENTER, 0, 0);
		display(toast, duration);
	}

	private static int toastLength(int duration) {
		return duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
	}

	private static void display(final Toast toast, int duration) {
		toast.show();
		if (duration > Toast.LENGTH_LONG) {
			new Handler(Looper.getMainLooper()).postDelayed(toast::cancel, duration);
		}
	}
}
