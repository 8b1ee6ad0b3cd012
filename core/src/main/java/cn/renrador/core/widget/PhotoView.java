/*
 * Draws one bitmap into mRect, rotated by mRotate about the rectangle's centre, and lets a drag in
 * edit mode shift that rectangle. The rectangle comes either from setImageSize, which stores the
 * given geometry unchanged, or from placeImage, which setScaleType and rotate90 run against the
 * limit size. The limit size must be given first through setLimitSize or setImageSize, because
 * placeImage does nothing while it is zero. The listener is not told about setRotate or
 * setImageSize.
 */
package cn.renrador.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * One photo on the board, drawn in window pixels inside a view that covers the draw area. Its
 * geometry is the unrotated image rectangle (start x/y, width, height); the image is drawn rotated
 * about the centre of that rectangle. setScaleType places the image within the limit size at once,
 * so the geometry can be stored before any layout pass. While in edit mode a drag moves the photo;
 * moves, rotations and scale type changes are reported through OnPhotoChangeListener.
 */
public class PhotoView extends View {

    private Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_CENTER;
    /**
     * Always 0 to 359 degrees, because setRotate folds any value into that range.
     */
    private int mRotate;
    /**
     * Area that placeImage fits the image into, in the same pixels as mRect.
     */
    private int mLimitWidth, mLimitHeight;
    private boolean mIsEdit;
    private float mTouchX, mTouchY;
    /**
     * Set only when the finger actually moved, so a plain tap in edit mode reports nothing.
     */
    private boolean mIsMoved;
    private OnPhotoChangeListener mOnPhotoChangeListener;

    public PhotoView(Context context, Bitmap bitmap) {
        super(context);
        this.mBitmap = bitmap;
    }

    public void release() {
        mBitmap = null;
        invalidate();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setOnPhotoChangeListener(OnPhotoChangeListener listener) {
        this.mOnPhotoChangeListener = listener;
    }

    public void setLimitSize(int width, int height) {
        this.mLimitWidth = width;
        this.mLimitHeight = height;
    }

    public void setIsEdit(boolean isEdit) {
        this.mIsEdit = isEdit;
    }

    public void setRotate(int degrees) {
        // Negative values wrap: -90 becomes 270 and 450 becomes 90. Unlike rotate90, this keeps
        // mRect and reports nothing.
        this.mRotate = ((degrees % 360) + 360) % 360;
        invalidate();
    }

    public int getRotate() {
        return mRotate;
    }

    /**
     * Stores the rectangle as given, without applying the scale type, and only invalidates.
     */
    public void setImageSize(int x, int y, int width, int height, int limitWidth, int limitHeight) {
        setLimitSize(limitWidth, limitHeight);
        mRect.set(x, y, x + width, y + height);
        invalidate();
    }

    public float getStartX() {
        return mRect.left;
    }

    public float getStartY() {
        return mRect.top;
    }

    public float getImageWidth() {
        return mRect.width();
    }

    public float getImageHeight() {
        return mRect.height();
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.mScaleType = scaleType;
        placeImage();
        reportChange();
    }

    /**
     * Turns the photo a quarter turn clockwise and places it again by its scale type, so a
     * landscape photo turned upright still fits the limit size.
     */
    public void rotate90() {
        // Cycles through 0, 90, 180 and 270, then back to 0.
        mRotate = (mRotate + 90) % 360;
        placeImage();
        reportChange();
    }

    /**
     * Sets the image rectangle inside mLimitWidth x mLimitHeight. The fit is computed on the
     * rotated image, so for 90 and 270 degrees width and height swap roles.
     */
    private void placeImage() {
        // Without a bitmap or with limits that are not positive, the rectangle keeps its old
        // value.
        if (mBitmap == null || mLimitWidth <= 0 || mLimitHeight <= 0) return;
        boolean isTurned = mRotate == 90 || mRotate == 270;
        float bw = isTurned ? mBitmap.getHeight() : mBitmap.getWidth();
        float bh = isTurned ? mBitmap.getWidth() : mBitmap.getHeight();
        // Example: a 400x300 bitmap turned 90 degrees in a 1000x600 limit with FIT_CENTER gives bw
        // 300, bh 400 and scale min(3.33, 1.5) = 1.5. That is a 450x600 box at left 275, top 0,
        // centre (500, 300), stored as the 600x450 rectangle from (200, 75) to (800, 525).
        float sx = mLimitWidth / bw, sy = mLimitHeight / bh;
        float w, h;
        switch (mScaleType) {
            case FIT_XY:
                w = mLimitWidth;
                h = mLimitHeight;
                break;
            // CENTER and MATRIX keep the bitmap's own size, and CENTER_INSIDE below only shrinks,
            // never enlarges.
            case CENTER:
            case MATRIX:
                w = bw;
                h = bh;
                break;
            case CENTER_CROP:
                w = bw * Math.max(sx, sy);
                h = bh * Math.max(sx, sy);
                break;
            case CENTER_INSIDE:
                w = bw * Math.min(1, Math.min(sx, sy));
                h = bh * Math.min(1, Math.min(sx, sy));
                break;
            default:
                w = bw * Math.min(sx, sy);
                h = bh * Math.min(sx, sy);
                break;
        }
        // Position of the rotated box: start, end or centre of the limit area.
        float left, top;
        // MATRIX pins the box to the top-left corner, while CENTER falls through to the centred
        // case.
        if (mScaleType == ImageView.ScaleType.FIT_START || mScaleType == ImageView.ScaleType.MATRIX) {
            left = 0;
            top = 0;
        } else if (mScaleType == ImageView.ScaleType.FIT_END) {
            left = mLimitWidth - w;
            top = mLimitHeight - h;
        } else {
            left = (mLimitWidth - w) / 2;
            top = (mLimitHeight - h) / 2;
        }
        float cx = left + w / 2, cy = top + h / 2;
        // The stored rectangle is the unrotated one with the same centre.
        float iw = isTurned ? h : w, ih = isTurned ? w : h;
        mRect.set(cx - iw / 2, cy - ih / 2, cx + iw / 2, cy + ih / 2);
        invalidate();
    }

    private void reportChange() {
        if (mOnPhotoChangeListener != null) {
            mOnPhotoChangeListener.change(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // After release, or once the bitmap is recycled, nothing is drawn.
        if (mBitmap == null || mBitmap.isRecycled()) return;
        canvas.save();
        // save and restore keep the rotation from affecting anything drawn after this view.
        canvas.rotate(mRotate, mRect.centerX(), mRect.centerY());
        canvas.drawBitmap(mBitmap, null, mRect, mPaint);
        canvas.restore();
    }

    /**
     * Touches are only taken in edit mode; otherwise they fall through to the board.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mIsEdit) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchX = event.getX();
                mTouchY = event.getY();
                mIsMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move shifts the rectangle by the change since the last event, so the image
                // follows the finger even when the touch started outside the image.
                mRect.offset(event.getX() - mTouchX, event.getY() - mTouchY);
                mIsMoved |= event.getX() != mTouchX || event.getY() != mTouchY;
                mTouchX = event.getX();
                mTouchY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (mIsMoved) reportChange();
                break;
        }
        // In edit mode every event is consumed, including taps and cancels.
        return true;
    }

    public interface OnPhotoChangeListener {
        void change(PhotoView view);
    }
}
