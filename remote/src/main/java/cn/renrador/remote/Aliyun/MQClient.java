/*
 * Shared MQTT and HTTP plumbing for a group messaging client: subclasses set the user and group,
 * call init, then send text, bytes or batched audio to a group or to one user, while arriving
 * messages are parsed and handed to the abstract receive methods. Topics are the trail topic plus
 * notice or p2p, with "_Audio" added for audio, so a client for user U in group G hears what is
 * sent to G and to U. Connecting, publishing and deleting run on new threads; shutdown
 * unsubscribes, closes, and deletes the client's own message handles over HTTP.
 */
package cn.renrador.remote.Aliyun;

import android.os.Handler;
import android.util.Log;

import com.aliyun.openservice.ons.mqtt.tool.MacSignature;
import com.aliyun.openservices.ons.api.impl.authority.AuthUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MQClient implements MqttCallback {
    public static final String TAG = MQClient.class.getSimpleName();

    private MqttClient mMqttClient;
    private OkHttpClient mHttpClient;

    /**
     * Bound to the Looper of the thread that constructs the client; subclasses post results
     * through it.
     */
    protected Handler mHandler = new Handler();
    protected String mUserId;
    protected String mGroupId;
    protected HashSet<String> mMyMessages = new HashSet<>();//需要删除的消息句柄

    /**
     * isMqttSubscribe must be set before connecting for the topics to be subscribed;
     * isMqttComplete turns true only after a connect that did not throw.
     */
    private boolean isMqttSubscribe;
    private boolean isMqttComplete;
    /**
     * Kept after subscribing so shutdown can unsubscribe the same four topics.
     */
    private String[] mTopicFilters = null;

    public static final String TAG_NOTICE = "notice";
    public static final String TAG_P2P = "p2p";
    public static final String TAG_AUDIO = "_Audio";
    /**
     * Audio chunks waiting until VALUE_AUDIO_PACK_NUM of them can go out as one message.
     */
    private LinkedList<byte[]> mAudioPacks;
    private static final int VALUE_AUDIO_PACK_NUM = 10;

    @Override
    public void connectionLost(Throwable throwable) {
        System.out.println("connectionLost");
        // The lost client is closed before a new one replaces it.
        try {
            mMqttClient.close();
        } catch (MqttException e) {
            e.printStackTrace();
        }
        // Rebuilds the client synchronously on the callback thread, and resubscribes when
        // isMqttSubscribe is set.
        initMqttClient();
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        String result = message.toString();
        Log.v(TAG, "messageArrived");
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject != null) {
                // MQTT messages carry no handle, so they are passed with null and are never
                // recorded for deletion.
                receiveMessage(null, jsonObject);
            }
        } catch (JSONException e) {
            // A payload that is not a JSON object is printed and dropped.
            e.printStackTrace();
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        System.out.println("deliveryComplete:" + iMqttDeliveryToken.getMessageId());
    }

    public MQClient() {
        mAudioPacks = new LinkedList<>();
    }

    /**
     * Call setUserId, setGroupId and setIsMqttSubscribe first, because the client ID and topics
     * are read from them when the connect thread runs.
     */
    public void init() {
        initHttpClient();
        initMqttClientAsyn();
    }

    public void initHttpClient() {
        mAudioPacks.clear();
        // The 30 second read timeout applies to the message delete requests.
        mHttpClient = new OkHttpClient().newBuilder().readTimeout(30, TimeUnit.SECONDS).build();
    }

    public void initMqttClientAsyn() {
        new Thread(new InitMqttClientRunnable()).start();
    }

    public void initMqttClient() {
        // For consumer ID C and user "u1" the client ID is C@@@u1, the same suffix
        // sendMessages2target uses to address that user.
        String mqttClientId = AliyunConfig.TRAIL_CONSUMER_ID + "@@@" + mUserId;
        MemoryPersistence persistence = new MemoryPersistence();
        try {
            mMqttClient = new MqttClient(AliyunConfig.ONS_MQTT_BROKER_URL, mqttClientId, persistence);
            // The password is the consumer ID signed with the secret key, and the access key is
            // the user name.
            String password = MacSignature.macSignature(AliyunConfig.TRAIL_CONSUMER_ID, AliyunConfig.SECRET_KEY);

            MqttConnectOptions connOpts = new MqttConnectOptions();
            connOpts.setUserName(AliyunConfig.ACCESS_KEY);
            connOpts.setServerURIs(new String[] {AliyunConfig.ONS_MQTT_BROKER_URL});
            connOpts.setPassword(password.toCharArray());
            // A persistent session keeps the broker's state for this client ID across reconnects;
            // keep-alive pings go every 30 seconds.
            connOpts.setCleanSession(false);
            connOpts.setKeepAliveInterval(30);
            mMqttClient.setCallback(this);
            mMqttClient.connect(connOpts);
            if (isMqttSubscribe) {
                subscribeMqttMsg();
            }
            // Reached only after connect succeeded; subscribe errors are caught inside
            // subscribeMqttMsg and leave this flag set.
            isMqttComplete = true;
        } catch (Exception e) {
            e.printStackTrace();
            isMqttComplete = false;
        }
        Log.v(TAG, "MqttClient init complete " + isMqttComplete);
    }

    public boolean getMqttIsComplete() {
        return isMqttComplete;
    }

    public void setUserId(String value) {
        mUserId = value;
    }

    public void setGroupId(String value) {
        mGroupId = value;
    }

    public void setIsMqttSubscribe(boolean value) {
        isMqttSubscribe = value;
    }

    private void subscribeMqttMsg() {
        String topicNotice = AliyunConfig.TRAIL_TOPIC + "/" + TAG_NOTICE + "/" + mGroupId;
        String topicP2P = AliyunConfig.TRAIL_TOPIC + "/" + TAG_P2P + "/" + AliyunConfig.TRAIL_CONSUMER_ID + "@@@" + mUserId;
        Log.v(TAG, "noticeTopic:" + topicNotice);
        // The group and direct topics are each subscribed in a plain and an audio form, matching
        // the topics the send methods build.
        mTopicFilters = new String[] {topicNotice, topicNotice + TAG_AUDIO, topicP2P, topicP2P + TAG_AUDIO};
        try {
            mMqttClient.subscribe(mTopicFilters);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public void shutdown() {
        if (mMqttClient != null) {
            try {
                // Unsubscribe and disconnect are tried only while connected, but close always
                // runs; clearing the field makes later publishes skip.
                if (mTopicFilters != null && mMqttClient.isConnected()) {
                    mMqttClient.unsubscribe(mTopicFilters);
                }
                if(mMqttClient.isConnected()) {
                    mMqttClient.disconnect();//断开连接
                }
                mMqttClient.close();//close之后需要重新连接
            } catch (MqttException e) {
                e.printStackTrace();
            }
            mMqttClient = null;
        }

        if (mMyMessages != null) {
            Log.v(TAG, "ReceiveMessagesTask del mMyMessages count:" + mMyMessages.size());
            if (mMyMessages.size() > 0) {
                // The deletes run on a background thread and need the HTTP client made by
                // initHttpClient.
                delMessage(mMyMessages.toArray(new String[mMyMessages.size()]));
                mMyMessages.clear();
            }
        }
        if (mAudioPacks != null && mAudioPacks.size() > 0) {
            mAudioPacks.clear();
        }
        isMqttComplete = false;
    }

    public void sendMessages2target(String msg, String msgTarget) {
        // Null or empty text is dropped; the text is encoded with the platform default charset.
        if (msg == null || msg.isEmpty()) {return;}
        this.sendMessages2target(msg.getBytes(), msgTarget);
    }

    public void sendMessages2target(byte[] msg, String msgTarget) {
        if (msgTarget == null || msgTarget.isEmpty()) {return;}
        // Target "bob" gives TRAIL_TOPIC/p2p/<consumer ID>@@@bob, the direct topic that user "bob"
        // subscribes to.
        String noticeTopic = AliyunConfig.TRAIL_TOPIC + "/" + TAG_P2P + "/" + AliyunConfig.TRAIL_CONSUMER_ID + "@@@" + msgTarget;
        sendMqttMsg(msg, noticeTopic);
    }

    public void sendMessages2group(String msg, String groupId) {
        if (msg == null || msg.isEmpty()) {return;}
        this.sendMessages2group(msg.getBytes(), groupId);
    }

    public void sendMessages2group(byte[] msg, String groupId) {
        if (groupId == null || groupId.isEmpty()) {return;}
        // Group "g1" gives TRAIL_TOPIC/notice/g1.
        String noticeTopic = AliyunConfig.TRAIL_TOPIC + "/" + TAG_NOTICE + "/" + groupId;
        sendMqttMsg(msg, noticeTopic);
    }

    /**
     * Queues one audio chunk and publishes nothing until ten are queued, then packs them into one
     * frame: a byte holding the user ID length, the user ID bytes, a two-byte little-endian data
     * length, then the chunks. The data area is ten times the first chunk's length, so the chunks
     * are expected to share one size.
     */
    public void sendAudio2group(byte[] msg, String groupId) {
        if (groupId == null || groupId.isEmpty()) {return;}
        //先攒一批再发
        mAudioPacks.add(msg);
        if (mAudioPacks.size() >= VALUE_AUDIO_PACK_NUM) {
            byte[] bytes_userid = mUserId.getBytes();
            int userId_len = bytes_userid.length;
            int header_len = userId_len + 3;
            int value_data_len = mAudioPacks.get(0).length * VALUE_AUDIO_PACK_NUM;
            byte[] value = new byte[header_len + value_data_len];
            value[0] = (byte)userId_len;
            System.arraycopy(bytes_userid, 0, value, 1, userId_len);
            short data_len = 0;
            byte[] item;
            while (mAudioPacks.size() > 0) {
                item = mAudioPacks.removeFirst();
                // A chunk that would overflow the data area goes back to the front and waits for
                // the next frame.
                if (data_len + item.length > value_data_len) {
                    mAudioPacks.addFirst(item);
                    break;
                }
                System.arraycopy(item, 0, value, header_len + data_len, item.length);
                data_len += item.length;
            }
            // Low byte first: ten 320-byte chunks give data_len 3200 (0x0C80), stored as 0x80 then
            // 0x0C, the order TrailsMQClient reads back.
            value[userId_len + 1] = (byte)((data_len << 8) >> 8);
            value[userId_len + 2] = (byte)(data_len >> 8);
            String noticeTopic = AliyunConfig.TRAIL_TOPIC + "/" + TAG_NOTICE + "/" + groupId + TAG_AUDIO;
            sendMqttMsg(value, noticeTopic);
        }
    }

    /**
     * Batch entries carry a msgHandle and a body; a single message carries its handle when it has
     * one, else null.
     */
    public abstract void receiveMessages(JSONArray jsonArray) throws JSONException;
    public abstract void receiveMessage(String msgHandle, JSONObject jsonObject) throws JSONException;

    public void delMessage(String msgHandle) {
        delMessage(new String[] {msgHandle});
    }

    public void delMessage(String[] msgHandleArr) {
        delMessage(msgHandleArr, 0);
    }

    /**
     * receiveDelayed is a wait in milliseconds before the first delete.
     */
    public void delMessage(String[] msgHandleArr, int receiveDelayed) {
        new Thread(new DelMessagesRunnable(msgHandleArr, receiveDelayed)).start();
    }

    private void sendMqttMsg(byte[] sendMsg, String topic) {
        // Each publish gets its own thread, so callers never block on the network.
        new Thread(new SendMqttMsgRunnable(sendMsg, topic)).start();
    }

    private class SendMqttMsgRunnable implements Runnable {
        private byte[] sendMsg;
        private String topic;

        public SendMqttMsgRunnable(byte[] msg, String topic) {
            sendMsg = msg;
            this.topic = topic;
        }

        @Override
        public void run() {
            if (sendMsg == null || sendMsg.length <= 0 || (topic == null || topic.isEmpty())) {
                return;
            }
            Log.v(TAG, "send msglength:" + sendMsg.length + ",userId:" + mUserId + ",topic:" + topic);
            if (topic != null) {
                MqttMessage message = new MqttMessage(sendMsg);
                // QoS 2 asks the broker for exactly-once delivery.
                message.setQos(2);
                try {
                    // Before the connect finishes, or after shutdown, the field is null and the
                    // message is dropped.
                    if (mMqttClient != null) {
                        mMqttClient.publish(topic, message);
                    }
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class InitMqttClientRunnable implements Runnable {
        @Override
        public void run() {
            initMqttClient();
        }
    }

    private class DelMessagesRunnable implements Runnable {
        private String[] mMsgHandles;
        private int mDelayed;

        public DelMessagesRunnable(String[] msgHandles, int delayed) {
            mMsgHandles = msgHandles;
            mDelayed = delayed;
        }

        @Override
        public void run() {
            if (mMsgHandles == null || mMsgHandles.length <= 0) {
                return;
            }
            Log.v(TAG, "DelMessages length:" + mMsgHandles.length);
            final String NEWLINE = "\n";
            if (mDelayed > 0) {
                try {
                    Thread.sleep(mDelayed);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            for (String item : mMsgHandles) {
                // The same time string goes into the query and into the signed text.
                String time = String.valueOf(System.currentTimeMillis());
                String url = AliyunConfig.ONS_HTTP_REST_URL + "message/?msgHandle=" + item + "&topic=" + AliyunConfig.TRAIL_TOPIC + "&time=" + time;
                // The signed text is topic, consumer ID, handle and time joined by newlines and
                // signed with the secret key; the headers carry the signature, access key and
                // consumer ID.
                String signature_string = AliyunConfig.TRAIL_TOPIC + NEWLINE
                        + AliyunConfig.TRAIL_CONSUMER_ID + NEWLINE + item + NEWLINE + time;
                String signature = AuthUtil.calSignature(signature_string.getBytes(Charset.forName("UTF-8")), AliyunConfig.SECRET_KEY);

                Request request = new Request.Builder().url(url)
                        .addHeader(AliyunConfig.KEY_SIGNATURE, signature)
                        .addHeader(AliyunConfig.KEY_ACCESSKEY, AliyunConfig.ACCESS_KEY)
                        .addHeader(AliyunConfig.KEY_CONSUMERID, AliyunConfig.TRAIL_CONSUMER_ID)
                        .delete().build();

                Call call = mHttpClient.newCall(request);
                try {
                    // execute blocks this worker thread; closing the response releases its
                    // connection.
                    Response response = call.execute();
                    if (response != null) {
                        Log.v(TAG, "DelMessagesRunnable statusCode:" + response.code());
                        response.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // A 10 ms pause separates successive delete requests.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
