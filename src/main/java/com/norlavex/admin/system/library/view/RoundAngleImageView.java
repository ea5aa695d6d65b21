/*
 * Draws the drawable as a rounded rectangle filling the content area. It asks
 * CircleImageView.getBitmap for a bitmap sized to that area, builds a shader whose matrix
 * centre-crops it, and paints a round rect with that shader. ImageView's own onDraw is never
 * called, so the scale type and image matrix have no effect on what is shown.
 */
package com.norlavex.admin.system.library.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image centre-cropped into a rectangle with rounded corners.
 */
public class RoundAngleImageView extends ImageView {

    /**
     * Corner radius in dp.
     */
    private static final float CORNER_RADIUS = 6f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private final RectF rect = new RectF();

    public RoundAngleImageView(Context context) {
        super(context);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        Bitmap bitmap = CircleImageView.getBitmap(getDrawable(), width, height);
        // When no bitmap comes back, nothing at all is drawn.
        if (bitmap == null)
            return;

        rect.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getPaddingTop() + height);

        // centre-crop the bitmap into the content area
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // The larger of the two ratios makes the bitmap cover the whole area. For a 200x100 area
        // and a 400x400 bitmap, the scale is max(0.5, 0.25) = 0.5, giving 200x200. The translation
        // then moves it up by 50, so its middle half shows.
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(rect.centerX() - bitmap.getWidth() * scale / 2f,
                rect.centerY() - bitmap.getHeight() * scale / 2f);
        // CLAMP would stretch the edge pixels, but the covering scale keeps them out of the rect.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        paint.setShader(shader);

        // The radius is in pixels, for example 12 at density 2.
        float radius = CORNER_RADIUS * getResources().getDisplayMetrics().density;
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
