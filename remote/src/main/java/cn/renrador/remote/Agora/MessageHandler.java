/*
 * Engine event handler that AgoraClient registers when it creates the engine. Each overridden
 * callback forwards to the AgoraEventListener set later, and events that arrive while no listener
 * is set are dropped.
 */
package cn.renrador.remote.Agora;

import io.agora.rtc.IRtcEngineEventHandler;

public class MessageHandler extends IRtcEngineEventHandler {
    private AgoraEventListener mAgoraEventListener;

    /*
     * 普通的触发函数
     */
    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        // Each callback reads the listener once into a local, so the null check and the call use
        // the same reference even if setEventListener runs in between.
        final AgoraEventListener listener = getEventListener();
        if (listener != null) {
            listener.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
        }
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        final AgoraEventListener listener = getEventListener();
        if (listener != null) {
            listener.onUserJoined(uid, elapsed);
        }
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        final AgoraEventListener listener = getEventListener();
        if (listener != null) {
            // The reason argument is dropped, so the listener gets only the uid.
            listener.onUserOffline(uid);
        }
    }

    @Override
    public void onUserMuteVideo(int uid, boolean muted) {
        final AgoraEventListener listener = getEventListener();
        if (listener != null) {
            listener.onUserMuteVideo(uid, muted);
        }
    }

    @Override
    public void onRtcStats(RtcStats stats) {
        final AgoraEventListener listener = getEventListener();
        if (listener != null) {
            // The engine's RTC statistics are passed on under the name onUpdateSessionStats.
            listener.onUpdateSessionStats(stats);
        }
    }

    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
        final AgoraEventListener listener = getEventListener();
        if (listener != null) {
            listener.onLeaveChannel(stats);
        }
    }

    @Override
    public void onError(int err) {
        final AgoraEventListener listener = getEventListener();
        if (listener != null) {
            listener.onError(err);
        }
    }

    /**
     * Reached through AgoraClient.setOnAgoraEventListener; passing null stops forwarding.
     */
    public void setEventListener(AgoraEventListener listener) {
        mAgoraEventListener = listener;
    }

    public AgoraEventListener getEventListener() {
        return mAgoraEventListener;
    }

}
