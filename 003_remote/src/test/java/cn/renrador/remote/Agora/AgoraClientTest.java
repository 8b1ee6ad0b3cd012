package cn.renrador.remote.Agora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgoraClientTest {

    @Test
    public void createJoinLeave() {
        AgoraClient client = new AgoraClient(RuntimeEnvironment.getApplication());
        assertFalse(client.isJoin());
        client.join("g1");
        assertTrue(client.isJoin());
        assertEquals(0, client.muteLocalAudio(true));
        client.leave();
        assertFalse(client.isJoin());
    }
}
