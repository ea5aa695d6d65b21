/*
 * Arranges the visible children in rows that wrap at the available width. onMeasure walks the
 * children, starts a new row when the next child plus spacing would pass the content width, and
 * adds the row heights to size the view. onLayout repeats the same walk with the final size to
 * place each child. Both passes measure children with their margins and use the pixel spacing set
 * in the constructor, so their wrap tests must stay in step or children land outside the measured
 * box. The layout-params overrides give every child the MarginLayoutParams that both passes cast
 * to.
 */
package com.norlavex.admin.system.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out its child labels left to right, starting a new line when the next one does not fit.
 */
public class LabelContainerView extends ViewGroup {

    /**
     * Space between labels, in dp.
     */
    private static final float SPACING = 6f;

    /**
     * Spacing in whole pixels, truncated from dp: for example, 6dp at density 2.75 is 16.5, stored
     * as 16.
     */
    private int spacing;

    public LabelContainerView(Context context) {
        super(context);
        // Each constructor does the same dp-to-pixel conversion, because the view can be built
        // through any of them.
        spacing = (int) (SPACING * context.getResources().getDisplayMetrics().density);
    }

    public LabelContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = (int) (SPACING * context.getResources().getDisplayMetrics().density);
    }

    public LabelContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        spacing = (int) (SPACING * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an UNSPECIFIED width there is no limit, so every label stays on one row. Otherwise
        // the limit is the content width inside the padding.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ?
                Integer.MAX_VALUE :
                MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        // lineWidth and lineHeight belong to the row being filled. usedHeight holds the finished
        // rows plus the spacing after each one. widest is the widest finished row.
        int lineWidth = 0, lineHeight = 0, usedHeight = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE children take no space. onLayout skips them too, so both passes see the same
            // sequence of children.
            if (child.getVisibility() == GONE)
                continue;
            // No width is reported as used, so each child is measured against the whole parent
            // spec, less padding and its own margins, not against what is left on the row.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int cw = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int ch = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            // wrap to a new line when this label does not fit behind the previous one
            if (lineWidth > 0 && lineWidth + spacing + cw > maxWidth) {
                // The row is closed only when it already holds a label, so a label wider than
                // maxWidth still gets a row of its own. With maxWidth 100, spacing 6 and widths
                // 40, 40 and 30, the row reaches 86, then 86+6+30=122 is more than 100, so 30
                // starts row two.
                widest = Math.max(widest, lineWidth);
                usedHeight += lineHeight + spacing;
                lineWidth = 0;
                lineHeight = 0;
            }
            // Spacing goes only between labels on the same row, never before the first one.
            lineWidth += (lineWidth > 0 ? spacing : 0) + cw;
            lineHeight = Math.max(lineHeight, ch);
        }
        // The last row is never closed inside the loop, so it is added here. With no visible
        // children both values stay 0 and only the padding is measured.
        widest = Math.max(widest, lineWidth);
        usedHeight += lineHeight;

        // resolveSize keeps an EXACTLY spec's size, and caps the wanted size at an AT_MOST spec's
        // size.
        setMeasuredDimension(
                resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(usedHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The right limit is in the view's own coordinates, so the parent-relative r is shifted by
        // l.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int cw = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int ch = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            // This is the measure pass's wrap test in absolute coordinates: x already includes the
            // padding, the previous labels and one trailing spacing. The x test keeps the first
            // label of a row from wrapping.
            if (x > getPaddingLeft() && x + cw > maxRight) {
                x = getPaddingLeft();
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            // The child's box starts inside its left and top margins and has exactly its measured
            // size.
            child.layout(x + lp.leftMargin, y + lp.topMargin,
                    x + lp.leftMargin + child.getMeasuredWidth(), y + lp.topMargin + child.getMeasuredHeight());
            // x moves past this label and one spacing. That spacing only matters if another label
            // follows on the same row.
            x += cw + spacing;
            lineHeight = Math.max(lineHeight, ch);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Both passes cast every child's params to MarginLayoutParams, which this check and the
        // generators below guarantee.
        return p instanceof MarginLayoutParams;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params get zero margins and wrap their content.
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }
}
