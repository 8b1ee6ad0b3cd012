/*
 * Checks that FrameSizeObject.initWindowSize fits a scene into the frame, keeps its aspect ratio
 * and centres it. It covers a scene sized by a SceneType and one sized by raw scene fields.
 */
package cn.renrador.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.renrador.model.symbol.SceneType;

@RunWith(RobolectricTestRunner.class)
public class FrameSizeObjectTest {

    @Test
    public void sceneIsFittedIntoTheFrameAndCentred() {
        FrameSizeObject size = new FrameSizeObject();
        size.sceneType = SceneType.P7;
        size.frameWidth = 1000;
        size.frameHeight = 1000;
        // The width scale 1000/7400 ≈ 0.135 and the height scale 1000/10500 ≈ 0.095; the smaller
        // one wins, so the width is 7400 × 0.095, truncated to 704, and left is (1000 − 704) / 2 =
        // 148.
        size.initWindowSize();
        // 7400 x 10500 fits by its height: 704 x 1000, centred 148 px from the left.
        assertEquals(704, size.windowWidth);
        assertEquals(1000, size.windowHeight);
        assertEquals(148, size.windowLeft);
        assertEquals(0, size.windowTop);
        assertEquals(1000 / 10500f, size.getWindowScale(), 0.0005f);
        assertFalse(size.isHorizontal());

        // Without a scene type the scene fields are used, as for the camera preview.
        size = new FrameSizeObject();
        size.sceneWidth = 1600;
        size.sceneHeight = 900;
        size.frameWidth = 800;
        size.frameHeight = 600;
        // The scales are 800/1600 = 0.5 and 600/900 ≈ 0.67; 0.5 wins, giving 800 x 450 and a top
        // of (600 − 450) / 2 = 75.
        size.initWindowSize();
        assertEquals(800, size.windowWidth);
        assertEquals(450, size.windowHeight);
        assertEquals(0, size.windowLeft);
        assertEquals(75, size.windowTop);
        assertEquals(0.5f, size.getWindowScale(), 0);
        // A scene wider than it is tall is expected to report horizontal.
        assertTrue(size.isHorizontal());
    }
}
