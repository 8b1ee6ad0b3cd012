/*
 * Wraps one voice-only RTC engine: the constructor creates it with the configured app ID, points
 * its log file at the app's external files directory and turns all video off. join and leave then
 * move the engine in and out of a channel named by a group ID. Engine events reach an
 * AgoraEventListener through the MessageHandler made with the engine.
 */
package cn.renrador.remote.Agora;

import android.content.Context;

import io.agora.rtc.RtcEngine;

import java.util.Random;

public class AgoraClient {
    private Context mContext;
    private int mUserId;
    private String mGroupId;
    private RtcEngine rtcEngine;
    private MessageHandler messageHandler;
    private String mVendorKey = "";

    public AgoraClient(Context context) {
        mContext = context;
        setupRtcEngine();
    }

    /**
     * Only the first call creates the engine, so later calls with another key change nothing; a
     * creation failure is rethrown unchecked.
     */
    public void setRtcEngine(String vendorKey) {
        if (rtcEngine == null) {
            messageHandler = new MessageHandler();
            try {
                rtcEngine = RtcEngine.create(mContext, vendorKey, messageHandler);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void setOnAgoraEventListener(AgoraEventListener listener) {
        messageHandler.setEventListener(listener);
    }

    public void join(String groupId) {
        mGroupId = groupId;
        // The uid is random, from zero up to the absolute value of the clock's low 32 bits; the
        // stored app ID goes in the key argument.
        rtcEngine.joinChannel(mVendorKey, mGroupId, "", new Random().nextInt(Math.abs((int) System.currentTimeMillis())));
    }

    public void leave() {
        mGroupId = null;
        rtcEngine.leaveChannel();
    }

    public int muteLocalAudio(boolean muted) {
        return rtcEngine.muteLocalAudioStream(muted);
    }

    public int setSpeakerphone(boolean enabled) {
        return rtcEngine.setEnableSpeakerphone(enabled);
    }

    /**
     * Reflects only the last join or leave call, not a join the engine confirmed.
     */
    public boolean isJoin() {
        return mGroupId != null;
    }

    private void setupRtcEngine() {
        mVendorKey = AgoraConfig.KEY_VENDOR;
        setRtcEngine(mVendorKey);
        rtcEngine.setLogFile(mContext.getExternalFilesDir(null).toString()
                + "/agorasdk.log");
        rtcEngine.disableVideo();
        rtcEngine.muteLocalVideoStream(true);
        rtcEngine.muteAllRemoteVideoStreams(true);
    }
}
