/*
 * Paints a translucent white disc over the image, then outlines the same circle in the main color,
 * both centred on half the view's width.
 */
package cn.renrador.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import cn.renrador.core.R;

public class RubberView extends ImageView{

    private Path mPath = new Path();
    private Paint mPaint = new Paint();
    public RubberView(Context context) {
        super(context);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(2);
        mPaint.setColor(0x99ffffff);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius and centre come from the width alone, so the circle fits only when the view
        // is square. With a width of 100, the circle is centred at (50, 50) with radius 46.
        int  r = this.getWidth()/2;
        // 每次绘制前恢复填充样式并清空路径
        mPath.reset();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x99ffffff);
        mPath.addCircle(r, r, r -4, Path.Direction.CW);
        canvas.drawPath(mPath, mPaint);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.renrador_main));
        mPaint.setStyle(Paint.Style.STROKE);
        // The same path is reused, so the outline sits exactly on the fill's edge. The stroke
        // width of 2 set in the constructor still applies.
        canvas.drawPath(mPath, mPaint);
    }
}
