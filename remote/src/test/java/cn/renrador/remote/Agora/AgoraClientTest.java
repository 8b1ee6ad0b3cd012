/*
 * Checks AgoraClient's joined state across join and leave, and that MessageHandler forwards each
 * engine callback only after a listener is set. The listener is a dynamic proxy that records each
 * method name with its arguments. The expected list therefore fixes which listener method each
 * engine event maps to, which arguments pass through and the order of the calls.
 */
package cn.renrador.remote.Agora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.agora.rtc.IRtcEngineEventHandler;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        // Muting while joined returns 0.
        assertEquals(0, client.muteLocalAudio(true));
        client.leave();
        assertFalse(client.isJoin());
    }

    @Test
    public void messageHandlerForwardsEngineEvents() {
        final List<String> calls = new ArrayList<>();
        // Records each call as its name plus Arrays.toString(args) and returns null, which the
        // void listener methods ignore.
        AgoraEventListener listener = (AgoraEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AgoraEventListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + Arrays.toString(args));
                    return null;
                });
        MessageHandler handler = new MessageHandler();
        // Arrives before any listener is set and must be dropped: the expected list holds only one
        // onUserJoined.
        handler.onUserJoined(7, 20);
        handler.setEventListener(listener);
        handler.onUserJoined(7, 20);
        // Only the uid is forwarded; the reason 1 does not appear in the recorded arguments.
        handler.onUserOffline(7, 1);
        handler.onUserMuteVideo(7, true);
        handler.onFirstRemoteVideoDecoded(7, 640, 480, 30);
        IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        // Arrives at the listener as onUpdateSessionStats with the same stats object.
        handler.onRtcStats(stats);
        handler.onLeaveChannel(stats);
        handler.onError(17);
        assertEquals(Arrays.asList("onUserJoined[7, 20]", "onUserOffline[7]", "onUserMuteVideo[7, true]",
                "onFirstRemoteVideoDecoded[7, 640, 480, 30]", "onUpdateSessionStats[" + stats + "]",
                "onLeaveChannel[" + stats + "]", "onError[17]"), calls);
    }
}
