/*
 * Draws a rectangle outline, 4 pixels wide, that marks the camera focus area. It is red until
 * focusChange(true) turns it green. Size and offset are set separately, each setter triggers a
 * redraw, and onDraw rebuilds the rectangle from left and top plus width and height.
 */
package cn.renrador.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import cn.renrador.utils.LogUtil;

public class CameraFocusView extends View {

    private int mWidth,  mHeight, mLeft, mTop;
    private Paint mPaint = new Paint();
    private boolean isFocus;
    private Rect mRect;

    public CameraFocusView(Context context) {
        super(context);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4);
        mRect = new Rect();
    }
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LogUtil.show("CameraFocusView", "onDraw l:" + mLeft + ",t:" + mTop + ",w:" + mWidth + ",h:" + mHeight);
        mRect.set(mLeft, mTop, mLeft + mWidth, mTop + mHeight);
        mPaint.setColor(isFocus ? Color.GREEN : Color.RED);
        canvas.drawRect(mRect, mPaint);
    }
    public void setFocusSize(int w, int h){
        this.mWidth = w;
        this.mHeight = h;
        invalidate();
    }
    public void setFocusOffset(int x, int y){
        this.mLeft = x;
        this.mTop = y;
        invalidate();
    }
    public void focusChange(boolean value){
        // Invalidates only when the state actually flips, so repeated identical focus reports
        // cause no redraw.
        if (isFocus != value) {
            isFocus = value;
            invalidate();
        }
    }
}
