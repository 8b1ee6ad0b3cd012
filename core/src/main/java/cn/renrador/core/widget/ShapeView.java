/*
 * Holds the shape kind given at construction and redraws after every setter. onDraw picks the
 * paint style each time from the fill flag, and only Circle draws anything, so None leaves the
 * view empty.
 */
package cn.renrador.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws one shape between a start and an end point given in view pixels. A circle is centred on
 * the start point, and its radius is the smaller distance to the end point along x or y, so
 * setSize(r/2, r/2, r, r) fills an r x r view.
 */
public class ShapeView extends View {

    private ShapeModel mShapeModel;
    private Paint mPaint = new Paint();
    private boolean mIsFill;
    private float mStartX, mStartY, mEndX, mEndY;

    public ShapeView(Context context, ShapeModel shapeModel) {
        super(context);
        this.mShapeModel = shapeModel;
    }

    public void setIsFill(boolean isFill) {
        this.mIsFill = isFill;
        invalidate();
    }

    public void setPaint(Paint paint) {
        // The Paint is kept by reference, so onDraw's setStyle also changes the caller's object.
        this.mPaint = paint;
        invalidate();
    }

    public void setSize(float startX, float startY, float endX, float endY) {
        this.mStartX = startX;
        this.mStartY = startY;
        this.mEndX = endX;
        this.mEndY = endY;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStyle(mIsFill ? Paint.Style.FILL : Paint.Style.STROKE);
        if (mShapeModel == ShapeModel.Circle) {
            // Start (50, 50) and end (80, 120) give min(30, 70) = 30.
            float radius = Math.min(Math.abs(mEndX - mStartX), Math.abs(mEndY - mStartY));
            canvas.drawCircle(mStartX, mStartY, radius, mPaint);
        }
    }

    public enum ShapeModel {
        None, Circle
    }
}
