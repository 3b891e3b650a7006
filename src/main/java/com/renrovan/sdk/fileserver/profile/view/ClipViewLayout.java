/*
 * onSizeChanged sets the geometry: a square frame with side min(w, h) − 2·padding, and an even-odd
 * mask path that darkens everything outside it. The image's placement lives in one Matrix.
 * resetMatrix builds it from minScale, the smallest scale that covers the frame; touch events
 * change it; keepFrameCovered clamps it after every move; and clip() inverts it to map the frame
 * back to bitmap pixels. setImageSrc and onSizeChanged may come in either order, and whichever
 * comes second calls resetMatrix, because it needs both a bitmap and a non-empty frame.
 */
package com.renrovan.sdk.fileserver.profile.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renrovan.sdk.android.R;
import com.renrovan.sdk.debug.Debug;

import java.io.InputStream;

/**
 * Shows an image under a clip frame (a circle or a square, clipType) centred in the view and
 * mHorizontalPadding in from its sides. The image always covers the frame; a drag moves it and a
 * pinch scales it. clip() returns the part of the image inside the frame.
 */
public class ClipViewLayout extends FrameLayout {
    private static final String TAG = "TGS...ClipViewLayout";

    //clipType values of attrs_profile.xml
    private static final int CLIP_TYPE_CIRCLE = 1;
    //the image can be zoomed up to this many times the scale that just covers the frame
    private static final float MAX_SCALE_TIMES = 4f;

    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ZOOM = 2;

    private final ImageView imageView;
    /**
     * 1, the default, draws a circle; any other value draws a square.
     */
    private final int clipType;
    /**
     * The gap in pixels between the view's shorter side and the frame, on each side.
     */
    private final float horizontalPadding;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    private final RectF frame = new RectF();
    private final Matrix matrix = new Matrix();

    private Bitmap bitmap;
    /**
     * Set by resetMatrix; zoom is held between minScale and four times minScale.
     */
    private float minScale;
    /**
     * Chooses what ACTION_MOVE does: drag, pinch zoom, or nothing after the last finger lifts.
     */
    private int mode = MODE_NONE;
    /**
     * The dragging finger's previous point; with lastDistance, the previous finger spread, each
     * move becomes a change from the last event.
     */
    private final PointF last = new PointF();
    private float lastDistance;

    public ClipViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Album_ClipViewLayout);
        clipType = a.getInt(R.styleable.Album_ClipViewLayout_clipType, CLIP_TYPE_CIRCLE);
        // The border width defaults to one density unit, i.e. 1 dp in pixels.
        float borderWidth = a.getDimension(R.styleable.Album_ClipViewLayout_clipBorderWidth,
                getResources().getDisplayMetrics().density);
        horizontalPadding = a.getDimension(R.styleable.Album_ClipViewLayout_mHorizontalPadding, 0);
        a.recycle();

        // Black with alpha 0xAA of 0xFF, about two-thirds opaque, over the area outside the frame.
        maskPaint.setColor(0xAA000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);

        imageView = new ImageView(context);
        // MATRIX scale type makes the ImageView draw through setImageMatrix, so the matrix alone
        // controls placement.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the image at uri scaled to cover the frame. An image that can't be read leaves the
     * view empty, and clip() then returns null.
     */
    public void setImageSrc(Uri uri) {
        bitmap = decodeBitmap(uri);
        imageView.setImageBitmap(bitmap);
        // Before layout the frame is empty, so onSizeChanged does the reset later instead.
        if (bitmap != null && !frame.isEmpty()) {
            resetMatrix();
        }
    }

    private Bitmap decodeBitmap(Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            // Sample a large photo down to about the screen's size.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int maxSide = Math.max(dm.widthPixels, dm.heightPixels);
            int sample = 1;
            // e.g. a 4000-px photo on a screen whose long side is 1920: 4000/2 ≥ 1920 gives 2,
            // then 4000/4 = 1000 stops the loop, so the photo decodes at 2000 px. If the bounds
            // could not be read, the sizes are -1 and the sample stays 1.
            while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSide) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            // The stream is opened again because the first pass has consumed it.
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            Debug.D(TAG, "Cannot read image " + uri + ",ex=" + e);
            return null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // e.g. a 1080×1920 view with padding 40 gives a side of 1000 and a frame from (40, 460) to
        // (1040, 1460).
        float side = Math.min(w, h) - 2 * horizontalPadding;
        // A view too small for the padding leaves the frame empty, which turns off the mask
        // drawing, touch handling and clip().
        if (side <= 0) {
            frame.setEmpty();
            return;
        }
        frame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        maskPath.reset();
        // With EVEN_ODD the inner circle or square cancels the full-view rectangle, so the fill
        // covers only the area outside the frame.
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, w, h, Path.Direction.CW);
        if (clipType == CLIP_TYPE_CIRCLE) {
            maskPath.addCircle(frame.centerX(), frame.centerY(), side / 2, Path.Direction.CW);
        } else {
            maskPath.addRect(frame, Path.Direction.CW);
        }
        // A size change fits an existing image again and drops any drag or zoom.
        if (bitmap != null) {
            resetMatrix();
        }
    }

    //scale the image to just cover the frame, centred on it
    private void resetMatrix() {
        // e.g. a 2000×1500 bitmap and a 1000-px frame: max(0.5, 0.667) = 0.667, so the image
        // becomes 1333×1000 and covers the frame with about 167 px to spare on each side.
        minScale = Math.max(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
        matrix.setScale(minScale, minScale);
        // Translating after scaling puts the centre of the scaled image on the frame's centre.
        matrix.postTranslate(frame.centerX() - bitmap.getWidth() * minScale / 2,
                frame.centerY() - bitmap.getHeight() * minScale / 2);
        imageView.setImageMatrix(matrix);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The mask and border are drawn after the children, so they lie over the image.
        super.dispatchDraw(canvas);
        if (frame.isEmpty()) {
            return;
        }
        canvas.drawPath(maskPath, maskPaint);
        if (clipType == CLIP_TYPE_CIRCLE) {
            canvas.drawCircle(frame.centerX(), frame.centerY(), frame.width() / 2, borderPaint);
        } else {
            canvas.drawRect(frame, borderPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an image or a frame the view declines the gesture, so the events go elsewhere.
        if (bitmap == null || frame.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                mode = MODE_DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger switches to zoom, measured between pointers 0 and 1.
                lastDistance = distance(event);
                mode = MODE_ZOOM;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen goes on dragging from where it is.
                int rest = event.getActionIndex() == 0 ? 1 : 0;
                // e.g. when pointer 0 lifts the drag continues from pointer 1; when any other
                // pointer lifts it continues from pointer 0.
                last.set(event.getX(rest), event.getY(rest));
                mode = MODE_DRAG;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAG) {
                    // The drag follows pointer 0, moving the image by that finger's change since
                    // the last event.
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    last.set(event.getX(), event.getY());
                } else if (mode == MODE_ZOOM && event.getPointerCount() > 1) {
                    float distance = distance(event);
                    if (lastDistance > 0 && distance > 0) {
                        // e.g. fingers moving from 200 to 300 px apart scale the image by 1.5
                        // around their midpoint; a zero distance is skipped so nothing is divided
                        // by zero.
                        float scale = distance / lastDistance;
                        matrix.postScale(scale, scale, (event.getX(0) + event.getX(1)) / 2,
                                (event.getY(0) + event.getY(1)) / 2);
                    }
                    lastDistance = distance;
                }
                // Every move is clamped before it is shown, so the frame is never seen uncovered.
                keepFrameCovered();
                imageView.setImageMatrix(matrix);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ending the gesture only resets mode; the image stays where it is.
                mode = MODE_NONE;
                break;
        }
        // Every event is consumed while an image is shown, so a parent receives none.
        return true;
    }

    private static float distance(MotionEvent event) {
        // Only pointers 0 and 1 count; further fingers are ignored.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    //keep the scale within [minScale, MAX_SCALE_TIMES * minScale] and the frame inside the image
    private void keepFrameCovered() {
        float[] values = new float[9];
        matrix.getValues(values);
        // Only the x scale is read; x and y scale stay equal because every scale applied is
        // uniform and nothing rotates the matrix.
        float scale = values[Matrix.MSCALE_X];
        if (scale < minScale) {
            // e.g. a scale of 0.5 with minScale 0.667 is multiplied by 1.333 around the frame
            // centre, back to exactly minScale.
            matrix.postScale(minScale / scale, minScale / scale, frame.centerX(), frame.centerY());
        } else if (scale > minScale * MAX_SCALE_TIMES) {
            float max = minScale * MAX_SCALE_TIMES / scale;
            matrix.postScale(max, max, frame.centerX(), frame.centerY());
        }
        // At a scale of at least minScale the image is no smaller than the frame in either
        // direction, so moving one edge onto the frame cannot uncover the opposite edge.
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(image);
        float dx = 0;
        float dy = 0;
        // e.g. an image left edge at 60 with the frame's left at 40 gives dx = −20, moving the
        // image onto the frame's edge.
        if (image.left > frame.left) {
            dx = frame.left - image.left;
        } else if (image.right < frame.right) {
            dx = frame.right - image.right;
        }
        if (image.top > frame.top) {
            dy = frame.top - image.top;
        } else if (image.bottom < frame.bottom) {
            dy = frame.bottom - image.bottom;
        }
        matrix.postTranslate(dx, dy);
    }

    /**
     * The part of the image inside the frame, at the image's own resolution; null when there is
     * no image or the view has not been laid out.
     */
    public Bitmap clip() {
        Matrix inverse = new Matrix();
        if (bitmap == null || frame.isEmpty() || !matrix.invert(inverse)) {
            return null;
        }
        RectF src = new RectF(frame);
        // e.g. for the 2000×1500 bitmap fitted at 0.667 and centred, the frame maps back to (250,
        // 0)–(1750, 1500), a 1500-px square of the bitmap.
        inverse.mapRect(src);
        // Rounding can put an edge a pixel outside the bitmap, so the edges are clamped to its
        // bounds.
        int left = Math.max(0, Math.round(src.left));
        int top = Math.max(0, Math.round(src.top));
        int right = Math.min(bitmap.getWidth(), Math.round(src.right));
        int bottom = Math.min(bitmap.getHeight(), Math.round(src.bottom));
        if (right <= left || bottom <= top) {
            return null;
        }
        // The result is in the decoded bitmap's pixels, which decodeBitmap may have sampled down
        // from the file.
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }
}
