/*
 * Maps a persisted integer to a paper scene with its size and orientation, and picks the scene for
 * a device and orientation. toSceneType reads a stored integer back and falls back to NOTHING,
 * while getSceneType chooses only between the P1 and P7 families.
 */
package cn.renrador.model.symbol;

/**
 * 纸张场景. Width and height are the paper in pen coordinates (units of 0.02 mm): P1 writes on
 * A4, 10500 x 14850, and P7 on A5, 7400 x 10500, both upright. The _H twins are the same paper
 * turned a quarter turn anticlockwise into landscape, so their width and height are swapped and
 * the pen's y axis runs along the width (see PointObject). NOTHING has no size; a CUSTOM size
 * comes from PointObject.setCustomScene. The values are persisted and must stay.
 */
public enum SceneType {
    NOTHING(0, 0, 0, false),
    CUSTOM(1, 0, 0, false),
    P1(2, 10500, 14850, false),
    P1_H(3, 14850, 10500, true),
    P7(4, 7400, 10500, false),
    P7_H(5, 10500, 7400, true);

    /**
     * The persisted code, unique per constant, which toSceneType matches against.
     */
    private final int value;
    private final int width;
    private final int height;
    private final boolean isHorizontal;

    SceneType(int value, int width, int height, boolean isHorizontal) {
        this.value = value;
        this.width = width;
        this.height = height;
        this.isHorizontal = isHorizontal;
    }

    public int getValue() {
        return value;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isHorizontal() {
        return isHorizontal;
    }

    /**
     * An unknown value gives NOTHING.
     */
    public static SceneType toSceneType(int value) {
        // Linear scan over the constants; the values are unique, so at most one can match.
        for (SceneType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return NOTHING;
    }

    /**
     * The scene of a device's paper: P1 for the USB pen, P7 for the Bluetooth pens and touch.
     */
    public static SceneType getSceneType(boolean isHorizontal, DeviceType deviceType) {
        // Only DeviceType.P1 gets the P1 family; every other device type, null included, falls
        // through to P7.
        if (deviceType == DeviceType.P1) {
            return isHorizontal ? P1_H : P1;
        }
        return isHorizontal ? P7_H : P7;
    }
}
