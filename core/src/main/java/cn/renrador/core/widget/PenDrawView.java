/*
 * Shows pen strokes drawn into an offscreen ARGB_4444 bitmap 1.6 times the requested size, which
 * FIT_XY scales to the view. Strokes are keyed by string. drawLine creates a PenDrawUtil for a key
 * on its first pressed point, feeds it later points, and finishes and removes it on release, so
 * several keys can draw at once. After each step, the stroke's dirty rectangle in bitmap pixels is
 * divided by the scale factor, and only that part of the view is invalidated. initBitmap must
 * succeed before drawing.
 */
package cn.renrador.core.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.widget.ImageView;

import cn.renrador.core.module.PenDrawUtil;
import cn.renrador.utils.LogUtil;

import java.util.HashMap;

@SuppressWarnings("unused")
public class PenDrawView extends ImageView {

    public static final String TAG = PenDrawView.class.getSimpleName();

    /**
     * 图像膨胀
     */
    public static final float VALUE_BITMAP_SCALE = 1.6F;
    /**
     * 重试次数
     */
    public static final int VALUE_RETRY_INIT_MAX = 3;

    private Bitmap mBitmap;
    private Canvas mCanvas;

    private PenModel mPenModel = PenModel.Pen;
    private int mRetryCount = 0;
    /**
     * One active stroke per key, kept from its first pressed point until its release.
     */
    private HashMap<String, PenDrawUtil> mPens = new HashMap<>();

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        // While no bitmap exists, ImageView's own drawing is skipped.
        if (mBitmap == null) {
            return;
        }
        super.onDraw(canvas);
        LogUtil.show(PenDrawView.TAG, "onDraw");
    }

    public PenDrawView(Context context) {
        super(context);
        this.setScaleType(ScaleType.FIT_XY);
    }

    public void dispose() {
        setImageBitmap(null);
        if (mCanvas != null) {
            mCanvas.setBitmap(null);
            mCanvas = null;
        }
        if (mBitmap != null) {
            Bitmap tmp = mBitmap;
            if (!tmp.isRecycled()) {
                tmp.recycle();
            }
            mBitmap = null;
        }
    }

    public boolean initBitmap(int width, int height) {
        LogUtil.show(PenDrawView.TAG, "initBitmap w:" + width + ",h:" + height);
        if (width <= 0 || height <= 0) {
            return false;
        }
        // Any earlier bitmap is recycled first, so its strokes are lost.
        dispose();
        // Example: 1000x600 becomes a 1600x960 bitmap.
        int bitmapWidth = (int) (width * PenDrawView.VALUE_BITMAP_SCALE);
        int bitmapHeight = (int) (height * PenDrawView.VALUE_BITMAP_SCALE);
        try {
            mBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_4444);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            // When allocation fails, the method runs gc, waits 100 ms and calls itself again, up
            // to VALUE_RETRY_INIT_MAX times, so there are at most four attempts. mRetryCount is
            // reset to 0 only after an allocation succeeds.
            if (mBitmap == null) {
                System.gc();
                if (mRetryCount < PenDrawView.VALUE_RETRY_INIT_MAX) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mRetryCount++;
                    return initBitmap(width, height);
                }
            }
        }
        if (mBitmap != null) {
            mRetryCount = 0;
            mCanvas = new Canvas();
            // Turns on anti-aliasing and bitmap filtering for every paint drawn through this
            // canvas.
            mCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            mCanvas.setBitmap(mBitmap);
            setImageBitmap(mBitmap);
            return true;
        }
        return false;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getDrawWidth() {
        if (mBitmap != null) {
            return mBitmap.getWidth();
        }
        return 0;
    }

    public int getDrawHeight() {
        if (mBitmap != null) {
            return mBitmap.getHeight();
        }
        return 0;
    }

    public enum PenModel {
        Touch, Pen, WaterPen
    }


    public void command(int type) {
        switch (type) {
            case 13://清空画布
                if (mCanvas != null) {
                    // CLEAR with a transparent colour wipes every pixel of the bitmap; any other
                    // type value does nothing.
                    mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    invalidate();
                }
                break;
        }
    }

    public void drawLine(String key, float screenX, float screenY, boolean pressed, Paint paint) {
        drawLine(key, screenX, screenY, pressed, paint, this.mPenModel);
    }

    public void drawLine(String key, float screenX, float screenY, boolean pressed, Paint paint, PenModel penModel) {
        PenDrawUtil penDraw = mPens.get(key);

        if (pressed) {
            if (penDraw == null) {
                // A stroke begins on a key's first pressed point and is given the bitmap current
                // at that moment.
                penDraw = new PenDrawUtil(mBitmap);
                mPens.put(key, penDraw);
            }

            // The view is refreshed only when down reports a change. The dirty area is then
            // restarted at the current point, so the next refresh covers only the newer segment.
            if (penDraw.down(screenX, screenY, penModel, paint)) {
                refreshView(penDraw.getDirtyRect());
                penDraw.resetDirtyRect(screenX, screenY);
            }
        } else {
            // A release for a key with no active stroke is ignored. Otherwise the last segment is
            // refreshed and the key is freed, so the next press starts a new stroke.
            if (penDraw != null) {
                penDraw.up(screenX, screenY);
                refreshView(penDraw.getDirtyRect());
                penDraw.clear();
                mPens.remove(key);
            }
        }
    }

    public void refreshView(RectF rectF) {
        // Converts bitmap pixels back to view pixels. Example: a dirty rectangle (160, 80, 320,
        // 240) invalidates (100, 50, 200, 150). postInvalidate lets this run off the UI thread.
        int left = (int) (rectF.left / VALUE_BITMAP_SCALE);
        int top = (int) (rectF.top / VALUE_BITMAP_SCALE);
        int right = (int) (rectF.right / VALUE_BITMAP_SCALE);
        int bottom = (int) (rectF.bottom / VALUE_BITMAP_SCALE);
        postInvalidate(left, top, right, bottom);
    }


}
