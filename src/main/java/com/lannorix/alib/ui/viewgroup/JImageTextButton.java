package com.lannorix.alib.ui.viewgroup;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A button of an image (android:src) above its text (android:text).
 */
public class JImageTextButton extends LinearLayout {

	public JImageTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setClickable(true);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src, android.R.attr.text});
		ImageView image = new ImageView(context);
		image.setImageDrawable(a.getDrawable(0));
		addView(image);
		TextView text = new TextView(context);
		text.setText(a.getText(1));
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		text.setGravity(Gravity.CENTER);
		addView(text);
		a.recycle();
	}
}
