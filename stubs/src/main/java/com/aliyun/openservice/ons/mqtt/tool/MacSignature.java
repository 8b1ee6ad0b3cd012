package com.aliyun.openservice.ons.mqtt.tool;

import com.aliyun.openservices.ons.api.impl.authority.AuthUtil;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Aliyun's MQTT signature tool, which no registry serves: the MQTT password is
 * Base64(HmacSHA1(secretKey, text)), computed by ons-client's AuthUtil.
 */
public class MacSignature {
    public static String macSignature(String text, String secretKey) {
        return AuthUtil.calSignature(text.getBytes(StandardCharsets.UTF_8), secretKey);
    }
}
