/*
 * Draws hand strokes onto a bitmap through a Canvas, in one of three styles chosen by the pen
 * model. Touch builds cubic Bezier curves whose width eases between segments, WaterPen smooths the
 * stroke into a quadratic path, and any other model draws straight line segments. Callers feed
 * touch positions to down, which starts a stroke when no last point is held and otherwise acts as
 * a move. They finish with up and call clear before the next stroke. Every drawing step grows a
 * dirty rectangle, so the caller can redraw only the touched area.
 */
package cn.renrador.core.module;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import cn.renrador.core.widget.PenDrawView;

import com.github.gcacace.signaturepad.utils.Bezier;
import com.github.gcacace.signaturepad.utils.ControlTimedPoints;
import com.github.gcacace.signaturepad.utils.TimedPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录笔画
 */
public class PenDrawUtil {
    /**
     * Floor for stroke width, so thin or eased segments still draw.
     */
    public static final float VALUE_MIN_PEN_WIDTH = 0.1f;

    private Canvas mCanvas;
    private Path mPath;
    private RectF mDirtyRect;
    private PenDrawView.PenModel mPenModel;
    private Paint mPaint;
    /**
     * In Touch mode this is the width reached at the end of the last curve; in other modes, the
     * width of the last segment. It is also part of the move distance threshold.
     */
    private float mLastWidth;
    /**
     * Either coordinate at 0 means no stroke is in progress; clear resets both.
     */
    private float mLastX;
    private float mLastY;

    /**
     * Sliding window of at most three points between calls; adding a fourth draws a curve and
     * drops the oldest.
     */
    private List<TimedPoint> mPoints;
    /**
     * Pool of spare points that getNewPoint reuses instead of allocating one per sample.
     */
    private List<TimedPoint> mPointsCache;
    /**
     * Reused holders whose contents are overwritten on the next call, so their values must be read
     * before calling again.
     */
    private Bezier mBezierCached;
    private ControlTimedPoints mControlTimedPointsCached;

    /**
     * Leaves the paint null, so down and up do nothing until the four-argument down supplies a
     * paint.
     */
    public PenDrawUtil(Bitmap bitmap) {
        mCanvas = new Canvas();
        mDirtyRect = new RectF();
        mCanvas.setBitmap(bitmap);
        mPenModel = PenDrawView.PenModel.Pen;
    }

    public PenDrawUtil(Bitmap bitmap, PenDrawView.PenModel model, Paint paint) {
        mCanvas = new Canvas();
        mDirtyRect = new RectF();
        mCanvas.setBitmap(bitmap);
        mPenModel = model;
        mPaint = paint;
    }

    public void initBezier() {
        mPoints = new ArrayList<TimedPoint>();
        mPointsCache = new ArrayList<TimedPoint>();
        mBezierCached = new Bezier();
        mControlTimedPointsCached = new ControlTimedPoints();
    }

    public void initPath() {
        mPath = new Path();
    }

    /**
     * 当前画线后的矩形对象
     */
    public RectF getDirtyRect() {
        return mDirtyRect;
    }

    /**
     * Switches the model and paint for this call and all later ones, then handles the point.
     */
    public boolean down(float eventX, float eventY, PenDrawView.PenModel model, Paint paint) {
        mPenModel = model;
        mPaint = paint;
        return down(eventX, eventY);
    }


    /**
     * 手指按下 事件
     */
    public boolean down(float eventX, float eventY) {
        if (mPaint == null) {
            return false;
        }

        boolean result = false;
        // Either last coordinate at 0, as after construction or clear, starts a new stroke;
        // otherwise the point is handled as a move.
        if (mLastX == 0. || mLastY == 0.) {
            float width = mPaint.getStrokeWidth();
            if (mPenModel == PenDrawView.PenModel.Touch) {//贝塞尔曲线类型
                initBezier();
                mPoints.clear();

                // Example: a stroke width of 0.5 is raised to 1, giving a starting width of 1.2
                // for the first curve.
                if (width < 1) {
                    width = 1;
                }

                mLastWidth = width * 1.2f;
                addPoint(eventX, eventY);
            } else if (mPenModel == PenDrawView.PenModel.WaterPen) {//圆滑类型
                // A new path per stroke keeps earlier strokes' segments from being redrawn.
                initPath();
                mPath.moveTo(eventX, eventY);
                mCanvas.drawPath(mPath, mPaint);
            } else {
                mCanvas.drawPoint(eventX, eventY, mPaint);
            }

            mLastX = eventX;
            mLastY = eventY;

            // The dirty rect restarts here as a square around the first point, with half-side
            // equal to the stroke width.
            resetDirtyRect(eventX, eventY);
            result = true;
        } else {
            // The last point advances only when move drew something, so small jitters add up until
            // they pass the threshold.
            if (move(eventX, eventY)) {
                mLastX = eventX;
                mLastY = eventY;

                result = true;
            }
        }

        return result;
    }

    /**
     * 手指移动事件
     */
    private boolean move(float eventX, float eventY) {
        float width = mPaint.getStrokeWidth();
        double dxSquared = Math.pow(mLastX - eventX, 2);
        double dySquared = Math.pow(mLastY - eventY, 2);
        double distance = Math.sqrt(dxSquared + dySquared);
        // Example: width 4 with a last width of 4.8 needs a move farther than 4.4 pixels; nearer
        // points are ignored.
        if (distance > (width / 2 + mLastWidth / 2)) {//移动的距离大于笔画的宽度，才兼容处理
            if (mPenModel == PenDrawView.PenModel.Touch) {
                addPoint(eventX, eventY);
            } else {
                // The clamp is written back to the paint, so later draws also use at least the
                // floor.
                if (width < VALUE_MIN_PEN_WIDTH) {
                    width = VALUE_MIN_PEN_WIDTH;
                    mPaint.setStrokeWidth(width);
                }

                if (mPenModel == PenDrawView.PenModel.WaterPen) {//圆滑类型
                    // The previous point is the control and the midpoint is the end, so the path
                    // bends through midpoints. drawPath redraws the whole accumulated path each
                    // time.
                    mPath.quadTo(mLastX, mLastY, (mLastX + eventX) / 2, (mLastY + eventY) / 2);
                    mCanvas.drawPath(mPath, mPaint);
                } else {
                    mCanvas.drawLine(mLastX, mLastY, eventX, eventY,
                            mPaint);
                }
                mLastWidth = width;
            }

            // In Touch mode, addBezier has already grown the rect along the curve as well.
            expandDirtyRect(eventX, eventY, width);
            return true;
        }

        return false;
    }

    /**
     * 手指抬起事件
     */
    public void up() {
        // Ends the stroke at the last recorded point.
        up(mLastX, mLastY);
    }

    /**
     * 手指抬起事件
     */
    public void up(float eventX, float eventY) {
        if (mPaint == null) {
            return;
        }
        if (mPenModel == PenDrawView.PenModel.Touch) {
            // The paint drops to the floor width before the last curve, so the closing curve eases
            // toward a thin tail.
            mPaint.setStrokeWidth(VALUE_MIN_PEN_WIDTH);
            expandDirtyRect(eventX, eventY, VALUE_MIN_PEN_WIDTH);

            int size = mPoints.size();
            // Fewer than three points cannot form a curve, so a single dot at the last width marks
            // the stroke instead.
            if (size < 3) {
                mPaint.setStrokeWidth(mLastWidth);
                mCanvas.drawPoint(eventX, eventY, mPaint);
            } else {
                // Extrapolates past the end point by reflecting the second-to-last point through
                // it: x 10 and an end of 14 give 18. The last point moves there and the same spot
                // is added again, reaching four points so one closing curve is drawn.
                float xA = eventX - mPoints.get(size - 2).x;
                float yA = eventY - mPoints.get(size - 2).y;
                xA += eventX;
                yA += eventY;

                mPoints.get(size - 1).x = xA;
                mPoints.get(size - 1).y = yA;

                addPoint(xA, yA);
            }
        } else if (mPenModel != PenDrawView.PenModel.WaterPen) {
            // Straight-line mode closes the gap from the last drawn point to the lift point;
            // WaterPen adds nothing here.
            mCanvas.drawLine(mLastX, mLastY, eventX, eventY,
                    mPaint);
        }
    }

    /**
     * 添加记录坐标点，用于计算绘制时使用
     */
    public void addPoint(float x, float y) {
        addPoint(getNewPoint(x, y));
    }

    private void recyclePoint(TimedPoint point) {
        mPointsCache.add(point);
    }

    /**
     * 由相邻三点计算贝塞尔曲线的控制点
     */
    private ControlTimedPoints calculateCurveControlPoints(TimedPoint s1, TimedPoint s2, TimedPoint s3) {
        // For neighbours s1, s2 and s3, the controls lie on the line through the two midpoints,
        // split in proportion to the segment lengths. They are then shifted so the split point
        // lands on s2, which keeps the tangent continuous through s2.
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
        // Three coincident points give 0/0, so k falls back to 0.
        if (Float.isNaN(k)) k = 0.0f;
        float cmX = m2X + dxm * k;
        float cmY = m2Y + dym * k;

        float tx = s2.x - cmX;
        float ty = s2.y - cmY;

        // Both points come from the pool and the holder is shared, so callers take c1 and c2
        // before the next call.
        return mControlTimedPointsCached.set(getNewPoint(m1X + tx, m1Y + ty), getNewPoint(m2X + tx, m2Y + ty));
    }

    private void addPoint(TimedPoint newPoint) {
        mPoints.add(newPoint);

        int pointsCount = mPoints.size();

        if (pointsCount > 3) {
            // For the window p0..p3, the curve runs from p1 to p2. It uses the second control of
            // (p0,p1,p2) and the first control of (p1,p2,p3); the unused controls go back to the
            // pool at once.
            ControlTimedPoints tmp = calculateCurveControlPoints(mPoints.get(0), mPoints.get(1), mPoints.get(2));
            TimedPoint c2 = tmp.c2;
            recyclePoint(tmp.c1);

            tmp = calculateCurveControlPoints(mPoints.get(1), mPoints.get(2), mPoints.get(3));
            TimedPoint c3 = tmp.c1;
            recyclePoint(tmp.c2);

            Bezier curve = mBezierCached.set(mPoints.get(1), c2, c3, mPoints.get(2));

            mLastWidth = addBezier(curve);

            // Dropping p0 leaves three points for the next sample; c2 and c3 are recycled only
            // after the curve has been drawn.
            recyclePoint(mPoints.remove(0));
            recyclePoint(c2);
            recyclePoint(c3);

        }
    }

    /**
     * 画出贝塞尔曲线（在两点之间，求曲线顶点中包的点）
     */
    private float addBezier(Bezier curve) {
        // Width eases from the last width toward the current paint width along the curve.
        float widthDelta = mPaint.getStrokeWidth() - mLastWidth;
        float drawnWidth = mPaint.getStrokeWidth();
        // Draws about one dot per pixel of length; a curve shorter than 1 draws nothing and
        // returns the paint width.
        float drawSteps = (float) Math.floor(curve.length());
        for (int i = 0; i < drawSteps; i++) {
            // Calculate the Bezier (x, y) coordinate for this step.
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

            // Set the incremental stroke width and draw.
            drawnWidth = mLastWidth + ttt * widthDelta;
            // Because the change follows t cubed, the width stays near the old value for most of
            // the curve and changes fast near the end. For example, a last width of 5 and a target
            // of 1 give 5 - 0.125*4 = 4.5 at t 0.5, floored at the minimum.
            if (drawnWidth < VALUE_MIN_PEN_WIDTH) {
                drawnWidth = VALUE_MIN_PEN_WIDTH;
            }
            mPaint.setStrokeWidth(drawnWidth);
            mCanvas.drawPoint(x, y, mPaint);
            expandDirtyRect(x, y, drawnWidth);
        }

        // The returned width becomes mLastWidth, the starting width of the next curve.
        return drawnWidth;
    }

    private TimedPoint getNewPoint(float x, float y) {
        // Takes from the end of the pool to avoid shifting, and allocates only when the pool is
        // empty.
        int cacheSize = mPointsCache.size();
        TimedPoint timedPoint;
        if (cacheSize == 0) {
            timedPoint = new TimedPoint();
        } else {
            timedPoint = mPointsCache.remove(cacheSize - 1);
        }

        return timedPoint.set(x, y);
    }

    /**
     * Reads the paint width, so a paint must already be set.
     */
    public void resetDirtyRect(float eventX, float eventY) {
        float width = mPaint.getStrokeWidth();

        mDirtyRect.left = eventX - width;
        mDirtyRect.right = eventX + width;
        mDirtyRect.top = eventY - width;
        mDirtyRect.bottom = eventY + width;
    }

    private void expandDirtyRect(float historicalX, float historicalY, float width) {

        // A side grows only when the point lies outside it, padded by the width used for that
        // point.
        if (historicalX < mDirtyRect.left) {
            mDirtyRect.left = historicalX - width;
        } else if (historicalX > mDirtyRect.right) {
            mDirtyRect.right = historicalX + width;
        }

        if (historicalY < mDirtyRect.top) {
            mDirtyRect.top = historicalY - width;
        } else if (historicalY > mDirtyRect.bottom) {
            mDirtyRect.bottom = historicalY + width;
        }
    }

    /**
     * 清除画笔
     */
    public void clear() {
        // Zeroed coordinates make the next down start a new stroke.
        mLastWidth = 0;
        mLastX = 0;
        mLastY = 0;

        if (mPoints != null) {
            mPoints.clear();
        }

        if (mPointsCache != null) {
            mPointsCache.clear();
        }

        if (mPath != null) {
            mPath.reset();
        }
    }
}
