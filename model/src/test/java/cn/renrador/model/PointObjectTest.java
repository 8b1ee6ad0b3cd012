/*
 * Checks PointObject's mapping between window pixels and pen coordinates. A touch is scaled up to
 * paper units and then replayed into a window of another size. Pen points take a scene offset only
 * once, and a custom scene sets both the size and the start.
 */
package cn.renrador.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.renrador.model.entity.TrailEntity;
import cn.renrador.model.symbol.SceneType;

@RunWith(RobolectricTestRunner.class)
public class PointObjectTest {

    /**
     * Rebuilds a point the way a stored one is replayed: only the paper coordinates pass through
     * the TrailEntity, and the scene and window size are set afresh.
     */
    private static PointObject replay(PointObject touch, SceneType scene, float winW, float winH) {
        TrailEntity trail = new TrailEntity();
        trail.setX(touch.originalX);
        trail.setY(touch.originalY);
        PointObject point = new PointObject(trail);
        point.setSceneType(scene);
        point.setWindowWidth(winW);
        point.setWindowHeight(winH);
        return point;
    }

    @Test
    public void windowPointsRoundTripThroughTheScene() {
        // P1 is 10500 x 14850: a touch at (100, 50) of a 700 x 990 window is (1500, 750) on paper,
        // and replayed 1.6 times larger it lands on (160, 80).
        PointObject touch = new PointObject(SceneType.P1, 100, 50, 700, 990);
        // x scales by 10500/700 = 15 and y by 14850/990 = 15, so 100 and 50 become 1500 and 750.
        assertEquals(1500, touch.originalX, 0.01f);
        assertEquals(750, touch.originalY, 0.01f);
        // The window is 1120 wide, so the scale back is 1120/10500 ≈ 0.1067, giving 1500 → 160 and
        // 750 → 80.
        PointObject point = replay(touch, SceneType.P1, 700 * 1.6f, 990 * 1.6f);
        assertEquals(160, point.getWindowX(), 0.01f);
        assertEquals(80, point.getWindowY(), 0.01f);
        // P7_H is the A5 paper turned anticlockwise: the window's x runs along the pen's y, and the
        // window's top is the paper's right edge (x = 7400).
        touch = new PointObject(SceneType.P7_H, 100, 0, 1050, 740);
        // Window x 100 × 10500/1050 gives pen y 1000, and window y 0 gives pen x 7400 − 0.
        assertEquals(7400, touch.originalX, 0.01f);
        assertEquals(1000, touch.originalY, 0.01f);
        point = replay(touch, SceneType.P7_H, 1050 * 1.6f, 740 * 1.6f);
        // Replayed, pen y 1000 × 1680/10500 = 160 becomes the window x, and pen x 7400 maps back
        // to the top, 0.
        assertEquals(160, point.getWindowX(), 0.01f);
        assertEquals(0, point.getWindowY(), 0.01f);
        // Without a scene size the coordinates pass unscaled.
        touch = new PointObject(SceneType.NOTHING, 12, 34, 700, 990);
        assertEquals(12, touch.getWindowX(), 0);
        assertEquals(34, touch.getWindowY(), 0);
    }

    @Test
    public void penPointsTakeTheSceneOffsetOnce() {
        // A fresh point has no scene and no window size.
        PointObject pen = new PointObject();
        // A live pen point uses the current tool.
        assertEquals(Integer.MAX_VALUE, pen.color);
        pen.originalX = 1100;
        pen.originalY = 2200;
        pen.setSceneType(SceneType.P1);
        pen.setOffset((short) 100, (short) 200);
        // The repeated call must not subtract again, so the point stays at (1000, 2000) rather
        // than (900, 1800).
        pen.setOffset((short) 100, (short) 200);
        assertEquals(1000, pen.originalX, 0);
        assertEquals(2000, pen.originalY, 0);
        // A 1050 x 1485 window is a tenth of P1's 10500 x 14850, so (1000, 2000) maps to (100,
        // 200).
        pen.setWindowWidth(1050);
        pen.setWindowHeight(1485);
        assertEquals(100, pen.getWindowX(), 0.01f);
        assertEquals(200, pen.getWindowY(), 0.01f);
        // A custom scene of 2000 x 1000 units starting at (500, 500).
        pen = new PointObject();
        pen.originalX = 1500;
        pen.originalY = 1000;
        // (1500, 1000) less the start (500, 500) is (1000, 500) within the scene; a 400 x 200
        // window over 2000 x 1000 units scales by 0.2, giving (200, 100).
        pen.setCustomScene((short) 2000, (short) 1000, (short) 500, (short) 500);
        assertEquals(SceneType.CUSTOM, pen.getSceneType());
        pen.setWindowWidth(400);
        pen.setWindowHeight(200);
        assertEquals(200, pen.getWindowX(), 0.01f);
        assertEquals(100, pen.getWindowY(), 0.01f);
    }
}
