/*
 * Carries one point's position, pen-down flag, color, width and key through plain getters and
 * setters; Gson reads and writes it by field name.
 */
package cn.renrador.model.entity;

/**
 * 点迹: one point of a stroke in scene coordinates, stored inside TrailsEntity's trails column.
 * The width is in scene units; color 0 marks an eraser point.
 */
public class TrailEntity {
    private String key;
    private float x;
    private float y;
    private boolean isDown;
    private int color;
    private float width;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public boolean getIsDown() {
        return isDown;
    }

    public void setIsDown(boolean isDown) {
        this.isDown = isDown;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * The JSON field is "width", taken from the field name, even though the accessors are spelled
     * getWdith and setWdith; renaming the field would change the stored JSON.
     */
    public float getWdith() {
        return width;
    }

    public void setWdith(float width) {
        this.width = width;
    }
}
