/*
 * Settings shared by MQClient: topic, producer and consumer names, header names and service
 * endpoints.
 */
package cn.renrador.remote.Aliyun;

public class AliyunConfig {
    /**
     * ACCESS_KEY and SECRET_KEY start null and must be assigned before MQClient connects or
     * deletes messages.
     */
    public static String ACCESS_KEY;
    public static String SECRET_KEY;

    public static final String TRAIL_TOPIC = "RENRADOR_TRAIL_HB2";
    public static final String TRAIL_PRODUCER_ID = "PID_RENRADOR_TRAIL_HB2";
    /**
     * Prefix of every MQTT client ID and direct-message topic.
     */
    public static String TRAIL_CONSUMER_ID = "CID_RENRADOR_TRAIL_HB2";

    //接口相关路径和参数
    public static final String KEY_SIGNATURE = "Signature";
    public static final String KEY_ACCESSKEY = "AccessKey";
    public static final String KEY_CONSUMERID = "ConsumerId";
    public static final String KEY_PRODUCERID = "ProducerId";
    public static final String ONS_HTTP_REST_URL = "http://publictest-rest.ons.aliyun.com/";
    public static String ONS_MQTT_BROKER_URL = "tcp://beijing-mqtt.ons.aliyun.com:1883";

}
