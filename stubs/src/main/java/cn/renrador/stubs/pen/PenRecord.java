package cn.renrador.stubs.pen;

/**
 * Part of the pen device stand-ins (BlePen, UsbPen): the 8-byte record a pen sends for each
 * sample, 0x02 | status | x LE16 | y LE16 | pressure LE16.
 */
public final class PenRecord {
    /** tip touches the board */
    public static final int TOUCH = 0x11;
    /** pen in range above the board */
    public static final int HOVER = 0x10;
    /** pen out of range */
    public static final int LEAVE = 0x00;

    private PenRecord() {
    }

    public static byte[] encode(int status, int x, int y, int pressure) {
        return new byte[]{0x02, (byte) status, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8),
                (byte) pressure, (byte) (pressure >> 8)};
    }
}
