/*
 * Draws a marker: a translucent grey filled circle outlined in the renrador_focus colour, crossed
 * by a horizontal and a vertical line. The view is rotated 45 degrees at construction, so the
 * cross shows as an X. Each onDraw rebuilds the single shared Path for each shape.
 */
package cn.renrador.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import cn.renrador.core.R;
import cn.renrador.utils.LogUtil;

public class NoWriteView extends ImageView {

    private Path mPath = new Path();
    private Paint mPaint;

    public NoWriteView(Context context) {
        super(context);
        setRotation(45);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(3);
        mPaint.setColor(0x66666666);
    }
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LogUtil.show("NoWriteView", "onDraw w:" + getWidth() + ",h:" + getHeight());
        int dx = getWidth() / 2;
        // The path, fill style and colour are restored first, so every redraw looks the same.
        mPath.reset();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x66666666);
        // The centre and radius come from the width alone, so the view is expected to be square.
        // Example: width 100 gives centre (50, 50) and radius 46.
        mPath.addCircle(dx, dx, dx - 4, Path.Direction.CW);
        //绘制背景
        canvas.drawPath(mPath, mPaint);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.renrador_focus));
        mPaint.setStyle(Paint.Style.STROKE);
        //绘制边框
        canvas.drawPath(mPath, mPaint);
        mPath.reset();
        //绘制中间横线
        mPath.moveTo(4, dx - 1);
        mPath.lineTo(getWidth() - 4, dx - 1);
        canvas.drawPath(mPath, mPaint);
        mPath.reset();
        //绘制中间竖线
        mPath.moveTo(dx - 1, 4);
        mPath.lineTo(dx - 1, getHeight() - 4);
        canvas.drawPath(mPath, mPaint);
    }
}
