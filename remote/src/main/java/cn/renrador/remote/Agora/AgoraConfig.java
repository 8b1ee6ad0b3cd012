/*
 * App ID that AgoraClient uses to create the engine and join channels.
 */
package cn.renrador.remote.Agora;

public class AgoraConfig {
    public static final String KEY_VENDOR = "YOUR_AGORA_APP_ID";
}
