package cn.renrador.stubs.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Device stand-in: the phone's cameras under Robolectric (register it with
 * {@code @Config(shadows = CameraStandIn.class)}). It describes a device with a back camera (id 0)
 * and a front camera (id 1). Each camera "sees" its own scene: a plain background (blue for the
 * back camera, green for the front one) with a white rectangle over the top-left quarter.
 * While previewing, a one-shot preview callback gets the next frame of that scene in NV21 at the
 * preview size, posted to the main looper as a real camera does.
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    private int cameraId;

    @Implementation
    protected static int getNumberOfCameras() {
        // Always two cameras, whereas Camera.getNumberOfCameras reports what the device has.
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int id, Camera.CameraInfo info) {
        info.facing = id == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // The sensor orientations are fixed, and any id other than 1 is described as a back
        // camera; on a device both come from the hardware.
        info.orientation = id == 1 ? 270 : 90;
    }

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected static Camera open(int id) {
        Camera camera = ShadowCamera.open(id);
        ((CameraStandIn) org.robolectric.shadow.api.Shadow.extract(camera)).cameraId = id;
        return camera;
    }

    @Override
    @Implementation
    protected void setOneShotPreviewCallback(final Camera.PreviewCallback callback) {
        super.setOneShotPreviewCallback(callback);
        if (callback == null || !isPreviewing()) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isPreviewing() || isReleased()) return;
                Camera.Size size = getParameters().getPreviewSize();
                invokePreviewCallback(nv21Frame(size.width, size.height));
                // One shot: the callback is dropped after the frame.
                CameraStandIn.super.setOneShotPreviewCallback(null);
            }
        });
    }

    private int sceneColor(int x, int y, int w, int h) {
        if (x < w / 2 && y < h / 2) return 0xffffffff;
        return cameraId == 1 ? 0xff00c800 : 0xff0000c8;
    }

    /**
     * The scene as NV21: a full-resolution Y plane, then V and U for each 2x2 block.
     */
    private byte[] nv21Frame(int w, int h) {
        byte[] data = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = sceneColor(x, y, w, h);
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                data[y * w + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int uv = w * h + (y / 2) * w + x;
                    data[uv] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    data[uv + 1] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return data;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
