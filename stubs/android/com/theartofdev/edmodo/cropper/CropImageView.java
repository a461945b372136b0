// Stand-in for the Android Image Cropper library's CropImageView: shows the bitmap fitted in the view
// with the crop area outlined (a rectangle, or an oval for CropShape.OVAL). The crop area is the
// largest centred part of the bitmap in the set aspect ratio when the ratio is fixed, else the whole
// bitmap; it cannot be moved. getCroppedImageAsync hands the listener, on a later turn of the main
// looper, a CropResult with that part, scaled up if needed to the minimum result size. Without a
// bitmap it does nothing.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class CropImageView extends View {

    public enum CropShape {
        RECTANGLE, OVAL
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;

        CropResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private boolean fixedAspectRatio;
    private CropShape cropShape = CropShape.RECTANGLE;
    private int minCropResultWidth;
    private int minCropResultHeight;
    private boolean autoZoomEnabled = true;
    private OnCropImageCompleteListener listener;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outline.setStyle(Paint.Style.STROKE);
        outline.setColor(Color.WHITE);
        outline.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    /** Null clears the view. */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        invalidate();
    }

    public void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape;
        invalidate();
    }

    public void setMinCropResultSize(int minCropResultWidth, int minCropResultHeight) {
        this.minCropResultWidth = minCropResultWidth;
        this.minCropResultHeight = minCropResultHeight;
    }

    /** Recorded only: the stand-in never zooms. */
    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
        this.autoZoomEnabled = autoZoomEnabled;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.listener = listener;
    }

    public void getCroppedImageAsync() {
        final Bitmap source = bitmap;
        if (source == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            Rect area = cropArea(source);
            Bitmap cropped = Bitmap.createBitmap(source, area.left, area.top, area.width(), area.height());
            float scale = Math.max((float) minCropResultWidth / area.width(),
                    (float) minCropResultHeight / area.height());
            if (scale > 1) {
                cropped = Bitmap.createScaledBitmap(cropped, Math.round(area.width() * scale),
                        Math.round(area.height() * scale), true);
            }
            if (listener != null) {
                listener.onCropImageComplete(this, new CropResult(cropped));
            }
        });
    }

    /** The crop area in bitmap pixels. */
    private Rect cropArea(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        if (fixedAspectRatio && aspectRatioX > 0 && aspectRatioY > 0) {
            if ((long) width * aspectRatioY > (long) height * aspectRatioX) {
                width = Math.max(1, Math.round((float) height * aspectRatioX / aspectRatioY));
            } else {
                height = Math.max(1, Math.round((float) width * aspectRatioY / aspectRatioX));
            }
        }
        int left = (source.getWidth() - width) / 2;
        int top = (source.getHeight() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float left = (getWidth() - bitmap.getWidth() * scale) / 2;
        float top = (getHeight() - bitmap.getHeight() * scale) / 2;
        canvas.drawBitmap(bitmap, null,
                new RectF(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale), null);
        Rect area = cropArea(bitmap);
        RectF shown = new RectF(left + area.left * scale, top + area.top * scale,
                left + area.right * scale, top + area.bottom * scale);
        if (cropShape == CropShape.OVAL) {
            canvas.drawOval(shown, outline);
        } else {
            canvas.drawRect(shown, outline);
        }
    }
}
