/*
 * Turns group messages into drawing events. Audio topics are decoded from the binary frame that
 * MQClient.sendAudio2group builds. Other payloads are read as JSON with UserID, Page, Type, Color
 * and Data and become trail points, photos, backgrounds or commands. Messages from this client's
 * own user are dropped, and their handles, when present, are kept for deletion at shutdown.
 * Results are posted through mHandler to the listener, except audio, which the listener gets on
 * the arriving thread.
 */
package cn.renrador.remote.Aliyun;

import android.util.Log;

import cn.renrador.model.TrailObject;
import cn.renrador.model.TrailPhotoObject;
import cn.renrador.model.interfaces.Listeners;

import java.util.HashMap;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrailsMQClient extends MQClient {
    public static final String TAG = TrailsMQClient.class.getSimpleName();

    private Listeners.OnTrailsClientChangeListener onTrailsClientChangeListener = null;
    /**
     * Handles already seen, so a handle delivered again is not drawn twice.
     */
    private HashMap<String, JSONObject> mTrailsBuffer = new HashMap<>();

    public TrailsMQClient() {
        super();
    }

    public void setOnReceivePointChangeListener(Listeners.OnTrailsClientChangeListener value) {
        this.onTrailsClientChangeListener = value;
    }

    @Override
    public void receiveMessages(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject != null) {
                    String msgHandle = jsonObject.getString("msgHandle");
                    // An empty handle stops the rest of the batch, not only this entry.
                    if (msgHandle == null || msgHandle.isEmpty()) {return;}
                    if (mTrailsBuffer.containsKey(msgHandle)) {continue;}
                    String body = jsonObject.getString("body");
                    Log.v(TAG, "msgHandle:" + msgHandle + ",body:" + body);
                    // A body that is not a JSON object is deleted on the server and skipped.
                    if (!body.startsWith("{") || !body.endsWith("}")) {
                        delMessage(msgHandle);
                        continue;
                    }
                    JSONObject json = new JSONObject(body);
                    if (json != null) {
                        // The handle is buffered before the message is handled, so one that fails
                        // inside receiveMessage still counts as seen.
                        mTrailsBuffer.put(msgHandle, json);
                        receiveMessage(msgHandle, json);

                        // At 101 entries the whole buffer is emptied, after which older handles
                        // are accepted again.
                        if (mTrailsBuffer.size() > 100) {
                            mTrailsBuffer.clear();
                        }
                    }
                }
            } catch (JSONException e) {
                // A message that cannot be read is printed and the rest of the batch goes on.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void receiveMessage(String msgHandle, JSONObject jsonObject) throws JSONException {
        String userId = jsonObject.getString("UserID");
        // Own messages are not drawn; a batch message's handle is kept once in mMyMessages, and
        // MQTT messages with a null handle are simply ignored.
        if (userId != null && !userId.isEmpty() && mUserId != null && userId.equals(mUserId)) {
            if (msgHandle != null && !mMyMessages.contains(msgHandle)) {
                mMyMessages.add(msgHandle);
            }
            return;
        }
        // Page, Type and Color are required from every other sender, and a missing one throws to
        // the caller.
        int page = jsonObject.getInt("Page");
        int type = jsonObject.getInt("Type");
        int color = jsonObject.getInt("Color");
        switch (type) {
            case 0://笔迹数据
            {
                JSONArray dataArr = jsonObject.getJSONArray("Data");
                if (dataArr != null && dataArr.length() > 0) {
                    JSONObject trailData;
                    TrailObject trailObject;
                    // All strokes from one sender share the key TrailObject.TAG plus "_" plus the
                    // user ID.
                    String key = TrailObject.TAG + "_" + userId;
                    for (int i = 0; i < dataArr.length(); i++) {
                        trailData = dataArr.getJSONObject(i);
                        trailObject = new TrailObject(trailData);
                        trailObject.key = key;
                        trailObject.page = page;
                        trailObject.color = color;
                        // Each listed point is sent as a down point, so three points give four
                        // listener calls, the last repeating point three without isDown set.
                        trailObject.isDown = true;
                        receiveTrail(trailObject);
                    }
                    // The closing point ends the stroke where its last point is.
                    trailObject = new TrailObject(dataArr.getJSONObject(dataArr.length() - 1));
                    trailObject.key = key;
                    trailObject.page = page;
                    trailObject.color = color;
                    receiveTrail(trailObject);
                }
            }
            break;
            case 1: {
                JSONObject dataObj = jsonObject.getJSONObject("Data");
                if (dataObj != null) {
                    TrailPhotoObject trailPhotoObject = new TrailPhotoObject(dataObj);
                    // Photos take the page only, while backgrounds also take Color.
                    trailPhotoObject.page = page;
                    receivePhoto(trailPhotoObject);
                }
            }
            break;

            case 3: {//背景图
                JSONObject json = jsonObject.getJSONObject("Data");
                if (json != null) {
                    TrailPhotoObject trailPhotoObj = new TrailPhotoObject(json);
                    trailPhotoObj.page = page;
                    trailPhotoObj.color = color;
                    receiveBg(trailPhotoObj);
                }
            }
            break;

            // Any other type, including 2, is passed on as a command with its value (Color) and
            // sender.
            default:
                receiveCommand(page, type, color, userId);
                break;
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        byte[] result = message.getPayload();
        // Payloads on topics ending in "_Audio" are parsed as binary audio frames, and all others
        // go to the JSON path.
        if (topic != null && topic.endsWith(TAG_AUDIO)) {
            // Needs at least the length byte and the two data length bytes.
            if (result == null || result.length < 3) {return;}
            // Masked so IDs up to 255 bytes read as positive.
            int userid_len = result[0] & 0xff;
            int header_len = userid_len + 3;
            if (result.length < header_len) {return;}
            // Little-endian: bytes 0x80 then 0x0C give 3200, and anything at or above 0x8000 is
            // negative as a short and is rejected.
            short data_len = (short)(((result[userid_len + 2] & 0xff) << 8) | (result[userid_len + 1] & 0xff));
            if (data_len < 0 || data_len > result.length - header_len) {return;}
            byte[] userid_data = new byte[userid_len];
            System.arraycopy(result, 1, userid_data, 0, userid_len);
            String userId = new String(userid_data);
            // Audio this user sent comes back on the group topic and is dropped here.
            if (userId != null && !userId.isEmpty() && mUserId != null && userId.equals(mUserId)) {return;}

            byte[] data = new byte[data_len];
            // The data is the last data_len bytes of the payload, which for a frame of ten equal
            // chunks is the area right after the header.
            System.arraycopy(result, result.length - data_len, data, 0, data_len);
            receiveAudio(data);
        } else {
            super.messageArrived(topic, message);
        }
    }

    /**
     * Posts to mHandler so the listener runs on the thread that created this client; receivePhoto,
     * receiveBg and receiveCommand do the same.
     */
    private void receiveTrail(final TrailObject obj) {
        if (onTrailsClientChangeListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onTrailsClientChangeListener.receiveTrail(obj);
                }
            });
        }
    }

    /**
     * Unlike the other receivers, this calls the listener directly on the MQTT callback thread.
     */
    private void receiveAudio(byte[] data) {
        if (onTrailsClientChangeListener != null) {
            onTrailsClientChangeListener.receiveAudio(data);
        }
    }

    private void receivePhoto(final TrailPhotoObject obj) {
        if (onTrailsClientChangeListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onTrailsClientChangeListener.receivePhoto(obj);
                }
            });
        }
    }

    private void receiveBg(final TrailPhotoObject obj) {
        if (onTrailsClientChangeListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onTrailsClientChangeListener.receiveBg(obj);
                }
            });
        }
    }

    /**
     * value carries the message's Color field.
     */
    private void receiveCommand(final int page, final int type, final int value, final String userId) {
        if (onTrailsClientChangeListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onTrailsClientChangeListener.receiveCommand(page, type, value, userId);
                }
            });
        }
    }
}
