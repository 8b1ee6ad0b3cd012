/*
 * Bridges the board and the remote clients. start() builds the MQTT identity from the user id and
 * a random session, connects on a worker thread and joins voice; sendTrails and sendTrails2target
 * turn a TrailsEntity into JSON. Incoming TrailsMQClient callbacks are turned back into entities
 * and passed to OnTrailsChangeListener, and stroke points are gathered per key in mReceiveTrails
 * until a pen-up point hands the whole stroke on. Sending is dropped while stopped, so start must
 * come first; stop or dispose shuts both clients and forgets partial strokes.
 */
package cn.renrador.remote;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.renrador.model.TrailObject;
import cn.renrador.model.TrailPhotoObject;
import cn.renrador.model.entity.TrailEntity;
import cn.renrador.model.entity.TrailPhotoEntity;
import cn.renrador.model.entity.TrailsEntity;
import cn.renrador.model.interfaces.Listeners;
import cn.renrador.remote.Agora.AgoraClient;
import cn.renrador.remote.Aliyun.TrailsMQClient;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins a board to its peers: drawing messages go over MQTT through TrailsMQClient, voice through
 * AgoraClient. A one-to-one board uses a group named after both user ids, so both sides meet in
 * the same group and voice channel.
 * <p>
 * On the wire a client is "userId_clientSession": that string is the MQTT user id (client id and
 * p2p topic) and ends the "UserID" of every message, so a client skips only its own messages and
 * the user a command names (a grant) still receives it.
 */
public class RemoteAdapter implements Listeners.OnTrailsClientChangeListener {
    private final long mUserId;
    private final String mGroupId;
    /**
     * A random non-negative int per instance, so two boards of the same user get different wire
     * ids; peers need it as targetSession for sendTrails2target.
     */
    private long mClientSession = new Random().nextInt(Integer.MAX_VALUE);
    /**
     * Set by start and cleared by stop; gates sending and decides whether dispose must stop.
     */
    private boolean isStart;
    /**
     * The connect result is posted through this handler, so the listener runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final TrailsMQClient mTrailsClient;
    private final AgoraClient mAgoraClient;
    private OnTrailsChangeListener mOnTrailsChangeListener;
    private OnRemoteConnectListener mOnRemoteConnectListener;
    /**
     * Strokes being received, by point key, until their closing point arrives.
     */
    private final HashMap<String, TrailsEntity> mReceiveTrails = new HashMap<>();

    public RemoteAdapter(Context context, long userId, long targetId) {
        // The min_max order makes both peers build the same group; users 42 and 7 both get "7_42".
        this(context, userId, Math.min(userId, targetId) + "_" + Math.max(userId, targetId));
    }

    public RemoteAdapter(Context context, long userId, String groupId) {
        mUserId = userId;
        mGroupId = groupId;
        mTrailsClient = new TrailsMQClient();
        // Incoming messages come back through this object's receive methods.
        mTrailsClient.setOnReceivePointChangeListener(this);
        mAgoraClient = new AgoraClient(context);
    }

    public void setOnTrailsChangeListener(OnTrailsChangeListener listener) {
        mOnTrailsChangeListener = listener;
    }

    public void setOnRemoteConnectListener(OnRemoteConnectListener listener) {
        mOnRemoteConnectListener = listener;
    }

    public long getClientSession() {
        return mClientSession;
    }

    /**
     * The MQTT id is built only in start, so a new session must be set before start; toMessage
     * reads it on every send.
     */
    public void setClientSession(long value) {
        mClientSession = value;
    }

    /**
     * Connects and subscribes on a worker thread, then tells OnRemoteConnectListener on the main
     * thread; joins the voice channel at once.
     */
    public void start() {
        isStart = true;
        // The wire id is userId_session; toUserId later splits the user id back off at the first
        // underscore.
        mTrailsClient.setUserId(mUserId + "_" + mClientSession);
        mTrailsClient.setGroupId(mGroupId);
        mTrailsClient.setIsMqttSubscribe(true);
        // The HTTP client is set up on the calling thread; only the MQTT connect moves to the
        // worker.
        mTrailsClient.initHttpClient();
        new Thread(new Runnable() {
            @Override
            public void run() {
                mTrailsClient.initMqttClient();
                // Read on the worker right after initMqttClient returns, so it reflects this
                // connect attempt.
                final boolean isSuccess = mTrailsClient.getMqttIsComplete();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnRemoteConnectListener != null) {
                            mOnRemoteConnectListener.onRemoteConnect(isSuccess);
                        }
                    }
                });
            }
        }).start();
        // Voice joins a channel named after the drawing group, without waiting for the MQTT
        // result.
        mAgoraClient.join(mGroupId);
    }

    public void stop() {
        isStart = false;
        mTrailsClient.shutdown();
        mAgoraClient.leave();
        // Partial incoming strokes are dropped only after both clients are shut down.
        mReceiveTrails.clear();
    }

    public boolean isStart() {
        return isStart;
    }

    public void dispose() {
        // Stops only when started, so calling dispose after stop does not shut the clients down
        // twice.
        if (isStart) {
            stop();
        }
        // With the listener cleared, a connect result still posted from the worker is ignored by
        // the null check.
        mOnTrailsChangeListener = null;
        mOnRemoteConnectListener = null;
    }

    public int muteLocalAudio(boolean muted) {
        return mAgoraClient.muteLocalAudio(muted);
    }

    public int setSpeakerphone(boolean enabled) {
        return mAgoraClient.setSpeakerphone(enabled);
    }

    /**
     * Sends to the group. The message is written during the call, because the caller clears the
     * points right after. Nothing is sent for null or while stopped.
     */
    public void sendTrails(TrailsEntity trails) {
        if (trails != null && isStart) {
            mTrailsClient.sendMessages2group(toMessage(trails), mGroupId);
        }
    }

    public void sendTrails2target(TrailsEntity trails, long targetId, long targetSession) {
        if (trails != null && isStart) {
            // The address is the peer's wire id, userId_session, matching what its start()
            // connected with.
            mTrailsClient.sendMessages2target(toMessage(trails), targetId + "_" + targetSession);
        }
    }

    /**
     * {"UserID", "Page", "Type", "Color", "Data"} as TrailsMQClient.receiveMessage reads it: Data
     * is the points [{"x","y","w"}] of a stroke (type 0) or {"k","b"} of a photo (1) or background
     * (3); a colour background has an empty Data and its colour in Color.
     */
    private String toMessage(TrailsEntity trails) {
        JSONObject json = new JSONObject();
        try {
            // Carries the stroke owner's user id but this client's session; receivers use it to
            // skip their own messages and to recover the user id.
            json.put("UserID", trails.getUserId() + "_" + mClientSession);
            json.put("Page", trails.getPage());
            json.put("Type", trails.getTrailType());
            json.put("Color", trails.getColor());
            List<TrailEntity> list = trails.getTrails();
            // Type 0 is a stroke, and each point becomes {x, y, w}; isDown is not sent, because
            // the receiving TrailsMQClient reports the pen-up point after the last point itself.
            if (trails.getTrailType() == 0) {
                JSONArray points = new JSONArray();
                for (TrailEntity trail : list) {
                    points.put(new JSONObject().put("x", trail.getX()).put("y", trail.getY()).put("w", trail.getWdith()));
                }
                json.put("Data", points);
            } else if (trails.getTrailType() == 1 || trails.getTrailType() == 3) {
                JSONObject photo = new JSONObject();
                if (list != null && !list.isEmpty()) {
                    TrailPhotoEntity trail = (TrailPhotoEntity) list.get(0);
                    photo.put("k", trail.getKey()).put("b", trail.getBucket());
                }
                json.put("Data", photo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    private static long toUserId(String remoteId) {
        // Takes the text before the first underscore, so "7_123" gives 7; a non-numeric prefix
        // throws NumberFormatException.
        return Long.parseLong(remoteId.split("_")[0]);
    }

    /*************************** TrailsMQClient callbacks, on the main thread ***************************/

    @Override
    public void receiveTrail(TrailObject obj) {
        // Without a listener nothing is buffered either, so points that arrive before a listener
        // is set are lost.
        if (mOnTrailsChangeListener == null) return;
        TrailEntity trail = new TrailEntity();
        trail.setKey(obj.key);
        trail.setX(obj.x);
        trail.setY(obj.y);
        trail.setWdith(obj.w);
        trail.setColor(obj.color);
        trail.setIsDown(obj.isDown);
        // The key is TrailObject.TAG, an underscore and the sender's wire id, so each remote
        // client has at most one open stroke.
        TrailsEntity trails = mReceiveTrails.get(obj.key);
        // Only down points are collected, and the stroke is opened on the first of them.
        if (obj.isDown) {
            if (trails == null) {
                trails = new TrailsEntity();
                // Strips TAG and its underscore to get the wire id, then keeps its user part; for
                // example, TAG_7_123 gives 7.
                trails.setUserId(toUserId(obj.key.substring(TrailObject.TAG.length() + 1)));
                trails.setPage(obj.page);
                trails.setColor(obj.color);
                trails.setTrailType(0);
                trails.setStartTime(System.currentTimeMillis());
                mReceiveTrails.put(obj.key, trails);
            }
            trails.addTrail(trail);
        }
        // Every point, down or up, is drawn live before the stroke is stored.
        mOnTrailsChangeListener.receiveTrail(trail, obj.page);
        // The closing point ends the stroke, which is handed on whole to be stored.
        if (!obj.isDown && trails != null) {
            // Removed before the callback, so the next down point with this key opens a fresh
            // stroke; the pen-up point itself is not part of the stored stroke.
            mReceiveTrails.remove(obj.key);
            trails.setEndTime(System.currentTimeMillis());
            mOnTrailsChangeListener.receiveTrails(trails);
        }
    }

    /**
     * Voice runs through AgoraClient, so MQTT audio frames are not used here.
     */
    @Override
    public void receiveAudio(byte[] data) {
    }

    @Override
    public void receivePhoto(TrailPhotoObject obj) {
        if (mOnTrailsChangeListener != null) {
            mOnTrailsChangeListener.receivePhoto(toPhoto(obj), obj.page);
        }
    }

    @Override
    public void receiveBg(TrailPhotoObject obj) {
        if (mOnTrailsChangeListener != null) {
            mOnTrailsChangeListener.receiveBg(toPhoto(obj));
        }
    }

    @Override
    public void receiveCommand(int page, int type, int value, String userId) {
        if (mOnTrailsChangeListener != null) {
            // The sender's wire id is reduced to its numeric user id before the listener sees it.
            mOnTrailsChangeListener.receiveCommand(page, type, value, toUserId(userId));
        }
    }

    /**
     * Only key, bucket and colour cross over; for photos the page is passed separately.
     */
    private static TrailPhotoEntity toPhoto(TrailPhotoObject obj) {
        TrailPhotoEntity photo = new TrailPhotoEntity();
        photo.setKey(obj.k);
        photo.setBucket(obj.b);
        photo.setColor(obj.color);
        return photo;
    }

    /**
     * receiveTrail is called for every point, the pen-up one included, and receiveTrails once per
     * finished stroke, after its last receiveTrail.
     */
    public interface OnTrailsChangeListener {
        void receiveTrail(TrailEntity trail, int page);

        void receivePhoto(TrailPhotoEntity photo, int page);

        void receiveBg(TrailPhotoEntity bg);

        void receiveCommand(int page, int type, int value, long userId);

        /**
         * A finished remote stroke, to be stored.
         */
        void receiveTrails(TrailsEntity trails);
    }

    /**
     * Called once per start, on the main thread, with whether the MQTT connect completed.
     */
    public interface OnRemoteConnectListener {
        void onRemoteConnect(boolean isSuccess);
    }
}
