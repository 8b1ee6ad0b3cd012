/*
 * Builds a camera preview from two children that both fill this layout: the surface that owns the
 * camera, and the focus overlay drawn over it. Camera focus results flow back to the overlay
 * through the auto-focus callback. Taps on this layout go to the surface to focus and to the
 * overlay to draw the square. A capture is asynchronous: photograph() only asks the surface for
 * one frame, and the converted bitmap reaches the listener later. Measuring depends on the camera
 * size, so the layout measures itself again once the surface exists.
 */
package cn.renrador.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import cn.renrador.utils.BitmapUtil;

/**
 * Camera preview for the board: a CameraSurfaceView with a CameraFocusView on top. A tap focuses
 * there and shows the focus square; photograph() turns the next preview frame into a Bitmap, turned
 * by the preview's display rotation, and hands it to OnPhotographListener.
 */
public class PhotographView extends RelativeLayout {

    private CameraSurfaceView mSurfaceView;
    private CameraFocusView mFocusView;
    /**
     * Read when the frame arrives, not when photograph() is called, so a dispose() between the two
     * drops that result without a callback.
     */
    private OnPhotographListener mOnPhotographListener;

    public PhotographView(Context context) {
        super(context);
        mSurfaceView = new CameraSurfaceView(context);
        // Both children match this layout's size, so one touch coordinate is valid for the surface
        // and for the overlay without conversion.
        mSurfaceView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mFocusView = new CameraFocusView(context);
        mFocusView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mSurfaceView);
        // Added after the surface, so the overlay is drawn over the preview.
        addView(mFocusView);
        mSurfaceView.setOnAutoFocusCallback(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                // Passes the camera's result on. onTouchEvent calls the same method with false
                // right after a tap, so this callback is the second report for that tap.
                mFocusView.focusChange(success);
            }
        });
        // Registered after CameraSurfaceView's own callback, so the camera size is known here:
        // the view is measured again to keep the camera's aspect ratio.
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                requestLayout();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
    }

    public void setOnPhotographListener(OnPhotographListener listener) {
        this.mOnPhotographListener = listener;
    }

    /**
     * Returns false when no camera is open.
     */
    public boolean photograph() {
        // The boolean is the surface's own answer. The bitmap comes later, from the preview
        // callback below.
        return mSurfaceView.photograph(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                Bitmap bmp = null;
                // With no frame data the listener still runs, with a null bitmap, so listeners
                // must handle null.
                if (data != null) {
                    // The size is read from the camera when the frame arrives, because the buffer
                    // is laid out for the preview size in use at that moment.
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    // Turned by the same degrees the surface uses for display, so the bitmap faces
                    // the way the preview did.
                    bmp = nv21ToBitmap(data, size.width, size.height, mSurfaceView.getDegrees());
                }
                if (mOnPhotographListener != null) {
                    mOnPhotographListener.onPhotographComplete(bmp);
                }
            }
        });
    }

    public void dispose() {
        mOnPhotographListener = null;
    }

    /**
     * Switches between the front and back camera. Returns true when the preview size changed, so
     * the caller must lay the view out again.
     */
    public boolean rotateCamera() {
        // Both sizes are read before the switch, because changeFaceCamera changes what they
        // return. For example, 1280x720 before and 640x480 after returns true.
        int w = getCameraWidth(), h = getCameraHeight();
        mSurfaceView.changeFaceCamera(!mSurfaceView.getIsFaceCamera());
        return w != getCameraWidth() || h != getCameraHeight();
    }

    public int getCameraWidth() {
        return mSurfaceView.getCameraWidth();
    }

    public int getCameraHeight() {
        return mSurfaceView.getCameraHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Focus happens only when the finger lifts, so a drag focuses where it ends.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX(), y = (int) event.getY();
            // The overlay moves only when the surface accepts the point. A rejected tap leaves the
            // old square in place.
            if (mSurfaceView.touchFocus(x, y)) {
                int range = mSurfaceView.getFocusRange();
                // Centres a square of side 2 * range on the tap. A tap at (300, 400) with range 50
                // gives a 100x100 square whose corner is at (250, 350).
                mFocusView.setFocusOffset(x - range, y - range);
                mFocusView.setFocusSize(range * 2, range * 2);
                mFocusView.focusChange(false);
            }
        }
        // Returning true for every event also consumes ACTION_DOWN. Without that, Android delivers
        // no later events of the gesture, ACTION_UP included.
        return true;
    }

    /**
     * Keeps the camera's aspect ratio inside the size the parent gives: the preview turned by 90
     * degrees has width and height swapped.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
        // At 90 or 270 degrees the displayed preview is the camera size with width and height
        // swapped.
        boolean isTurned = mSurfaceView.getDegrees() % 180 != 0;
        float cw = isTurned ? getCameraHeight() : getCameraWidth();
        float ch = isTurned ? getCameraWidth() : getCameraHeight();
        // With no camera size yet, or a parent size of 0, the specs pass through unchanged. This
        // also keeps the divisions below away from zero.
        if (w > 0 && h > 0 && cw > 0 && ch > 0) {
            // The smaller ratio fits both sides. A 1000x1000 parent and a 640x480 camera at 90
            // degrees give cw 480, ch 640 and scale min(2.083, 1.5625) = 1.5625, so the view
            // becomes 750x1000.
            float scale = Math.min(w / cw, h / ch);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (cw * scale), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (ch * scale), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * NV21 (a Y plane, then interleaved V and U at half resolution) to an ARGB bitmap, with the
     * BT.601 integer formulas, turned by degrees.
     */
    private static Bitmap nv21ToBitmap(byte[] data, int width, int height, int degrees) {
        int[] argb = new int[width * height];
        // The luma plane takes width * height bytes. The chroma bytes start right after it, with
        // one row of width bytes for every two luma rows.
        int frameSize = width * height;
        for (int j = 0; j < height; j++) {
            // j >> 1 makes luma rows 2k and 2k+1 share chroma row k. With width 4, rows 0 and 1
            // both start reading chroma at offset 16.
            int uvp = frameSize + (j >> 1) * width;
            int u = 0, v = 0;
            for (int i = 0; i < width; i++) {
                // Luma below 16 is clamped to 0 before scaling, so dark pixels cannot turn
                // negative.
                int y = Math.max(0, (0xff & data[j * width + i]) - 16);
                // One V, U pair covers two neighbouring pixels. It is read on even columns and
                // reused on the odd column that follows. In NV21, V comes first.
                if ((i & 1) == 0) {
                    v = (0xff & data[uvp++]) - 128;
                    u = (0xff & data[uvp++]) - 128;
                }
                // The coefficients are scaled by 1024, so r, g and b carry 10 fractional bits. The
                // clamp to 262143 (2^18 - 1) leaves 8 integer bits.
                int y1192 = 1192 * y;
                int r = Math.min(262143, Math.max(0, y1192 + 1634 * v));
                int g = Math.min(262143, Math.max(0, y1192 - 833 * v - 400 * u));
                int b = Math.min(262143, Math.max(0, y1192 + 2066 * u));
                // Each shift lands bits 10 to 17 of a channel in its byte of the pixel: r << 6 to
                // bits 16 to 23, g >> 2 to 8 to 15, b >> 10 to 0 to 7. For example, luma 235 with
                // no chroma gives 219 * 1192 = 261048, which becomes 254 in each channel.
                argb[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        // The bitmap is built at camera orientation first and only then turned, so width and
        // height here are the camera's.
        return BitmapUtil.rotateBitmapByDegree(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888), degrees);
    }

    public interface OnPhotographListener {
        void onPhotographComplete(Bitmap bmp);
    }
}
