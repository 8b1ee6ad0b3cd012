/*
 * Shows a live camera preview in a SurfaceView and lets callers focus, switch between front and
 * back cameras, and take one preview frame. The surface holder's callbacks drive the camera's
 * life: creation opens and configures the camera and starts the preview, a size change starts an
 * autofocus, and destruction stops and releases it. mCamera is the shared state. autoFocus,
 * touchFocus and photograph check it for null and return false before the surface exists or after
 * it is gone. A successful autofocus runs the setup again on the already open camera.
 */
package cn.renrador.core.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.renrador.utils.LogUtil;
import cn.renrador.utils.SystemUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraSurfaceView extends SurfaceView implements
        SurfaceHolder.Callback, Camera.AutoFocusCallback {
    public final static String TAG = CameraSurfaceView.class.getSimpleName();

    /**
     * Display rotation handed to the camera: 90 when the view was built in portrait, otherwise 0.
     */
    private int mDegrees = 0;
    /**
     * Preview size in camera pixels. initCamera replaces it with a chosen 3:2 size or with the
     * camera's default size, and touchFocus maps touches through it.
     */
    private int mWidth = 720;
    private int mHeight = 480;

    /**
     * Half the side of the square focus area around a touch, taken as 80dp in pixels.
     */
    private final int mFocusRange;

    private SurfaceHolder mCameraHolder;
    private Camera mCamera;
    private Camera.AutoFocusCallback onAutoFocusCallback;
    private boolean isFaceCamera;

    public CameraSurfaceView(Context context) {
        super(context);
        mFocusRange = SystemUtil.dip2px(context, 80.0F);
        initView(context);
    }

    private void initView(Context context) {
        // The orientation is read once, at construction.
        mDegrees = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 90
                : 0;
        mCameraHolder = getHolder();
        mCameraHolder.addCallback(this);
        mCameraHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * A camera is opened only when none is open. Calls from onAutoFocus therefore keep the same
     * camera and only rebuild parameters and restart the preview.
     */
    private void initCamera() {
        if (mCamera == null) {
            if (isFaceCamera) {
                int faceId = SystemUtil.getFaceCameraIndex();
                if (faceId >= 0) {
                    mCamera = Camera.open(faceId);
                } else {
                    // There is no front camera, so the default camera opens and the flag is
                    // cleared to make getIsFaceCamera report what is actually open.
                    isFaceCamera = false;
                    mCamera = Camera.open();
                }
            } else {
                mCamera = Camera.open();
            }
            mCamera.setDisplayOrientation(mDegrees);
        }
        Camera.Parameters params = mCamera.getParameters();
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        int defW = params.getPreviewSize().width;
        int defH = params.getPreviewSize().height;
        // back camera only: look for a 3:2 preview size between 480 and 720 high
        boolean isChangeSize = false;
        if (!isFaceCamera) {
            for (Camera.Size size : params.getSupportedPreviewSizes()) {
                if (size.height >= 480 && size.height <= 720)
                    if ((float) size.height / size.width == 0.6666667f) {
                        mWidth = size.width;
                        mHeight = size.height;
                        isChangeSize = true;
                        break;
                    }
            }
        }
        // setParameters, which also carries the continuous focus mode, is only called when a 3:2
        // size was chosen. Otherwise the fields just record the default size.
        if (isChangeSize) {
            params.setPreviewSize(mWidth, mHeight);
            try {
                mCamera.setParameters(params);
            } catch (Exception e) {
                e.printStackTrace();
                // The driver rejected the size, so the size that is still in effect is reported
                // instead.
                mWidth = defW;
                mHeight = defH;
            }
        } else {
            mWidth = defW;
            mHeight = defH;
        }
        LogUtil.show(TAG, "mCamera w:" + mWidth + ",h:" + mHeight);
        try {
            mCamera.setPreviewDisplay(mCameraHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects an open camera, because mCamera is dereferenced without a check.
     */
    private void releaseCamera() {
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        LogUtil.show(TAG, "surfaceChanged");
        autoFocus();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtil.show(TAG, "surfaceCreated");
        initCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v(TAG, "surfaceDestroyed");
        releaseCamera();
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (onAutoFocusCallback != null)
            onAutoFocusCallback.onAutoFocus(success, camera);
        if (success) {
            camera.cancelAutoFocus();
            initCamera();
        }
    }

    public void setOnAutoFocusCallback(Camera.AutoFocusCallback callback) {
        onAutoFocusCallback = callback;
    }

    public boolean autoFocus() {
        Log.v(TAG, "autoFocus start");
        if (mCamera != null) {
            mCamera.autoFocus(this);
            return true;
        } else
            return false;
    }

    /**
     * Maps a touch in view pixels onto the preview, builds a square of mFocusRange around it and
     * applies it as the only focus area. Example at 90 degrees, preview 720x480, view 960x1440,
     * range 80, touch (240,360): x=120, y=180, square (40,100,200,260), rotated (100,280,260,440),
     * driver area (-723,166,-278,833).
     */
    public boolean touchFocus(int x, int y) {
        if (mCamera == null)
            return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Camera.Parameters parameters = mCamera.getParameters();
            // The camera takes no focus areas, so a plain autofocus is used instead.
            if (parameters.getMaxNumFocusAreas() <= 0)
                return autoFocus();

            // In portrait the preview appears turned, so the view's width runs along the camera's
            // height.
            int width = mDegrees == 90 ? mHeight : mWidth;
            int height = mDegrees == 90 ? mWidth : mHeight;

            x = (int) (x * ((float) width / getWidth()));
            y = (int) (y * ((float) height / getHeight()));
            LogUtil.show(TAG, "onCameraFocus:" + x + "," + y);

            List<Camera.Area> areas = new ArrayList<Camera.Area>();

            int left = x - mFocusRange;
            int top = y - mFocusRange;
            int right = x + mFocusRange;
            int bottom = y + mFocusRange;

            left = left < 0 ? 0 : left;
            top = top < 0 ? 0 : top;
            right = right > width ? width : right;
            bottom = bottom > height ? height : bottom;

            // The driver takes the area in -1000..1000 over the sensor, which the preview shows
            // turned by mDegrees: at 90 degrees, view y runs along the sensor's width and view x
            // back along its height.
            Rect rect = mDegrees == 90 ? new Rect(top, width - right, bottom, width - left)
                    : new Rect(left, top, right, bottom);
            // Weight 100. Integer division truncates each edge toward zero before the offset.
            areas.add(new Camera.Area(new Rect(rect.left * 2000 / mWidth - 1000, rect.top * 2000 / mHeight - 1000,
                    rect.right * 2000 / mWidth - 1000, rect.bottom * 2000 / mHeight - 1000), 100));
            parameters.setFocusAreas(areas);

            // The preview stops while parameters change and restarts in finally even when they are
            // rejected. true is returned either way, and no autofocus is started here.
            mCamera.stopPreview();
            try {
                mCamera.setParameters(parameters);
                Log.i(TAG, "touchFocus start");
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                mCamera.startPreview();
            }
            return true;
        }
        // Focus areas need API 14, so older platforms fall back to plain autofocus.
        return autoFocus();
    }

    /**
     * Reopens through the same steps the surface callbacks use. A camera must already be open,
     * since it is released first.
     */
    public void changeFaceCamera(boolean value) {
        isFaceCamera = value;
        surfaceDestroyed(mCameraHolder);
        surfaceCreated(mCameraHolder);
    }

    public boolean getIsFaceCamera() {
        return isFaceCamera;
    }

    public int getFocusRange() {
        return mFocusRange;
    }

    public int getDegrees() {
        return mDegrees;
    }

    public int getCameraWidth() {
        return mWidth;
    }

    public int getCameraHeight() {
        return mHeight;
    }

    /**
     * The callback receives only the next preview frame, once.
     */
    public boolean photograph(Camera.PreviewCallback callback) {
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(callback);
            return true;
        }
        return false;
    }
}
