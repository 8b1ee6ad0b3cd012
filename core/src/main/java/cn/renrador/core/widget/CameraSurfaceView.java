/*
 * Camera preview surface built on the legacy android.hardware.Camera API, with the camera's life
 * tied to the surface holder. surfaceCreated opens and configures the camera, surfaceChanged
 * starts autofocus and surfaceDestroyed releases it. initCamera prefers a back-camera preview size
 * with a 2:3 height-to-width ratio and falls back to the default. The chosen size drives
 * touchFocus's mapping from view pixels to the driver's focus coordinates. changeFaceCamera
 * switches lens by rerunning the destroy and create callbacks.
 */
package cn.renrador.core.widget;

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

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Camera.AutoFocusCallback {

	public static final String TAG = CameraSurfaceView.class.getSimpleName();
	/**
	 * 旋转角度
	 */
	private int mDegrees = 0;
	/**
	 * 80 dp in pixels, used as the half-side of the touch-focus square after the tap has been
	 * scaled into preview coordinates.
	 */
	private final int mFocusRange;
	private Camera mCamera;
	private SurfaceHolder mCameraHolder;
	private Camera.AutoFocusCallback onAutoFocusCallback;
	private boolean isFaceCamera = false;

	/**
	 * Replaced in initCamera by the chosen or default preview size; touchFocus and the size
	 * getters read these values.
	 */
	private int mWidth = 720, mHeight = 480;

	public CameraSurfaceView(Context context){
		super(context);
		mFocusRange = SystemUtil.dip2px(context, 80);
		initView(context);
	}

	private void initView(Context context) {
		// Read once at construction: portrait rotates the display by 90 degrees, and touchFocus
		// swaps the axes to match.
		this.mDegrees = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 0;
		mCameraHolder = this.getHolder();
		mCameraHolder.addCallback(this);
		mCameraHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * 初始化相机
	 */
	private void initCamera() {
		// The camera is opened only once. Later calls, such as the one from onAutoFocus,
		// reconfigure the already open camera and restart its preview.
		if (mCamera == null) {
			if (isFaceCamera) {
				int cameraIndex = SystemUtil.getFaceCameraIndex();
				// A negative index means no front camera was found, so the flag is reset and the
				// default camera opens; getIsFaceCamera then reports false.
				if (cameraIndex >= 0) {
					mCamera = Camera.open(cameraIndex);
				} else {
					isFaceCamera = false;
					mCamera = Camera.open();
				}
			} else {
				mCamera = Camera.open();
			}
			mCamera.setDisplayOrientation(mDegrees);
		}
		Camera.Parameters parameters = mCamera.getParameters();

		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		boolean isChangeSize = false;
		int defaultWidth = parameters.getPreviewSize().width;
		int defaultHeight = parameters.getPreviewSize().height;
		if (!isFaceCamera) {
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			for (Camera.Size size : sizes) {
				// Only exact 2:3 sizes with heights from 480 to 720 qualify, such as 720x480, and
				// the first match in the driver's list wins. Front cameras skip this and keep the
				// default size.
				if (size.height >= 480 && size.height <= 720 && (float) size.height / size.width == 0.6666667f) {
					mWidth = size.width;
					mHeight = size.height;
					isChangeSize = true;
					break;
				}
			}
		}
		if (isChangeSize) {
			parameters.setPreviewSize(mWidth, mHeight);
			try {
				mCamera.setParameters(parameters);
			} catch (Exception e) {
				e.printStackTrace();
				mWidth = defaultWidth;
				mHeight = defaultHeight;
			}
		} else {
			mWidth = defaultWidth;
			mHeight = defaultHeight;
		}
		LogUtil.show(TAG, "mCamera w:" + mWidth + ",h:" + mHeight);
		try {
			mCamera.setPreviewDisplay(mCameraHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			// On an IOException the failure is only logged and the preview is not started.
			e.printStackTrace();
		}
	}

	/**
	 * Expects mCamera to be open.
	 */
	private void releaseCamera() {
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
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
		if (onAutoFocusCallback != null) {
			onAutoFocusCallback.onAutoFocus(success, camera);
		}
		// The user callback runs first. After a successful focus, the focus run is cancelled and
		// initCamera reconfigures the open camera and restarts its preview.
		if (success) {
			camera.cancelAutoFocus();
			initCamera();
		}
	}

	public void setOnAutoFocusCallback(Camera.AutoFocusCallback callback) {
		this.onAutoFocusCallback = callback;
	}

	/**
	 * 自动对焦
	 * 
	 * @return
	 */
	public boolean autoFocus() {
		Log.v(TAG, "autoFocus start");
		if (mCamera != null) {
			// The result comes back through onAutoFocus on this view.
			mCamera.autoFocus(this);
			return true;
		}
		return false;
	}

	/**
	 * 触摸对焦
	 *
	 * @param x
	 * @param y
	 * @return
	 */
	public boolean touchFocus(int x, int y) {
		if (mCamera == null) {
			return false;
		}
		// Focus areas need API 14 and driver support; without either, plain autoFocus is used
		// instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Camera.Parameters parameters = mCamera.getParameters();
			if (parameters.getMaxNumFocusAreas() <= 0) {
				return autoFocus();
			}
			// In portrait the preview is shown turned, so view width matches camera height.
			// Example: a 720x480 preview shown portrait on a 1080x1920 view gives cW 480 and cH
			// 720, and a tap at (540, 960) scales to (240, 360).
			int cW = mDegrees == 90 ? mHeight : mWidth;
			int cH = mDegrees == 90 ? mWidth : mHeight;
			x *= (float) cW / getWidth();
			y *= (float) cH / getHeight();
			LogUtil.show(TAG, "onCameraFocus:" + x + "," + y);
			List<Camera.Area> areas = new ArrayList<>();
			int left = x - mFocusRange;
			int top = y - mFocusRange;
			int right = x + mFocusRange;
			int bottom = y + mFocusRange;
			left = left < 0 ? 0 : left;
			top = top < 0 ? 0 : top;
			right = right > cW ? cW : right;
			bottom = bottom > cH ? cH : bottom;
			// The driver takes the area in -1000..1000 over the sensor, which the preview shows
			// turned by mDegrees: at 90 degrees, view y runs along the sensor's width and view x
			// back along its height.
			Rect rect = mDegrees == 90 ? new Rect(top, cW - right, bottom, cW - left) : new Rect(left, top, right, bottom);
			// Each edge maps to -1000..1000 by integer division, with weight 100 on the 1..1000
			// scale. Example with range 100 and the tap above: the clamped square (140, 260, 340,
			// 460) turns into (260, 140, 460, 340), which maps to (-278, -417, 277, 416).
			areas.add(new Camera.Area(new Rect(rect.left * 2000 / mWidth - 1000, rect.top * 2000 / mHeight - 1000,
					rect.right * 2000 / mWidth - 1000, rect.bottom * 2000 / mHeight - 1000), 100));
			parameters.setFocusAreas(areas);

			// The preview is stopped while the parameters are applied and restarted in finally,
			// even if setParameters throws.
			mCamera.stopPreview();
			try {
				mCamera.setParameters(parameters);
				Log.i(TAG, "touchFocus start");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mCamera.startPreview();
			}
			return true;
		} else {
			return autoFocus();
		}
	}

	/**
	 * 切换摄像头
	 */
	public void changeFaceCamera(boolean enable) {
		// Also requires an open camera, since surfaceDestroyed releases it. The flag may revert to
		// false when no front camera exists.
		this.isFaceCamera = enable;
		surfaceDestroyed(mCameraHolder);
		surfaceCreated(mCameraHolder);
	}
	/**
	 * 是否是前置
	 *
	 * @return
	 */
	public boolean getIsFaceCamera() {
		return isFaceCamera;
	}

	/**
	 * 取得焦点范围
	 *
	 * @return
	 */
	public int getFocusRange() {
		return mFocusRange;
	}

	/**
	 * 相机旋转角度
	 *
	 * @return
	 */
	public int getDegrees() {
		return mDegrees;
	}

	/**
	 * 相机分辨率宽
	 *
	 * @return
	 */
	public int getCameraWidth() {
		return mWidth;
	}

	/**
	 * 相机分辨率高
	 *
	 * @return
	 */
	public int getCameraHeight() {
		return mHeight;
	}

	/**
	 * 拍照
	 *
	 * @param callback
	 * @return
	 */
	public boolean photograph(Camera.PreviewCallback callback) {
		if (mCamera != null) {
			// The callback receives only the next preview frame, at getCameraWidth by
			// getCameraHeight.
			mCamera.setOneShotPreviewCallback(callback);
			return true;
		}
		return false;
	}
}
