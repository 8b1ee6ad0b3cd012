/*
 * Extends PenDataUtil with a helper that passes a Bluetooth GATT characteristic's current value
 * bytes to StringUtil.byte2String and returns the resulting String.
 */
package cn.renrador.core.module;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;

import cn.renrador.utils.StringUtil;

public class BlePenUtil extends PenDataUtil {
    public static final String TAG = BlePenUtil.class.getSimpleName();

    /**
     * 获取Characteristic数据
     */
    @SuppressLint("NewApi")
    public static String getCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        // getValue holds the bytes from the latest read or notification.
        return StringUtil.byte2String(characteristic.getValue());
    }
}
