/*
 * TextView that applies a font loaded from an asset through TextTypeFace when inflated with
 * attributes; the one-argument constructor keeps the default typeface.
 */
package com.norlavex.admin.system.library.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 *  自定义TextView
 * */

public class CustomTextViewType1 extends TextView {

    private static final String asset = "fangzhengkatong.ttf";


    public CustomTextViewType1(Context context) {
        super(context);
    }

    public CustomTextViewType1(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setCustomFont(context, asset);
    }

    public CustomTextViewType1(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setCustomFont(context, asset);
    }

    /**
     * Always returns true, whatever TextTypeFace.get yields; the asset parameter hides the field
     * of the same name.
     */
    public boolean setCustomFont(Context ctx, String asset) {
        Typeface tf = TextTypeFace.get(ctx, asset);
        setTypeface(tf);

        return true;
    }

}
