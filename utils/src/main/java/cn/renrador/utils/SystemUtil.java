package cn.renrador.utils;

import android.content.Context;
import android.hardware.Camera;

public class SystemUtil {

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * The id of the first front-facing camera, or -1 if there is none.
     */
    @SuppressWarnings("deprecation")
    public static int getFaceCameraIndex() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return -1;
    }

}
