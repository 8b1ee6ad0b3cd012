/*
 * Runs two TrailsMQClient instances against a local MQTT broker and checks what each hands to its
 * listener. That covers group and point-to-point messages, stroke points with a pen-up point
 * added, photos, backgrounds, commands, chunked audio and reconnecting after shutdown. A second
 * test feeds pulled HTTP batches straight into receiveMessages and checks, through
 * OnsRest.deleted(), which message handles are deleted and when. Listener callbacks need the main
 * looper idled, which is why every wait goes through await.
 */
package cn.renrador.remote.Aliyun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.renrador.model.TrailObject;
import cn.renrador.model.TrailPhotoObject;
import cn.renrador.model.interfaces.Listeners;
import cn.renrador.stubs.http.OnsRest;
import cn.renrador.stubs.http.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Two clients on the local broker (mosquitto on 127.0.0.1:1883).
 */
@RunWith(RobolectricTestRunner.class)
public class TrailsMQClientTest {

    @BeforeClass
    public static void broker() {
        // Set before any client is built; the fields are static, so every test shares them.
        AliyunConfig.ONS_MQTT_BROKER_URL = "tcp://127.0.0.1:1883";
        AliyunConfig.ACCESS_KEY = "ak";
        AliyunConfig.SECRET_KEY = "sk";
    }

    /**
     * Polls for up to 30 s, idling the main looper each round so queued callbacks run, then idles
     * once more and fails if the condition still does not hold.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    static class Recorder implements Listeners.OnTrailsClientChangeListener {
        /**
         * Synchronized lists, so the client may add while the test reads.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final List<byte[]> audio = Collections.synchronizedList(new ArrayList<byte[]>());

        public void receiveTrail(TrailObject t) {
            // One line per event, so a whole sequence can be compared with a list.
            events.add("trail " + t.key + " " + t.page + " " + t.color + " " + t.isDown + " " + t.x + " " + t.y + " " + t.w);
        }

        public void receiveAudio(byte[] data) {
            audio.add(data);
        }

        public void receivePhoto(TrailPhotoObject p) {
            events.add("photo " + p.k + " " + p.b + " " + p.page);
        }

        public void receiveBg(TrailPhotoObject p) {
            events.add("bg " + p.k + " " + p.b + " " + p.color);
        }

        public void receiveCommand(int page, int type, int value, String userId) {
            events.add("cmd " + page + " " + type + " " + value + " " + userId);
        }
    }

    static TrailsMQClient connect(String userId, String groupId, Recorder recorder) throws InterruptedException {
        final TrailsMQClient client = new TrailsMQClient();
        client.setUserId(userId);
        client.setGroupId(groupId);
        client.setIsMqttSubscribe(true);
        client.setOnReceivePointChangeListener(recorder);
        // init connects; the wait polls getMqttIsComplete rather than assuming init has finished
        // connecting.
        client.init();
        await(client::getMqttIsComplete);
        return client;
    }

    /**
     * Builds the wire JSON by hand; a null data leaves out the Data key, which turns the message
     * into a command.
     */
    static String msg(String userId, int page, int type, int color, String data) {
        return "{\"UserID\":\"" + userId + "\",\"Page\":" + page + ",\"Type\":" + type + ",\"Color\":" + color
                + (data == null ? "" : ",\"Data\":" + data) + "}";
    }

    @Test
    public void twoClientsExchangeTrailsPhotosCommandsAndAudio() throws Exception {
        // The nanoTime suffix keeps group and user ids unique per run on a shared broker.
        String n = String.valueOf(System.nanoTime()), g = "g" + n, ua = "a" + n, ub = "b" + n;
        final Recorder ra = new Recorder(), rb = new Recorder();
        TrailsMQClient a = connect(ua, g, ra), b = connect(ub, g, rb);

        // Two points give three events: each point down, then the last point again as pen-up.
        a.sendMessages2group(msg(ua, 2, 0, 255, "[{\"x\":1.5,\"y\":2,\"w\":3},{\"x\":4,\"y\":5,\"w\":3}]"), g);
        await(() -> rb.events.size() == 3);
        String key = TrailObject.TAG + "_" + ua;
        assertEquals(Arrays.asList("trail " + key + " 2 255 true 1.5 2.0 3.0", "trail " + key + " 2 255 true 4.0 5.0 3.0",
                "trail " + key + " 2 255 false 4.0 5.0 3.0"), rb.events);

        // Sent to b's user id, which is its point-to-point topic.
        a.sendMessages2target(msg(ua, 3, 1, 0, "{\"k\":\"p.jpg\",\"b\":\"renrador-photo\"}"), ub);
        await(() -> rb.events.size() == 4);
        // A background with an empty Data object reports a null key and bucket and keeps its
        // colour.
        b.sendMessages2group(msg(ub, 0, 3, 0xff0000ff, "{}"), g);
        await(() -> ra.events.size() == 1);
        // With no Data this is a command: page 1, type 200, and Color 1 becomes the value.
        b.sendMessages2target(msg(ub, 1, 200, 1, null), ua);
        await(() -> ra.events.size() == 2);
        assertEquals("photo p.jpg renrador-photo 3", rb.events.get(3));
        // a's own group stroke is not echoed back to it, so a holds only b's two messages.
        assertEquals(Arrays.asList("bg null null " + 0xff0000ff, "cmd 1 200 1 " + ub), ra.events);

        // Ten chunks make one frame; the sender skips its own frame.
        byte[] all = new byte[1600];
        for (int i = 0; i < 10; i++) {
            byte[] chunk = new byte[160];
            Arrays.fill(chunk, (byte) i);
            System.arraycopy(chunk, 0, all, i * 160, 160);
            // Each 160-byte chunk is buffered, and after ten chunks one 1600-byte frame is
            // delivered.
            a.sendAudio2group(chunk, g);
        }
        await(() -> rb.audio.size() == 1);
        // The frame is the chunks joined in the order they were sent.
        assertArrayEquals(all, rb.audio.get(0));

        // After shutdown the client reports not connected, and init on the same object connects
        // again.
        b.shutdown();
        assertFalse(b.getMqttIsComplete());
        b.init();
        await(b::getMqttIsComplete);
        // Type 2 without Data is a command too.
        a.sendMessages2group(msg(ua, 5, 2, 0, null), g);
        await(() -> rb.events.size() == 5);
        assertEquals("cmd 5 2 0 " + ua, rb.events.get(4));
        // Gives any late echo to a time to arrive before the checks below.
        Thread.sleep(200);
        assertEquals(2, ra.events.size());
        // a never receives its own audio frame.
        assertEquals(0, ra.audio.size());
        a.shutdown();
        b.shutdown();
    }

    /**
     * One HTTP-pulled message: a handle used for deletion and the raw body.
     */
    static JSONObject pulled(String handle, String body) throws Exception {
        return new JSONObject().put("msgHandle", handle).put("body", body);
    }

    @Test
    public void guardedPathsAndOwnHandlesDeletedOverRest() throws Exception {
        StandInServer server = StandInServer.start();
        System.setProperty("renrador.ons.accessKey", "ak");
        System.setProperty("renrador.ons.secretKey", "sk");
        try {
            String n = String.valueOf(System.nanoTime()), g = "g" + n, ua = "a" + n, ub = "b" + n;
            final Recorder rb = new Recorder();
            // a has no listener, so its receiveMessage call below must neither hand anything on
            // nor throw.
            TrailsMQClient a = connect(ua, g, null), b = connect(ub, g, rb);
            // No listener: nothing is handed on.
            a.receiveMessage(null, new JSONObject(msg(ub, 0, 10, 0, null)));
            // Empty text, empty target and empty group are not sent.
            a.sendMessages2group("", g);
            a.sendMessages2target(msg(ua, 0, 10, 0, null), "");
            a.sendMessages2group(msg(ua, 0, 11, 0, null), "");
            // The only valid send of the four, so b's first event is type 12.
            a.sendMessages2target(msg(ua, 0, 12, 0, null), ub);
            await(() -> rb.events.size() == 1);

            // An HTTP batch: own message kept for deletion, repeated handle skipped, a body that is
            // not JSON deleted at once and the rest of the batch read; an empty handle ends a batch.
            b.receiveMessages(new JSONArray().put(pulled(n + "h1", msg(ub, 0, 2, 0, null)))
                    .put(pulled(n + "h2", msg(ua, 4, 2, 0, null))).put(pulled(n + "h2", msg(ua, 5, 2, 0, null)))
                    .put(pulled(n + "h3", "not json")).put(pulled(n + "h4", msg(ua, 6, 2, 0, null))));
            // The empty handle stops this batch at once, so neither page 7 nor page 8 is read.
            b.receiveMessages(new JSONArray().put(pulled("", msg(ua, 7, 2, 0, null))).put(pulled(n + "h5", msg(ua, 8, 2, 0, null))));
            // The non-JSON body h3 is deleted right away, unlike b's own message h1.
            await(() -> OnsRest.deleted().contains(n + "h3"));
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            // h1 is b's own and is skipped; h2 is read once although it came twice; h3 is not
            // JSON; so only pages 4 and 6 follow the earlier 12.
            assertEquals(Arrays.asList("cmd 0 12 0 " + ua, "cmd 4 2 0 " + ua, "cmd 6 2 0 " + ua), rb.events);
            // b's own handle is kept until shutdown rather than deleted on arrival.
            assertFalse(OnsRest.deleted().contains(n + "h1"));

            b.shutdown();
            // Shutting down deletes the own handles b kept.
            await(() -> OnsRest.deleted().contains(n + "h1"));
            a.shutdown();
            HashSet<String> mine = new HashSet<>();
            for (String h : OnsRest.deleted()) {
                if (h.startsWith(n)) mine.add(h);
            }
            // Only h1 and h3 are ever deleted; the handles of messages that were handed on, h2 and
            // h4, are not.
            assertEquals(new HashSet<>(Arrays.asList(n + "h1", n + "h3")), mine);
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }
}
