/*
 * Checks the int lookups of DeviceType and SceneType. A stored value maps back to its constant,
 * and unknown values fall back to a default rather than null. It also checks which paper a device
 * and orientation pick, and that a landscape twin swaps width and height.
 */
package cn.renrador.model.symbol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TypeLookupTest {

    @Test
    public void deviceTypesAreFoundByValueAndHardwareCode() {
        // New notes are type 0, which must be TOUCH; unknown values never give null.
        assertEquals(DeviceType.TOUCH, DeviceType.toDeviceType(0));
        assertEquals(DeviceType.ELITE, DeviceType.toDeviceType(DeviceType.ELITE.getValue()));
        // 99 matches no device, so the default TOUCH comes back.
        assertEquals(DeviceType.TOUCH, DeviceType.toDeviceType(99));
        // The low byte of the hardware version names a Bluetooth pen; anything else is a P7.
        assertEquals(DeviceType.ELITE_PLUS, DeviceType.getBleType((byte) DeviceType.ELITE_PLUS.getValue()));
        // P1's value is not a Bluetooth pen code, so it also gives P7.
        assertEquals(DeviceType.P7, DeviceType.getBleType((byte) DeviceType.P1.getValue()));
        assertEquals(DeviceType.P7, DeviceType.getBleType((byte) 0xff));
        assertFalse(DeviceType.P1.isBleDevice());
        assertTrue(DeviceType.ELITE.isBleDevice());
    }

    @Test
    public void sceneTypesAreFoundByValueAndDevice() {
        // Every constant round-trips through its value, so values must stay unique.
        for (SceneType type : SceneType.values()) {
            assertEquals(type, SceneType.toSceneType(type.getValue()));
        }
        // -1 is no scene value and falls back to NOTHING.
        assertEquals(SceneType.NOTHING, SceneType.toSceneType(-1));
        assertEquals(SceneType.P1_H, SceneType.getSceneType(true, DeviceType.P1));
        // Any device other than P1, here a Bluetooth pen, gets the upright P7 paper when not
        // horizontal.
        assertEquals(SceneType.P7, SceneType.getSceneType(false, DeviceType.ELITE_PLUS));
        // A landscape twin is the same paper turned.
        assertEquals(SceneType.P1.getWidth(), SceneType.P1_H.getHeight());
        assertEquals(SceneType.P1.getHeight(), SceneType.P1_H.getWidth());
    }
}
