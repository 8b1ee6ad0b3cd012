/*
 * Groups the callback interfaces the model reports through: raw pen packets and version reports,
 * firmware-upgrade progress and result, and remote whiteboard messages carrying strokes, audio,
 * photos, backgrounds and commands.
 */
package cn.renrador.model.interfaces;

import cn.renrador.model.TrailObject;
import cn.renrador.model.TrailPhotoObject;
import cn.renrador.model.symbol.ResultState;

public class Listeners {

    /**
     * 设备数据
     */
    public interface OnReceiveDataListener {
        /** A framed packet from the pen, as hex without spaces. */
        void receive(String hexData);

        void version(int hardwareVersion, int softwareVersion);
    }

    /**
     * 固件升级进度
     */
    public interface OnUploadCallback {
        /** 0..100 */
        void progress(int percent);

        void complete(ResultState state);
    }

    /**
     * 远程白板消息
     */
    public interface OnTrailsClientChangeListener {
        void receiveTrail(TrailObject trail);

        /** Called on the MQTT thread. */
        void receiveAudio(byte[] data);

        void receivePhoto(TrailPhotoObject photo);

        void receiveBg(TrailPhotoObject bg);

        /**
         * A command arrives as bare numbers plus the sender's id as a string; the receiver decides
         * what type and value mean.
         */
        void receiveCommand(int page, int type, int value, String userId);
    }
}
