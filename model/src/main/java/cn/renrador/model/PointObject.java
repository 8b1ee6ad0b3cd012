/*
 * Holds one pen or touch point in scene coordinates and converts it to window coordinates for
 * drawing. The scene size comes from the SceneType, or from width and height when the scene is
 * CUSTOM. setOffset shifts the stored coordinates when the scene origin moves. A point is built
 * from a window touch, from a stored TrailEntity, or empty and filled field by field. It is then
 * given a window size before getWindowX and getWindowY are read.
 */
package cn.renrador.model;

import android.graphics.Paint;

import cn.renrador.model.entity.TrailEntity;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.model.symbol.SceneType;

/**
 * 笔点. originalX/Y are scene coordinates: the pen's own coordinates less the scene offset (pen
 * points) or a window point converted into the scene (touch). getWindowX/Y map them into the
 * window last set by setWindowWidth/Height, at call time, and are the exact inverse of the
 * window constructor:
 * upright scene   windowX = originalX * windowWidth / sceneWidth, windowY = originalY * windowHeight / sceneHeight;
 * _H scene        windowX = originalY * windowWidth / sceneWidth, windowY = (sceneHeight - originalX) * windowHeight / sceneHeight
 * (the paper turned a quarter turn anticlockwise: its right edge is at the top).
 * Without a scene size (NOTHING) or a window size, the coordinates pass unscaled.
 */
public class PointObject {
    public String key;
    public float originalX;
    public float originalY;
    /** 有笔触: the pen touches the paper. */
    public boolean isRoute;
    /** The pen is out of range. */
    public boolean isLeave;
    /** 0..1 */
    public float pressure;
    /** A stored line width in scene units; 0 uses the live pen weight. */
    public float weight;
    /** Integer.MAX_VALUE uses the current tool; 0 is an eraser point. */
    public int color = Integer.MAX_VALUE;
    public Paint paint;
    public float windowWidth;
    public float windowHeight;

    private DeviceType deviceType;
    /**
     * Starts as NOTHING, and setSceneType never stores null, so the scene-size lookups never meet
     * a null scene.
     */
    private SceneType sceneType = SceneType.NOTHING;
    /**
     * width and height count only for a CUSTOM scene; other scene types take their size from the
     * SceneType.
     */
    private short width;
    private short height;
    private short offsetX;
    private short offsetY;

    public PointObject() {
    }

    /**
     * A point of a window of the given size, converted into the scene.
     */
    public PointObject(SceneType sceneType, float windowX, float windowY, float windowWidth, float windowHeight) {
        setSceneType(sceneType);
        this.windowWidth = windowWidth;
        this.windowHeight = windowHeight;
        float sw = getSceneWidth(), sh = getSceneHeight();
        // If any size is missing, the window point is kept as is, so the result stays usable
        // before layout.
        if (sw <= 0 || sh <= 0 || windowWidth <= 0 || windowHeight <= 0) {
            originalX = windowX;
            originalY = windowY;
        } else if (this.sceneType.isHorizontal()) {
            originalY = windowX * sw / windowWidth;
            originalX = sh - windowY * sh / windowHeight;
        } else {
            originalX = windowX * sw / windowWidth;
            originalY = windowY * sh / windowHeight;
        }
    }

    /**
     * A stored point; the scene is set afterwards with setSceneType.
     */
    public PointObject(TrailEntity trail) {
        // The offset fields stay 0 here, so the stored coordinates are taken as already shifted
        // into the scene.
        key = trail.getKey();
        originalX = trail.getX();
        originalY = trail.getY();
        isRoute = trail.getIsDown();
        color = trail.getColor();
        weight = trail.getWdith();
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public SceneType getSceneType() {
        return sceneType;
    }

    public void setSceneType(SceneType sceneType) {
        this.sceneType = sceneType == null ? SceneType.NOTHING : sceneType;
    }

    /**
     * A CUSTOM scene of width x height pen units, starting at the offset.
     */
    public void setCustomScene(short width, short height, short offsetX, short offsetY) {
        this.sceneType = SceneType.CUSTOM;
        this.width = width;
        this.height = height;
        setOffset(offsetX, offsetY);
    }

    /**
     * The scene starts at (offsetX, offsetY) of the pen's area. The offset is taken off originalX/Y
     * at once (setting it again replaces the earlier one), so a stored point needs no offset later.
     */
    public void setOffset(short offsetX, short offsetY) {
        // Adds back the old offset before taking off the new one. E.g. x 500 with setOffset(100)
        // gives 400; a later setOffset(150) gives 400 + 100 - 150 = 350, the same as a single
        // offset of 150.
        originalX += this.offsetX - offsetX;
        originalY += this.offsetY - offsetY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public short getWidth() {
        return width;
    }

    public short getHeight() {
        return height;
    }

    public short getOffsetX() {
        return offsetX;
    }

    public short getOffsetY() {
        return offsetY;
    }

    public void setWindowWidth(float windowWidth) {
        this.windowWidth = windowWidth;
    }

    public void setWindowHeight(float windowHeight) {
        this.windowHeight = windowHeight;
    }

    public float getWindowX() {
        float sw = getSceneWidth(), sh = getSceneHeight();
        // Each axis checks only its own window size, so X can be scaled while Y still passes
        // through unscaled.
        if (sw <= 0 || sh <= 0 || windowWidth <= 0) {
            return originalX;
        }
        return (sceneType.isHorizontal() ? originalY : originalX) * windowWidth / sw;
    }

    public float getWindowY() {
        float sw = getSceneWidth(), sh = getSceneHeight();
        if (sw <= 0 || sh <= 0 || windowHeight <= 0) {
            return originalY;
        }
        return (sceneType.isHorizontal() ? sh - originalX : originalY) * windowHeight / sh;
    }

    private float getSceneWidth() {
        // For CUSTOM the short fields give the size. Their default of 0 makes the getters pass
        // coordinates unscaled until setCustomScene sets them.
        return sceneType == SceneType.CUSTOM ? width : sceneType.getWidth();
    }

    private float getSceneHeight() {
        return sceneType == SceneType.CUSTOM ? height : sceneType.getHeight();
    }
}
