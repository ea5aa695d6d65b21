package com.norlavex.admin.system.library.actionbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Small popup of action items shown next to an anchor view. A tap on an item reports the item to
 * the listener and closes the popup; a tap outside closes it too.
 */
public class QuickAction {

    private static final int HORIZONTAL = 0;
    private static final int VERTICAL = 1;

    private Context ct;
    private float density;
    private LinearLayout container;
    private PopupWindow popup;
    private List<ActionItem> actionItems = new ArrayList<>();
    private OnActionItemClickListener listener;

    /**
     * @param context     Context
     * @param orientation HORIZONTAL (0) lays the items in a row, VERTICAL (1) in a column
     */
    public QuickAction(Context context, int orientation) {
        this.ct = context;
        this.density = context.getResources().getDisplayMetrics().density;

        GradientDrawable background = new GradientDrawable();
        background.setColor(0xE6333333);
        background.setCornerRadius(4 * density);

        container = new LinearLayout(context);
        container.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        container.setBackgroundDrawable(background);

        popup = new PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background is needed for a touch outside to dismiss the popup on older releases.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
    }

    public void addActionItem(final ActionItem item) {
        final int pos = actionItems.size();
        actionItems.add(item);

        TextView tv = new TextView(ct);
        tv.setText(item.getTitle());
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setGravity(Gravity.CENTER);
        int padH = (int) (14 * density);
        int padV = (int) (10 * density);
        tv.setPadding(padH, padV, padH, padV);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(QuickAction.this, pos, item.getActionId());
                popup.dismiss();
            }
        });
        container.addView(tv);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the popup centred over the anchor, above it when there is room, otherwise below it.
     */
    public void show(View anchor) {
        container.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = container.getMeasuredWidth();
        int height = container.getMeasuredHeight();
        int screenWidth = ct.getResources().getDisplayMetrics().widthPixels;

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        int x = location[0] + (anchor.getWidth() - width) / 2;
        x = Math.max(0, Math.min(x, screenWidth - width));
        int y = location[1] - height;
        if (y < 0)
            y = location[1] + anchor.getHeight();

        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    /**
     * Receives the tapped item: its position in the popup and its action id.
     */
    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }
}
