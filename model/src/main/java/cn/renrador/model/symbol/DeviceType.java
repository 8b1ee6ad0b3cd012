/*
 * Ties each device type to a stored number, a short ident and a Bluetooth flag. It offers lookups
 * from a stored value and from a pen's hardware code.
 */
package cn.renrador.model.symbol;

/**
 * 设备类型. The value is stored in NoteEntity.deviceType; TOUCH is 0, the type a new note gets
 * before a pen is known. The values of the Bluetooth types are the hardware codes the pen reports
 * in the low byte of its hardware version. The ident names the device in point keys, note titles
 * and firmware file names.
 */
public enum DeviceType {
    TOUCH(0, "T", false),
    P1(1, "P1", false),
    P7(2, "P7", true),
    ELITE(3, "Elite", true),
    ELITE_PLUS(4, "ElitePlus", true);

    private final int value;
    private final String deviceIdent;
    private final boolean isBleDevice;

    DeviceType(int value, String deviceIdent, boolean isBleDevice) {
        this.value = value;
        this.deviceIdent = deviceIdent;
        this.isBleDevice = isBleDevice;
    }

    public int getValue() {
        return value;
    }

    public String getDeviceIdent() {
        return deviceIdent;
    }

    public boolean isBleDevice() {
        return isBleDevice;
    }

    /**
     * An unknown value gives TOUCH, never null.
     */
    public static DeviceType toDeviceType(int value) {
        // values() copies the five constants on each call, so the scan stays short.
        for (DeviceType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return TOUCH;
    }

    /**
     * The Bluetooth type with this hardware code; an unknown code gives P7.
     */
    public static DeviceType getBleType(byte code) {
        for (DeviceType type : values()) {
            // The byte is masked to 0..255 so a negative byte cannot match by sign. Only Bluetooth
            // types can match, so code 1 gives P7 rather than P1, and code 3 gives ELITE.
            if (type.isBleDevice && type.value == (code & 0xff)) {
                return type;
            }
        }
        return P7;
    }
}
