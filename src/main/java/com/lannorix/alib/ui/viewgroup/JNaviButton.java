package com.lannorix.alib.ui.viewgroup;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A navigation row: its label (android:text) on the left and an arrow on the right.
 */
public class JNaviButton extends LinearLayout {
	private TextView label;

	public JNaviButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setClickable(true);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
		CharSequence text = a.getText(0);
		a.recycle();
		label = new TextView(context);
		label.setText(text);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		label.setTextColor(0xFF333333);
		addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		TextView arrow = new TextView(context);
		arrow.setText("›");
		arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		arrow.setTextColor(0xFF999999);
		addView(arrow);
	}

	public void setText(String text) {
		label.setText(text);
	}

	public void setTextColor(int color) {
		label.setTextColor(color);
	}
}
