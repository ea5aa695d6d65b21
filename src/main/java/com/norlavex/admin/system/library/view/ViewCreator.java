/*
 * Factory for label TextViews. createTextView gives each one LinearLayout wrap-content params with
 * weight 1. It then applies, by type constant, a shared padding, a text style and a background
 * drawable.
 */
package com.norlavex.admin.system.library.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlavex.admin.R;

public class ViewCreator {

    /**
     * Type keys for createTextView; their values only need to be distinct switch cases.
     */
    public static final int LABEL_TV = 1001;
    public static final int CITY_TV = 1002;
    public static final int LABEL_BLUE_TV = 1003;
    public static final int LABEL_BORDER = 1004;
    public static final int LABEL_INDEX = 1005;

    /**
     * 创建TextView
     * 添加TextView，根据不同类型创建不同样式
     *
     * @param ct Context
     * @param type int 类型
     * */
    public static TextView createTextView(Context ct, int type) {
        TextView tv = new TextView(ct);
        // 创建LayoutParams
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        // Weight 1 lets several labels in one LinearLayout split the leftover space along its
        // orientation.
        tv.setLayoutParams(params);

        // Both paddings are read once and reused by every case, horizontal for left/right and
        // vertical for top/bottom.
        int paddingV = ct.getResources().getDimensionPixelOffset(R.dimen.label_padding_vertical);
        int paddingH = ct.getResources().getDimensionPixelOffset(R.dimen.label_padding_horizontal);
        // 分类设置
        switch (type) {
            case LABEL_TV:
                // 设置空白区域
                tv.setPadding(paddingH, paddingV, paddingH, paddingV);
                // 设置字体样式
                tv.setTextAppearance(ct, R.style.labelText);
                // 设置背景样式
                tv.setBackgroundResource(R.drawable.text_label_orange);
                break;
            case CITY_TV:
                tv.setPadding(paddingH, paddingV, paddingH, paddingV);
                tv.setTextAppearance(ct, R.style.labelCityText);
                tv.setBackgroundResource(R.drawable.text_label_city);
                break;
            case LABEL_BLUE_TV:
                tv.setPadding(paddingH, paddingV, paddingH, paddingV);
                tv.setTextAppearance(ct, R.style.labelText);
                tv.setBackgroundResource(R.drawable.text_label_blue);
                break;
            case LABEL_BORDER:
                tv.setPadding(paddingH, paddingV, paddingH, paddingV);
                tv.setTextAppearance(ct, R.style.grayBorderLabelText);
                tv.setBackgroundResource(R.drawable.text_label_border);
                break;
            // Uses the same background as CITY_TV with a different text style; LABEL_TV and
            // LABEL_BLUE_TV likewise share a style and differ only in background.
            case LABEL_INDEX:
                tv.setPadding(paddingH, paddingV, paddingH, paddingV);
                tv.setTextAppearance(ct, R.style.indexLabelText);
                tv.setBackgroundResource(R.drawable.text_label_city);
                break;
        }

        return tv;
    }

}
