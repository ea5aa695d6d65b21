/*
 * Positions overlay children on a background image. onMeasure takes the width from the spec, and
 * takes the height from child 0 unless an exact height is given. onLayout places each child whose
 * tag is in regions at fixed fractions of the container size, keeping its measured size. The
 * offset fractions are static and shared by every instance.
 */
package com.norlavex.admin.system.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

public class WorldMapContainer extends ViewGroup {

    /**
     * Left and top fractions per tag; for example, in a 1080x600 container "oc" lands at
     * round(1080*0.75)=810, round(600*0.75)=450.
     */
    private static float asiaWidth = 0.65F;
    private static float asiaHeight = 0.18F;
    private static float ocWidth = 0.75F;
    private static float ocHeight = 0.75F;
    private static float naWidth = 0.08F;
    private static float naHeight = 0.15F;
    private static float saWidth = 0.28F;
    private static float saHeight = 0.65F;
    private static float euroWidth = 0.38F;
    private static float euroHeight = 0.2F;

    /**
     * "bg" is listed so it gets laid out, but with no offset branch it is placed at 0,0.
     */
    private String[] regions = {"bg", "asia", "oc", "na", "sa", "euro" };

    public WorldMapContainer(Context context) {
        super(context);
    }

    public WorldMapContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WorldMapContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);

        // Measuring first gives child 0 a measured height; if the height is not EXACTLY and there
        // are no children, the null from getChildAt(0) throws.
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
            // Every child must carry a tag, since a null tag makes toString throw.
            String cTag = childView.getTag().toString();
            // Children whose tag is not listed are never given a layout here.
            if (Arrays.asList(regions).contains(cTag)) {
                int cWidth = childView.getMeasuredWidth();
                int cHeight = childView.getMeasuredHeight();
                int cl = 0, ct = 0, cr, cb;

                if (cTag.equals("asia")) {
                    cl = Math.round(getWidth() * asiaWidth);
                    ct = Math.round(getHeight() * asiaHeight);
                } else if (cTag.equals("oc")) {
                    cl = Math.round(getWidth() * ocWidth);
                    ct = Math.round(getHeight() * ocHeight);
                } else if (cTag.equals("na")) {
                    cl = Math.round(getWidth() * naWidth);
                    ct = Math.round(getHeight() * naHeight);
                } else if (cTag.equals("sa")) {
                    cl = Math.round(getWidth() * saWidth);
                    ct = Math.round(getHeight() * saHeight);
                } else if (cTag.equals("euro")) {
                    cl = Math.round(getWidth() * euroWidth);
                    ct = Math.round(getHeight() * euroHeight);
                }

                // Bounds use the measured size as is, so a child may extend past the container;
                // the l, t, r, b arguments and any margins play no part.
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
        // Children added without params get MATCH_PARENT both ways, so measureChildren sizes them
        // to fill the container.
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }


}
