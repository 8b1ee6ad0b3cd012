/*
 * Center-cropped thumbnail image view that draws a stroked frame around itself while focused.
 */
package cn.renrador.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

/**
 * 小图
 */
public class PhotoEditSmallView extends ImageView {
    private boolean isFocused = false;
    private Paint mPaint;
    private Rect mRect;
    private int mStrokeWidth = 3;

    public PhotoEditSmallView(Context context, boolean isFocused) {
        super(context);
        mPaint = new Paint();
        mRect = new Rect();
        setScaleType(ScaleType.CENTER_CROP);
        this.isFocused = isFocused;
        mPaint.setColor(0xFF1DD6B2);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isFocused) {
            // Insets the frame by half the stroke width so the 3 px stroke stays inside the view;
            // integer division gives 1, so the rect spans (1,1) to (width-1, height-1).
            int g = mStrokeWidth / 2;
            mRect.set(0 + g, 0 + g, getWidth() - g, getHeight() - g);
            canvas.drawRect(mRect, mPaint);
        }
    }

    public void setFocused(boolean isFocused) {
        this.isFocused = isFocused;
        // Repaints at once, so the frame appears or disappears immediately.
        invalidate();
    }
}
