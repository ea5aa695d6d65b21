/*
 * Lays out children over a background image, placing each tagged child's top-left corner at a
 * fixed fraction of the container's width and height. onMeasure measures all children and takes
 * the width from the incoming spec. The height comes from the spec if it is exact, otherwise from
 * child 0. onLayout then walks every child and reads its tag; only tags listed in regions are
 * placed, each keeping its measured size. The fractions are static, so every instance shares them.
 */
package com.norlavex.admin.system.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

public class ChinaMapContainer extends ViewGroup {

    /**
     * Each pair gives the left and top offset for the matching tag, as a fraction of the
     * container's width and height.
     */
    private static float xbWidth = 0.16F;
    private static float xbHeight = 0.28F;
    private static float dbWidth = 0.83F;
    private static float dbHeight = 0.18F;
    private static float hbWidth = 0.6F;
    private static float hbHeight = 0.24F;
    private static float xnWidth = 0.24F;
    private static float xnHeight = 0.65F;
    private static float hdWidth = 0.8F;
    private static float hdHeight = 0.58F;
    private static float hnWidth = 0.5F;
    private static float hnHeight = 0.6F;
    private static float hzWidth = 0.68F;
    private static float hzHeight = 0.66F;

    /**
     * Tags of the children that get laid out; "bg" matches none of the offset branches, so it sits
     * at 0,0.
     */
    private String[] regions = {"bg", "xb", "db", "hb", "xn", "hd", "hn", "hz", };

    public ChinaMapContainer(Context context) {
        super(context);
    }

    public ChinaMapContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChinaMapContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);

        // Children are measured first so that child 0's measured height is available below; if the
        // height is not EXACTLY and there are no children, the null from getChildAt(0) throws.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        // 获取背景图
        View childView = getChildAt(0);
        // 设置容器大小
        setMeasuredDimension(
                sizeWidth,
                heightMode != MeasureSpec.EXACTLY ?
                        childView.getMeasuredHeight() :
                        size
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cCount = getChildCount();
        for (int i = 0; i < cCount; i++) {
            View childView = getChildAt(i);
            // Every child needs a tag, since a null tag makes toString throw; children whose tag
            // is not in regions are never laid out here.
            String cTag = childView.getTag().toString();
            if (Arrays.asList(regions).contains(cTag)) {
                int cWidth = childView.getMeasuredWidth();
                int cHeight = childView.getMeasuredHeight();
                int cl = 0, ct = 0, cr, cb;

                if (cTag.equals("xb")) {
                    // Example: in a 1000x800 container, a 120x90 "xb" child gets left
                    // round(1000*0.16)=160 and top round(800*0.28)=224, and is laid out to
                    // 280,314.
                    cl = Math.round(getWidth() * xbWidth);
                    ct = Math.round(getHeight() * xbHeight);
                } else if (cTag.equals("db")) {
                    cl = Math.round(getWidth() * dbWidth);
                    ct = Math.round(getHeight() * dbHeight);
                } else if (cTag.equals("hb")) {
                    cl = Math.round(getWidth() * hbWidth);
                    ct = Math.round(getHeight() * hbHeight);
                } else if (cTag.equals("xn")) {
                    cl = Math.round(getWidth() * xnWidth);
                    ct = Math.round(getHeight() * xnHeight);
                } else if (cTag.equals("hd")) {
                    cl = Math.round(getWidth() * hdWidth);
                    ct = Math.round(getHeight() * hdHeight);
                } else if (cTag.equals("hn")) {
                    cl = Math.round(getWidth() * hnWidth);
                    ct = Math.round(getHeight() * hnHeight);
                } else if (cTag.equals("hz")) {
                    cl = Math.round(getWidth() * hzWidth);
                    ct = Math.round(getHeight() * hzHeight);
                }

                // Right and bottom add the measured size unchanged, so a child can extend past the
                // container edge; the l, t, r, b arguments and any margins play no part.
                cr = cl + cWidth;
                cb = ct +  cHeight;
                childView.layout(cl, ct, cr, cb);
            }
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

}
