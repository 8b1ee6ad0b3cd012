/*
 * Draws a pen cursor bitmap at a tracked position. setX and setY each move one coordinate and keep
 * its previous value. postInvalidate then repaints only the box spanning the old and new
 * positions, padded by the bitmap size. hide moves the cursor to negative coordinates, which
 * onDraw skips.
 */
package cn.renrador.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import cn.renrador.core.R;
import cn.renrador.utils.BitmapUtil;

/**
 * 原PenDrawView中笔的实现
 */
public class PenView extends View {

    private float lastX;
    private float lastY;
    private float bitmapX;
    private float bitmapY;
    private boolean isRoute;
    private PenDrawView.PenModel mPenModel = PenDrawView.PenModel.Pen;
    private Bitmap mBitmap;
    /**
     * Drawable shown as the cursor; only setPenResId changes it.
     */
    private int penResId = R.drawable.ic_pen;

    public PenView(Context context) {
        super(context);
        bitmapX = 0;
        bitmapY = 0;
        isRoute = false;
        mBitmap = getPenBitmap();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The offsets put the icon's left edge 8 px left of the point and its bottom 6 px below
        // it. A position of exactly (0,0) is also skipped.
        if (bitmapX > 0 || bitmapY > 0) {
            canvas.drawBitmap(mBitmap, bitmapX - 8, bitmapY - mBitmap.getHeight() + 6, null);
        }
    }

    @Override
    public void postInvalidate() {
        int w = mBitmap.getWidth();
        int h = mBitmap.getHeight();
        // Example: last (100,200), new (140,180) and a 30x40 bitmap give l=70, r=170, t=140,
        // b=240.
        int l = Math.min((int) lastX, (int) bitmapX) - w;
        int r = Math.max((int) lastX, (int) bitmapX) + w;
        int t = Math.min((int) lastY, (int) bitmapY) - h;
        int b = Math.max((int) lastY, (int) bitmapY) + h;
        super.postInvalidate(l, t, r, b);
    }

    /**
     * 设置是否落笔
     *
     * @param isRoute
     */
    public void setIsRoute(boolean isRoute) {
        this.isRoute = isRoute;
    }

    public void setPenModel(PenDrawView.PenModel model) {
        mPenModel = model;
    }

    public void setPenResId(int resId) {
        // The same id does nothing, so the bitmap isn't reloaded; a new id recycles the old bitmap
        // before loading.
        if (resId != penResId) {
            this.penResId = resId;
            Bitmap tmp = mBitmap;
            if (tmp != null && !tmp.isRecycled()) {
                tmp.recycle();
            }
            mBitmap = getPenBitmap();
        }
    }

    /**
     * 隐藏笔
     */
    public void hide() {
        // Keeps the visible position so the next postInvalidate repaints the spot the icon leaves.
        this.lastX = this.bitmapX;
        this.lastY = this.bitmapY;
        this.bitmapX = -mBitmap.getWidth();
        this.bitmapY = -mBitmap.getHeight();
    }

    /**
     * X坐标
     *
     * @param x
     */
    public void setX(float x) {
        // The old value must be saved before the move so that postInvalidate's box covers the spot
        // the icon leaves.
        this.lastX = this.bitmapX;
        this.bitmapX = x;
    }

    /**
     * Y坐标
     *
     * @param y
     */
    public void setY(float y) {
        this.lastY = this.bitmapY;
        this.bitmapY = y;
    }

    private int getPenImage(boolean isRoute) {
        int penDrawId = 0;
        switch (mPenModel) {
            case Pen:
                if (isRoute) {
                    penDrawId = R.drawable.ic_pen_down;
                } else {
                    penDrawId = R.drawable.ic_pen;
                }
                break;
            case WaterPen:
                if (isRoute) {
                    penDrawId = R.drawable.ic_pen_water_down;
                } else {
                    penDrawId = R.drawable.ic_pen_water;
                }
                break;
            default:
                if (isRoute) {
                    penDrawId = R.drawable.ic_pencil_down;
                } else {
                    penDrawId = R.drawable.ic_pencil;
                }
                break;
        }
        return penDrawId;
    }

    private Bitmap getPenBitmap() {
        // Loads the drawable, scales it to half size with filtering (64x64 becomes 32x32), then
        // recycles the full-size source.
        Bitmap bitmap = BitmapUtil.readBitMap(getContext(), penResId);
        Matrix matrix = new Matrix();
        matrix.postScale(0.5F, 0.5F);
        Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return resizeBmp;
    }
}
