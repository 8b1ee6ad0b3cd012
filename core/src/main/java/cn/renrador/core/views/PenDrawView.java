/*
 * Draws strokes from several sources at once into an offscreen bitmap that the ImageView shows
 * stretched over its bounds. Each stroke is kept under a string key in mPens. drawLine with
 * isRoute true adds a point, and false finishes the stroke and drops the key. Touch mode smooths
 * the points with cubic Bezier curves of varying width, WaterPen builds a quadratic path, and Pen
 * draws straight segments. After each step only the touched area is posted for redraw, scaled from
 * bitmap to view coordinates, and isSyncDraw false suppresses both these posts and onDraw.
 * initBitmap must succeed before drawing, because every mode draws through mCanvas.
 */
package cn.renrador.core.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.widget.ImageView;

import cn.renrador.utils.LogUtil;

import com.github.gcacace.signaturepad.utils.Bezier;
import com.github.gcacace.signaturepad.utils.ControlTimedPoints;
import com.github.gcacace.signaturepad.utils.TimedPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PenDrawView extends ImageView {

    public final static String TAG = PenDrawView.class.getSimpleName();

    /**
     * While false, redraw requests from strokes are dropped and onDraw paints nothing, though
     * drawing into the bitmap goes on.
     */
    private boolean isSyncDraw = true;
    /**
     * The bitmap is this many times the size passed to initBitmap. PenObject.invalidate divides by
     * it to get back to view pixels, so stroke coordinates are expected in bitmap pixels.
     */
    public static final float VALUE_BITMAP_SCALE = 1.6f;
    /**
     * Lower bound on stroke width. It is also the width a Touch stroke closes with.
     */
    private static final float VALUE_MIN_PEN_WIDTH = 0.1f;

    private Canvas mCanvas;
    private Bitmap mBitmap;
    private PenModel mPenModel = PenModel.Pen;

    /**
     * Separate state per key, so points that arrive interleaved from different keys never join one
     * stroke.
     */
    private HashMap<String, PenObject> mPens = new HashMap<String, PenObject>();

    /**
     * Stroke state for one key. Touch mode keeps a sliding window of points for Bezier smoothing,
     * WaterPen uses path, and every mode uses lastX and lastY, which are NaN until the first point.
     */
    public class PenObject {
        public Path path;
        public float lastX = Float.NaN, lastY = Float.NaN;
        private List<TimedPoint> mPoints;
        private List<TimedPoint> mPointsCache;
        private ControlTimedPoints mControlTimedPointsCached;
        private Bezier mBezierCached;
        /**
         * Width at the end of the last drawn curve, where the next curve starts. drawLine also
         * uses it for the minimum point spacing, and outside Touch mode it stays 0.
         */
        private float mLastWidth;
        /**
         * Bitmap-space bounds of everything drawn since the last invalidate.
         */
        private RectF mDirtyRect = new RectF();

        public void initBezier() {
            mPoints = new ArrayList<TimedPoint>();
            mPointsCache = new ArrayList<TimedPoint>();
            mBezierCached = new Bezier();
            mControlTimedPointsCached = new ControlTimedPoints();
        }

        public void initPath() {
            path = new Path();
        }

        /**
         * Starts a stroke 20% wider than the pen, with the pen width raised to at least 1 first.
         * Example: w=0.5 gives 1, so the start width is 1.2.
         */
        public void down(float w) {
            mPoints.clear();
            if (w < 1)
                w = 1;
            mLastWidth = w * 1.2f;
        }

        /**
         * With fewer than 3 points no curve has been drawn yet, so a single dot marks the stroke.
         * Otherwise the last stored point is moved to the reflection of the second-last point
         * through the lift point, and that point is added. Example: second-last (10,10), lift
         * (14,12), end (18,14). The final curve then reaches the lift point.
         */
        public void up(float x, float y, Paint paint) {
            int size = mPoints.size();
            if (size < 3) {
                paint.setStrokeWidth(mLastWidth);
                mCanvas.drawPoint(x, y, paint);
            } else {
                float disX = x - mPoints.get(size - 2).x;
                float disY = y - mPoints.get(size - 2).y;

                float endX = x + disX;
                float endY = y + disY;

                mPoints.get(size - 1).x = endX;
                mPoints.get(size - 1).y = endY;

                addPoint(endX, endY, paint);
            }
        }

        public void addPoint(float x, float y, Paint paint) {
            addPoint(getNewPoint(x, y), paint);
        }

        /**
         * Pads the dirty area by the width and converts it to view pixels. Example: left 100, w 4
         * gives (100-4)/1.6 = 60.
         */
        public void invalidate(float w) {
            if (!isSyncDraw) return;
            // dirty rect is in bitmap coordinates; scale back to view coordinates
            int l = (int) ((mDirtyRect.left - w) / VALUE_BITMAP_SCALE);
            int t = (int) ((mDirtyRect.top - w) / VALUE_BITMAP_SCALE);
            int r = (int) ((mDirtyRect.right + w) / VALUE_BITMAP_SCALE);
            int b = (int) ((mDirtyRect.bottom + w) / VALUE_BITMAP_SCALE);
            postInvalidate(l, t, r, b);
        }

        /**
         * Keeps a window of points. The first three draw nothing. Each later point draws the curve
         * between window points 1 and 2, with control points taken from the triples (0,1,2) and
         * (1,2,3), and then drops point 0. Drawing therefore lags one point behind the input.
         */
        private void addPoint(TimedPoint newPoint, Paint paint) {
            mPoints.add(newPoint);
            int pointsCount = mPoints.size();

            if (pointsCount > 3) {
                ControlTimedPoints tmp = calculateCurveControlPoints(mPoints.get(0), mPoints.get(1), mPoints.get(2));
                TimedPoint control1 = tmp.c2;
                // Each call yields two control points but only one is used, so the other goes back
                // to the pool.
                recyclePoint(tmp.c1);
                tmp = calculateCurveControlPoints(mPoints.get(1), mPoints.get(2), mPoints.get(3));
                TimedPoint control2 = tmp.c1;
                recyclePoint(tmp.c2);

                Bezier curve = mBezierCached.set(mPoints.get(1), control1, control2, mPoints.get(2));
                addBezier(curve, paint, mLastWidth);

                // addBezier leaves the paint at the width of the last dot it drew, so the next
                // curve starts from there.
                mLastWidth = paint.getStrokeWidth();

                // The dropped point and both control points return to mPointsCache for getNewPoint
                // to reuse.
                recyclePoint(mPoints.remove(0));
                recyclePoint(control1);
                recyclePoint(control2);
            }
        }

        /**
         * Samples the cubic Bezier at floor(length) even steps, about one dot per pixel, so a
         * curve shorter than 1 draws nothing. The width moves from startWidth toward the paint's
         * width along t cubed, so most of the change comes near the end. Example: start 2, target
         * 6, t=0.5 gives 2.5.
         */
        private void addBezier(Bezier curve, Paint paint, float startWidth) {
            float originalWidth = paint.getStrokeWidth();
            float widthDelta = originalWidth - startWidth;

            float drawSteps = (float) Math.floor(curve.length());

            for (int i = 0; i < drawSteps; i++) {
                float t = i / drawSteps;

                float tt = t * t;
                float ttt = tt * t;
                float u = 1 - t;
                float uu = u * u;
                float uuu = uu * u;

                float x = uuu * curve.startPoint.x;
                x += 3 * uu * t * curve.control1.x;
                x += 3 * u * tt * curve.control2.x;
                x += ttt * curve.endPoint.x;

                float y = uuu * curve.startPoint.y;
                y += 3 * uu * t * curve.control1.y;
                y += 3 * u * tt * curve.control2.y;
                y += ttt * curve.endPoint.y;

                float w = startWidth + ttt * widthDelta;

                if (w < VALUE_MIN_PEN_WIDTH) w = VALUE_MIN_PEN_WIDTH;
                paint.setStrokeWidth(w);
                mCanvas.drawPoint(x, y, paint);
                expandDirtyRect(x, y, w);
            }
        }

        private void recyclePoint(TimedPoint point) {
            mPointsCache.add(point);
        }

        /**
         * Takes the midpoints of the two segments and a point between them split by the segments'
         * lengths. Both midpoints are then shifted by s2 minus that point, so the curve passes
         * through s2. Three equal points give 0/0, and k becomes 0. The result is the single
         * shared cached object, so c1 and c2 must be read before the next call.
         */
        private ControlTimedPoints calculateCurveControlPoints(TimedPoint s1, TimedPoint s2, TimedPoint s3) {
            float dx1 = s1.x - s2.x;
            float dy1 = s1.y - s2.y;
            float dx2 = s2.x - s3.x;
            float dy2 = s2.y - s3.y;

            float m1X = (s1.x + s2.x) / 2.0f;
            float m1Y = (s1.y + s2.y) / 2.0f;
            float m2X = (s2.x + s3.x) / 2.0f;
            float m2Y = (s2.y + s3.y) / 2.0f;

            float l1 = (float) Math.sqrt(dx1 * dx1 + dy1 * dy1);
            float l2 = (float) Math.sqrt(dx2 * dx2 + dy2 * dy2);

            float dxm = (m1X - m2X);
            float dym = (m1Y - m2Y);
            float k = l2 / (l1 + l2);
            if (Float.isNaN(k)) k = 0.0f;
            float cmX = m2X + dxm * k;
            float cmY = m2Y + dym * k;

            float tx = s2.x - cmX;
            float ty = s2.y - cmY;
            return mControlTimedPointsCached.set(getNewPoint(m1X + tx, m1Y + ty), getNewPoint(m2X + tx, m2Y + ty));
        }

        /**
         * Takes the most recently recycled point when one exists and allocates only when the pool
         * is empty.
         */
        private TimedPoint getNewPoint(float x, float y) {
            int cacheSize = mPointsCache.size();
            TimedPoint timedPoint;
            if (cacheSize == 0) {
                timedPoint = new TimedPoint();
            } else {
                timedPoint = mPointsCache.remove(cacheSize - 1);
            }

            return timedPoint.set(x, y);
        }


        private void resetDirtyRect(float eventX, float eventY, float w) {
            mDirtyRect.left = eventX - w;
            mDirtyRect.right = eventX + w;
            mDirtyRect.top = eventY - w;
            mDirtyRect.bottom = eventY + w;
        }

        /**
         * Only a side that the point lies beyond is moved, and it is set to the point plus the
         * width.
         */
        private void expandDirtyRect(float eventX, float eventY, float w) {
            if (eventX < mDirtyRect.left) {
                mDirtyRect.left = eventX - w;
            } else if (eventX > mDirtyRect.right) {
                mDirtyRect.right = eventX + w;
            }

            if (eventY < mDirtyRect.top) {
                mDirtyRect.top = eventY - w;
            } else if (eventY > mDirtyRect.bottom) {
                mDirtyRect.bottom = eventY + w;
            }
        }

        /**
         * Empties the lists but keeps them and the path allocated.
         */
        public void clear() {
            mLastWidth = 0;
            if (mPoints != null)
                mPoints.clear();
            if (mPointsCache != null)
                mPointsCache.clear();
            if (path != null)
                path.reset();
        }
    }

    public PenDrawView(Context context) {
        super(context);
        // FIT_XY scales the larger bitmap down to fill the view.
        setScaleType(ScaleType.FIT_XY);
    }

    @Override
    @SuppressLint("DrawAllocation")
    public void onDraw(Canvas canvas) {
        if (mBitmap == null)
            return;
        if (!isSyncDraw)
            return;
        super.onDraw(canvas);
        LogUtil.show(TAG, "onDraw");
    }

    /**
     * Example: 400x300 gives a 640x480 bitmap, because the compound multiply casts back to int.
     * The same scaled size keeps the existing bitmap and its drawing. Any other size recycles it
     * and starts blank. A non-positive size changes nothing and returns false.
     */
    public boolean initBitmap(int w, int h) {
        LogUtil.show(TAG, "initBitmap w:" + w + ",h:" + h);
        if (w > 0 && h > 0) {
            w *= VALUE_BITMAP_SCALE;
            h *= VALUE_BITMAP_SCALE;
            if (mBitmap != null) {
                if (w == mBitmap.getWidth() && h == mBitmap.getHeight())
                    return true;
                else if (!mBitmap.isRecycled()) {
                    mBitmap.recycle();
                }
            }
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
            mCanvas = new Canvas();
            // Adds antialiasing and bitmap filtering to every paint drawn on this canvas.
            mCanvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            mCanvas.setBitmap(mBitmap);
            setImageBitmap(mBitmap);
            return true;
        }
        return false;
    }

    public synchronized void setIsSyncDraw(boolean value) {
        LogUtil.show(TAG, "setIsSyncDraw:" + value);
        isSyncDraw = value;
    }

    public boolean getIsSyncDraw() {
        return isSyncDraw;
    }

    public int getDrawWidth() {
        if (mBitmap != null)
            return mBitmap.getWidth();
        return 0;
    }

    public int getDrawHeight() {
        if (mBitmap != null)
            return mBitmap.getHeight();
        return 0;
    }

    /**
     * Only command 13 is handled, and any other value is ignored. Stroke state in mPens is left as
     * it is.
     */
    public void command(int cmd) {
        switch (cmd) {
            // clear command
            case 13: {
                if (mCanvas != null) {
                    mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    invalidate();
                }
                break;
            }
        }
    }

    public void drawLine(String key, float x, float y, boolean isRoute, Paint paint) {
        drawLine(key, x, y, isRoute, paint, mPenModel);
    }

    /**
     * isRoute true adds a point to the key's stroke. false ends the stroke, draws its closing part
     * and forgets the key. A NaN lastX means there is no earlier point, so a zero x or y is drawn
     * as any other.
     */
    public void drawLine(String key, float x, float y, boolean isRoute, Paint paint, PenModel penModel) {
        // The caller's paint is modified by this method: its stroke width may be clamped or
        // overwritten.
        PenObject pen = mPens.containsKey(key) ? mPens.get(key) : null;

        float w = paint.getStrokeWidth();
        if (isRoute) {
            if (pen == null) {
                pen = new PenObject();
                mPens.put(key, pen);
            }
            // A point no further than half the new width plus half the last curve width is skipped
            // without updating lastX or lastY, so the next point is measured from the last
            // accepted one. Example: w=4, mLastWidth=4.8 gives a gap of 4.4.
            if (!Float.isNaN(pen.lastX)) {
                double distance = Math.sqrt(Math.pow(pen.lastX - x, 2) + Math.pow(pen.lastY - y, 2));
                float gap = w / 2 + pen.mLastWidth / 2;
                if (distance <= gap) return;

                if (penModel == PenModel.Touch) {
                    pen.addPoint(x, y, paint);
                } else {
                    if (w < VALUE_MIN_PEN_WIDTH) w = VALUE_MIN_PEN_WIDTH;
                    paint.setStrokeWidth(w);
                    pen.expandDirtyRect(x, y, w);
                    if (penModel == PenModel.WaterPen) {
                        // Curves to the midpoint with the previous point as control, then draws
                        // the whole path again each time.
                        pen.path.quadTo(pen.lastX, pen.lastY, (pen.lastX + x) / 2, (pen.lastY + y) / 2);
                        mCanvas.drawPath(pen.path, paint);
                    } else {
                        mCanvas.drawLine(pen.lastX, pen.lastY, x, y, paint);
                    }
                }

                // Posts the area drawn so far, then restarts the dirty area at this point for the
                // next step.
                pen.invalidate(w);
                pen.resetDirtyRect(x, y, w);
            } else {
                pen.resetDirtyRect(x, y, w);
                if (penModel == PenModel.Touch) {
                    pen.initBezier();
                    pen.down(w);
                    pen.addPoint(x, y, paint);
                } else if (penModel == PenModel.WaterPen) {
                    pen.initPath();
                    pen.path.reset();
                    pen.path.moveTo(x, y);
                    mCanvas.drawPath(pen.path, paint);
                } else {
                    mCanvas.drawPoint(x, y, paint);
                }
            }
            pen.lastX = x;
            pen.lastY = y;
        } else {
            // An end for an unknown key does nothing. Touch closes with the minimum width so the
            // stroke tapers off, Pen draws its last straight segment, and WaterPen adds nothing
            // more.
            if (pen != null) {
                if (penModel == PenModel.Touch) {
                    w = VALUE_MIN_PEN_WIDTH;
                    paint.setStrokeWidth(w);
                    pen.expandDirtyRect(x, y, w);
                    pen.up(x, y, paint);
                } else if (penModel != PenModel.WaterPen) {
                    mCanvas.drawLine(pen.lastX, pen.lastY, x, y, paint);
                }
                pen.invalidate(w);
                pen.clear();
                mPens.remove(key);
            }
        }
    }

    public void setPenModel(PenModel model) {
        mPenModel = model;
    }

    /**
     * Example: velocity 0 gives width+1 and velocity 3 gives width+0.25. For any velocity above -1
     * the first term is the larger.
     */
    private float strokeWidth(float velocity, Paint paint) {
        return Math.max(paint.getStrokeWidth() + (1 / (velocity + 1)), paint.getStrokeWidth() - 1);
    }

    public enum PenModel {
        Touch, Pen, WaterPen
    }
}
