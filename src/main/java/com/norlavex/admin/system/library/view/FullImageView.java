package com.norlavex.admin.system.library.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that shows the whole image fitted and centred. Pinching zooms in (up to MAX_ZOOM
 * times), dragging moves a zoomed image, and a double tap toggles between fitted and 2x.
 */
public class FullImageView extends ImageView {

    /**
     * Upper bound on zoomMatrix's scale; 1 is the fitted image, so 4 allows four times the fitted
     * size.
     */
    private static final float MAX_ZOOM = 4f;

    private Matrix baseMatrix;  // fits the whole image into the view
    private Matrix zoomMatrix;  // the user's zoom and pan on top of baseMatrix
    /**
     * Always rebuilt as baseMatrix followed by zoomMatrix before use, so it holds no state of its
     * own.
     */
    private Matrix drawMatrix;
    private RectF imageRect;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public FullImageView(Context context) {
        super(context);
        init(context);
    }

    public FullImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FullImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        baseMatrix = new Matrix();
        zoomMatrix = new Matrix();
        drawMatrix = new Matrix();
        imageRect = new RectF();
        // Without MATRIX, ImageView ignores setImageMatrix and places the image itself.
        setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps so the total stays within 1..MAX_ZOOM: at zoom 3 a pinch factor of 2
                // becomes 4/3, giving 4; at zoom 1 a factor of 0.5 becomes 1.
                float zoom = getZoom();
                // keep the zoom between the fitted image and MAX_ZOOM times it
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scroll distances are old minus new position, so they are negated to follow the
                // finger; applyMatrix then pulls the edges back inside the view.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above fitted returns to fitted; at fitted, doubles around the tapped
                // point.
                if (getZoom() > 1f)
                    zoomMatrix.reset();
                else
                    zoomMatrix.postScale(2f, 2f, e.getX(), e.getY());
                applyMatrix();
                return true;
            }
        });

        // Picks up an image the super constructor set, whose fitImage call returned early because
        // the matrices did not exist yet.
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Every new image is refitted and loses the previous zoom.
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new view size refits the image and drops any zoom.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an image there is nothing to zoom, so the default handling applies.
        if (getDrawable() == null)
            return super.onTouchEvent(event);
        // The scale detector sees every event; scroll and double tap get events only outside a
        // pinch, so two fingers do not also pan.
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress())
            gestureDetector.onTouchEvent(event);
        // Claims the whole gesture so the following move and up events keep arriving.
        return true;
    }

    /**
     * Lets a surrounding pager scroll only when the zoomed image has reached that edge.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        // drawMatrix is null until init runs.
        if (getDrawable() == null || drawMatrix == null)
            return false;
        mapImageRect();
        // Half a pixel of slack absorbs float rounding, so an image resting on the edge lets the
        // pager scroll.
        return direction > 0 ? imageRect.right > getWidth() + 0.5f : imageRect.left < -0.5f;
    }

    /**
     * Fits the whole image into the view and drops any zoom. The super constructor sets the image
     * before init, so this waits until the matrices exist.
     */
    private void fitImage() {
        if (baseMatrix == null)
            return;
        Drawable drawable = getDrawable();
        zoomMatrix.reset();
        // A zero-sized view, or a drawable without an intrinsic size, falls back to the identity
        // matrix.
        if (drawable == null || getWidth() <= 0 || getHeight() <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            baseMatrix.reset();
        } else {
            baseMatrix.setRectToRect(
                    new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()),
                    Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /**
     * Keeps the image centred when it is smaller than the view and its edges on the view's edges
     * when it is larger, then shows it.
     */
    private void applyMatrix() {
        if (getDrawable() != null) {
            mapImageRect();
            float dx = 0, dy = 0;
            if (imageRect.width() <= getWidth())
                dx = (getWidth() - imageRect.width()) / 2f - imageRect.left;
            else if (imageRect.left > 0)
                dx = -imageRect.left;
            else if (imageRect.right < getWidth())
                dx = getWidth() - imageRect.right;
            if (imageRect.height() <= getHeight())
                dy = (getHeight() - imageRect.height()) / 2f - imageRect.top;
            else if (imageRect.top > 0)
                dy = -imageRect.top;
            else if (imageRect.bottom < getHeight())
                dy = getHeight() - imageRect.bottom;
            // Applied to zoomMatrix after its scale, so it moves in view pixels: view 1000 wide,
            // image 600 wide at left 100 gives dx 100, placing it at 200..800.
            zoomMatrix.postTranslate(dx, dy);
        }
        // Rebuilt after the correction, since mapImageRect's copy predates it.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        setImageMatrix(drawMatrix);
    }

    /**
     * Needs a drawable; callers check for one first.
     */
    private void mapImageRect() {
        Drawable drawable = getDrawable();
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        imageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.mapRect(imageRect);
    }

    /**
     * Reads only the x scale, which is the zoom as long as zoomMatrix holds uniform scaling and
     * translation.
     */
    private float getZoom() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }
}
