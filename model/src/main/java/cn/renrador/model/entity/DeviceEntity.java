/*
 * Holds a pen's name, address, type and versions. Equality and hash both follow the address alone,
 * so one pen counts once in sets and lookups whatever its name or type.
 */
package cn.renrador.model.entity;

import android.bluetooth.BluetoothDevice;

import cn.renrador.model.symbol.DeviceType;

/**
 * 笔设备. Plain fields only, so that Gson can store it as the last device and read it back.
 * Devices are equal by address. The type is never null: a new device is a P7 until the pen reports
 * its hardware version.
 */
public class DeviceEntity {
    private String name;
    private String address;
    private DeviceType deviceType = DeviceType.P7;
    private int hardwareVer;
    private int firmwareVer;

    /**
     * Gson can build instances through this no-argument constructor, so the field initializer runs
     * and a stored device that lacks a type still reads back as P7.
     */
    private DeviceEntity() {
    }

    public DeviceEntity(String name, String address, DeviceType deviceType) {
        this.name = name;
        this.address = address;
        setDeviceType(deviceType);
    }

    /**
     * getName may return null for a device that has not reported a name.
     */
    public DeviceEntity(BluetoothDevice device) {
        this(device.getName(), device.getAddress(), DeviceType.P7);
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        // A null argument leaves the current type in place, which is P7 for a new instance.
        if (deviceType != null) {
            this.deviceType = deviceType;
        }
    }

    public void setHardwareVer(int hardwareVer) {
        this.hardwareVer = hardwareVer;
    }

    public void setFirmwareVer(int firmwareVer) {
        this.firmwareVer = firmwareVer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceEntity)) return false;
        String other = ((DeviceEntity) o).address;
        return address == null ? other == null : address.equals(other);
    }

    @Override
    public int hashCode() {
        return address == null ? 0 : address.hashCode();
    }
}
