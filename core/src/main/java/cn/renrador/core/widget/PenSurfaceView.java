/*
 * Renders pen strokes on a SurfaceView through a background thread. Callers queue points with
 * drawLine and integer commands with command. DrawThread drains both queues and draws strokes into
 * an off-screen pen layer, mPenBitmap. It then composes the background and that layer into mBitmap
 * and copies the result to the surface with an fps counter. Strokes are tracked per point key in
 * mPens, so several strokes can be open at once. surfaceCreated must run before drawLine or
 * command, since both call into mThread, and surfaceChanged must allocate the bitmaps before
 * points are drawn.
 */
package cn.renrador.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.renrador.model.PointObject;
import cn.renrador.utils.LogUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 自制SurfaceView
 */
public class PenSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    public static final String TAG = PenSurfaceView.class.getSimpleName();

    /**
     * Composed frame, made of the background plus the pen layer; it is rebuilt on every draw pass
     * and then copied to the surface.
     */
    private Bitmap mBitmap;
    private Canvas mCanvas;
    /**
     * Pen layer holding only ink on a transparent ground, so it can be wiped or laid over any
     * background.
     */
    private Bitmap mPenBitmap;
    private Canvas mPenCanvas;
    /**
     * Optional background image drawn unscaled at 0,0; while it is set, mBgColor is not drawn.
     */
    private Bitmap mBgBitmap;
    private int mBgColor = Color.WHITE;
    private PenDrawView.PenModel mPenModel = PenDrawView.PenModel.Pen;
    private DrawThread mThread = null;
    /**
     * Open strokes keyed by PointObject.key; an entry lives from the first pen-down point of a key
     * until a pen-up point for that key. Only the draw thread reads or changes it.
     */
    private HashMap<String, PenObject> mPens = new HashMap<String, PenObject>();

    public PenSurfaceView(Context context) {
        super(context);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        LogUtil.show(TAG,"surfaceCreated");
        // A new thread is made for each surface creation; surfaceDestroyed only clears the flag,
        // so the old thread ends after its current pass.
        mThread = new DrawThread(surfaceHolder);
        mThread.setRun(true);
        mThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format,
                               int width, int height) {
        LogUtil.show(TAG,"surfaceChanged w:"+width+",h:"+height);
        // New bitmaps are created at the new size, so any ink drawn before a size change is
        // discarded. The draw thread composes under the holder's lock, so the old bitmaps are
        // recycled only between its passes.
        synchronized (surfaceHolder) {
            init(width,height);
        }
        // Paints the background once, so the surface isn't blank before the first point arrives;
        // the pen layer is not drawn here.
        Canvas canvas = surfaceHolder.lockCanvas();
        refreshBackground(canvas);//绘制背景
        surfaceHolder.unlockCanvasAndPost(canvas);

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        mThread.setRun(false);
    }

    /**
     * Allocates both layers at the surface size in ARGB_8888 and recycles the previous ones first.
     * The pen canvas gets a draw filter that turns on anti-alias and bitmap filtering for every
     * paint drawn through it.
     */
    private void init(int width, int height) {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        mBitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        if (mPenBitmap != null && !mPenBitmap.isRecycled()) {
            mPenBitmap.recycle();
        }
        mPenBitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas();
        mCanvas.setBitmap(mBitmap);
        mPenCanvas = new Canvas();
        mPenCanvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));//去锯齿
        mPenCanvas.setBitmap(mPenBitmap);
    }

    /**
     * 获取带部分笔迹的画布
     *
     * @return Bitmap
     */
    public Bitmap getBitmap() {
        // Returns the live composed bitmap, not a copy; it is replaced on a size change and
        // rewritten by each draw pass.
        return mBitmap;
    }

    /**
     * 绘制画线
     *
     * @param point
     */
    public void drawLine(PointObject point) {
        // Only queues the point; it is drawn on the draw thread's next pass.
        mThread.addPoint(point);
    }

    /**
     * 绘制指令
     *
     * @param cmd
     */
    public void command(int cmd) {
        // Commands run before points in each pass, so a clear removes earlier ink but not points
        // queued for the same pass.
        mThread.addCommand(cmd);
    }

    /**
     * 设置背景图片
     *
     * @param bitmap
     */
    public void setBackground(Bitmap bitmap) {
        this.mBgBitmap = bitmap;
    }

    /**
     * 设置背景颜色
     *
     * @param color
     */
    public void setBackgroundColor(int color) {
        mBgColor = color;
    }

    /**
     * 设置笔迹类型
     *
     * @param model
     */
    public void setPenModel(PenDrawView.PenModel model) {
        mPenModel = model;
    }

    /**
     * 宽度调整
     *
     * @param speed
     * @param paint
     * @return
     */
    private float strokeWidth(float speed, Paint paint) {
        return Math.max(paint.getStrokeWidth() + 1 / (speed + 1),
                paint.getStrokeWidth() - 1);
    }

    /**
     * 背景绘制
     *
     * @param canvas
     */
    private void refreshBackground(Canvas canvas) {
        // The frame is cleared first, so ink erased from mPenBitmap does not stay in it. The colour
        // is drawn only when no background bitmap is set and the colour is not transparent.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (mBgBitmap == null) {
            if (mBgColor != Color.TRANSPARENT) {
                canvas.drawColor(mBgColor);
            }
        } else {
            canvas.drawBitmap(mBgBitmap, 0, 0, null);
        }
    }

    /**
     * Drawn with its alpha, so transparent areas show the background beneath.
     */
    private void refreshPenDraw(Canvas canvas) {
        if (mPenBitmap != null) {
            canvas.drawBitmap(mPenBitmap, 0, 0, null);
        }
    }

    /**
     * 笔迹类
     *
     */
    public class PenObject {
        /**
         * Whole path of one stroke; each new point extends it, and the full path is drawn again.
         */
        public Path path = new Path();
        /**
         * A lastX or lastY of 0 means the stroke has no previous point yet.
         */
        public float lastX;
        public float lastY;
        private float mLastWidth;

        public PenObject() {

        }

        /**
         * Closes the path and zeroes the last point and width.
         */
        public void clear() {
            path.close();
            lastX = 0;
            lastY = 0;
            mLastWidth = 0;

        }
    }

    /**
     * 绘制线程
     *
     */
    private class DrawThread extends Thread {
        private SurfaceHolder mHolder = null;
        /**
         * volatile so that a setRun(false) from another thread is seen by the loop.
         */
        private volatile boolean isRun = false;
        // Synchronized lists: the caller's thread adds, this thread drains and polls their size.
        private List<PointObject> mPointList = Collections.synchronizedList(new LinkedList<PointObject>());
        private List<Integer> mCommandList = Collections.synchronizedList(new LinkedList<Integer>());
        /**
         * Bounds of the area touched in the current pass, seeded at the first queued point and
         * grown by each drawn point plus the stroke width.
         */
        private Rect mDirtyRect = new Rect();

        public DrawThread(SurfaceHolder holder) {
            this.mHolder = holder;
        }

        public void setRun(boolean isRun) {
            this.isRun = isRun;
        }

        public void addPoint(PointObject point) {
            mPointList.add(point);
        }

        public void addCommand(int cmd) {
            mCommandList.add(cmd);
        }

        /**
         * Starts a 2x2 box around the first point of a pass.
         */
        private void resetDirtyRect(int x, int y) {
            mDirtyRect.left = x - 1;
            mDirtyRect.right = x + 1;
            mDirtyRect.top = y - 1;
            mDirtyRect.bottom = y + 1;
        }

        /**
         * At most one side per axis grows per call. Example: left 99, right 101, x 110, w 4 gives
         * x-w = 106, which is not below 99, and x+w = 114, which is above 101, so right becomes
         * 115.
         */
        private void expandDirtyRect(int x, int y, int w) {
            if (x - w < mDirtyRect.left) {
                mDirtyRect.left = x - w - 1;
            } else if (x + w > mDirtyRect.right) {
                mDirtyRect.right = x + w + 1;
            }

            if (y - w < mDirtyRect.top) {
                mDirtyRect.top = y - w - 1;
            } else if (y + w > mDirtyRect.bottom) {
                mDirtyRect.bottom = y + w + 1;
            }
        }

        private void execCommandList() {
            while (mCommandList.size() > 0) {
                // Taken from the front, so commands run in the order they were queued.
                int cmd = mCommandList.remove(0);
                switch (cmd) {
                    // Command 13 wipes the pen layer to transparent; the background is redrawn
                    // every pass, so only ink is lost. Any other value is ignored.
                    case 13:
                        if (mPenCanvas != null) {
                            mPenCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);//清空
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        private void drawPointList() {
            if (mPointList.size() > 0) {
                PointObject point = null;
                try {
                    // Peeks at the first point without removing it, to seed the dirty box; if the
                    // read fails, point stays null and this pass draws no points.
                    point = mPointList.get(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (point == null) {
                    return;
                }
                resetDirtyRect((int) point.originalX, (int) point.originalY);

                // Drains the queue, including points added while the loop is running.
                while (mPointList.size() > 0) {
                    point = mPointList.remove(0);
                    if (point == null) {
                        continue;
                    }
                    String key = point.key;
                    boolean isRoute = point.isRoute;
                    Paint paint = point.paint;
                    float x = point.originalX;
                    float y = point.originalY;

                    float w = paint.getStrokeWidth();
                    PenObject pen = null;
                    if (mPens.containsKey(key)) {
                        pen = mPens.get(key);
                    }
                    if (isRoute) {
                        if (pen == null) {
                            pen = new PenObject();
                            mPens.put(key, pen);
                        }
                        // Extends the stroke with a quadratic curve whose control point is the
                        // midpoint between the points and whose end is the new point: last
                        // (100,100) and new (110,120) give control (105,110) and end (110,120). A
                        // last point with x or y exactly 0 restarts the path.
                        if (pen.lastX != 0 && pen.lastY != 0) {
                            expandDirtyRect((int) pen.lastX, (int) pen.lastY, (int) w);
                            pen.path.quadTo((pen.lastX + x) / 2, (pen.lastY + y) / 2, x, y);
                            // Redraws the whole path over earlier ink, not just the new segment.
                            mPenCanvas.drawPath(pen.path, paint);
                        } else {//第一步
                            // First point of a stroke: the path restarts there.
                            pen.path.reset();
                            pen.path.moveTo(x, y);
                            mPenCanvas.drawPath(pen.path, paint);
                        }
                        expandDirtyRect((int) x, (int) y, (int) w);
                        pen.lastX = x;
                        pen.lastY = y;
                    } else {
                        // Pen-up ends the stroke for its key; a pen-up with no open stroke is
                        // ignored.
                        if (pen != null) {
                            pen.path.moveTo(x, y);
                            pen.clear();
                            // clear keeps the closed path, so the whole stroke is painted once
                            // more before its key is dropped.
                            mPenCanvas.drawPath(pen.path, paint);
                            expandDirtyRect((int) x, (int) y, (int) w);
                            mPens.remove(key);
                            pen = null;
                        }
                    }
                }
            }
        }

        @Override
        public void run() {
            int num = 0;
            int fps = 0;
            long time = System.currentTimeMillis();
            long currTime = 0;
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            while (isRun) {
                // With nothing queued, the loop skips drawing, so the surface changes only when
                // input arrives.
                if (mPointList.size() <= 0 && mCommandList.size() <= 0) {
                    continue;
                }
                // num counts passes that had work; once a second or more has passed it becomes
                // fps, so 25 passes show as "fps 25".
                num++;
                currTime = System.currentTimeMillis();
                if (currTime - time >= 1000) {
                    fps = num;
                    num = 0;
                    time = currTime;
                }
                Canvas canvas = null;
                // Holding the holder lock keeps surfaceChanged from replacing the bitmaps in the
                // middle of a pass.
                synchronized (mHolder) {
                    execCommandList();
                    drawPointList();
                    // mBitmap is rebuilt from scratch: background first, then the pen layer over
                    // it.
                    refreshBackground(mCanvas);
                    refreshPenDraw(mCanvas);
                    try {
                        canvas = mHolder.lockCanvas();
                        // A null canvas, as when the surface is not available, skips drawing for
                        // this pass.
                        if (canvas != null) {
                            canvas.drawBitmap(mBitmap, 0, 0, null);
                            canvas.drawText("fps " + fps, 10, 20, paint);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Posts only a canvas that was locked, even after an exception.
                        if (null != canvas)
                            mHolder.unlockCanvasAndPost(canvas);
                    }

                }
            }
        }
    }
}
