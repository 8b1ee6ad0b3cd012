/*
 * Callbacks an app implements to hear RTC engine events. MessageHandler forwards only
 * onFirstRemoteVideoDecoded, onUserJoined, onUserOffline, onUserMuteVideo, onUpdateSessionStats,
 * onLeaveChannel and onError.
 */
package cn.renrador.remote.Agora;

import io.agora.rtc.IRtcEngineEventHandler;

public interface AgoraEventListener {
    public void onJoinChannelSuccess(String channel, int uid, int elapsed);
    public void onRejoinChannelSuccess(String channel, int uid, int elapsed);
    public void onError(int err);
    public void onCameraReady();

    public void onAudioQuality(int uid, int quality, short delay, short lost);
    public void onAudioTransportQuality(int delay, short lost, short rxKBit);
    public void onVideoTransportQuality(int delay, short lost, short rxKBit);
    /**
     * The stats arrive with the engine's leave event.
     */
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats);
    /**
     * Fed by the engine's onRtcStats callback.
     */
    public void onUpdateSessionStats(IRtcEngineEventHandler.RtcStats stats);
    public void onRecap(byte[] recap);
    public void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers, int totalVolume);
    public void onNetworkQuality(int value);

    public void onUserJoined(int uid, int elapsed);
    /**
     * The engine's offline reason is not passed on.
     */
    public void onUserOffline(int uid);
    public void onUserMuteAudio(int uid, boolean muted);
    public void onUserMuteVideo(int uid, boolean muted);

    public void onAudioRecorderException(int error);

    public void onRemoteVideoStat(int uid, int width, int height, int elapsed);
    public void onLocalVideoStat(int deliveredFrames, int averageSentBitrate);

    public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed);
    public void onFirstLocalVideoFrame(int width, int height, int elapsed);
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    public void onConnectionLost();
    public void onMediaEngineEvent(int evt);
}
