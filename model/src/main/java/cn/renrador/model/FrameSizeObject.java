/*
 * Computes a letterboxed window for a scene inside a frame. Callers set the frame and scene fields
 * and call initWindowSize, then read the window fields or use getWindowScale and isHorizontal.
 */
package cn.renrador.model;

import cn.renrador.model.symbol.SceneType;

/**
 * 画板尺寸: fits a scene into a frame. initWindowSize finds the largest window of the scene's
 * aspect inside frameWidth x frameHeight and centres it (windowLeft, windowTop). The scene size
 * is that of sceneType when it has one, else sceneWidth x sceneHeight (a camera preview).
 */
public class FrameSizeObject {
    public int frameWidth;
    public int frameHeight;
    public int windowWidth;
    public int windowHeight;
    public int windowLeft;
    public int windowTop;
    public int sceneWidth;
    public int sceneHeight;
    public SceneType sceneType;

    public int getSceneWidth() {
        return sceneType != null && sceneType.getWidth() > 0 ? sceneType.getWidth() : sceneWidth;
    }

    public int getSceneHeight() {
        return sceneType != null && sceneType.getHeight() > 0 ? sceneType.getHeight() : sceneHeight;
    }

    public void initWindowSize() {
        int sw = getSceneWidth(), sh = getSceneHeight();
        // Without a positive scene size the window fields keep their old values, which avoids a
        // division by zero.
        if (sw <= 0 || sh <= 0) return;
        // The smaller ratio makes the scene fit on both axes. E.g. frame 1000x800 and scene
        // 400x300: scale = min(2.5, 2.67) = 2.5, window 1000x750, left 0, top 25.
        float scale = Math.min(frameWidth / (float) sw, frameHeight / (float) sh);
        windowWidth = (int) (sw * scale);
        windowHeight = (int) (sh * scale);
        windowLeft = (frameWidth - windowWidth) / 2;
        windowTop = (frameHeight - windowHeight) / 2;
    }

    /**
     * Window pixels per scene unit.
     */
    public float getWindowScale() {
        int sw = getSceneWidth();
        // Gives 0 while there is no scene width, rather than dividing by zero.
        return sw > 0 ? windowWidth / (float) sw : 0;
    }

    /**
     * The scene is landscape.
     */
    public boolean isHorizontal() {
        return getSceneWidth() > getSceneHeight();
    }
}
