/*
 * Drives a RecordModule end to end under Robolectric with real bitmaps. A Host hands it frames on
 * request and collects its time and encoding-progress callbacks, and a sine wave stands in for the
 * microphone. The main looper is pumped by hand while frames are taken. The MP4 written to a
 * temporary folder is then checked with ffprobe and ffmpeg, run as external processes that must be
 * on the path. Frame counts come from Host.ticks, one per bitmap request, and the expected timings
 * assume 15 such frames per second.
 */
package cn.renrador.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import cn.renrador.core.module.RecordModule;
import cn.renrador.model.symbol.RecordState;
import cn.renrador.stubs.audio.SineMicrophone;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

import static org.robolectric.Shadows.shadowOf;

// Real (Skia) bitmaps, and canvases that draw.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class RecordModuleTest {
    static {
        // The host's part, as RecordBoardView's static block does it.
        System.loadLibrary("RecordImageUtil");
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stands in for the recorded view: the module reads frame through getRecordViewBitmap, and
     * ticks counts those reads so the test can tell how many frames were taken.
     */
    static class Host implements RecordModule.ImageRecordInterface {
        /**
         * Volatile because the test thread swaps frame and polls ticks while the module may use
         * them from another thread, so each side sees the other's writes.
         */
        volatile Bitmap frame;
        volatile int ticks;
        final List<Integer> seconds = new ArrayList<>();
        final List<Integer> codeStates = new ArrayList<>();

        public Bitmap getRecordViewBitmap() {
            ticks++;
            return frame;
        }

        public void onRecordTimeChange(int s) {
            seconds.add(s);
        }

        /**
         * The test treats 101 as the end of encoding: it waits for it and asserts every reported
         * value lies from 0 to 101.
         */
        public void onVideoCodeState(int state) {
            codeStates.add(state);
        }

        public void onRecordWarning(RecordState warning) {
        }
    }

    @Test
    public void recordsFramesAndMicrophoneIntoMp4() throws Exception {
        ShadowAudioRecord.setSource(new SineMicrophone(44100, 440));
        Host host = new Host();
        RecordModule module = new RecordModule(host);
        // An odd size is requested, yet the checks below expect a 320 x 240 file, the size of the
        // bitmaps.
        module.initVideoSize(321, 241);
        host.frame = solid(320, 240, Color.GREEN);
        module.setSaveVideoDir(tmp.getRoot().getPath());

        // A second start while running does not restart; it reports that recording is already
        // under way.
        assertEquals(RecordModule.STATE_RECORD_START_SUCCESS, module.startRecord());
        assertEquals(RecordModule.STATE_RECORD_RECORDING, module.startRecord());
        // At least ten green frames, then at least ten magenta ones, so both colors surely reach
        // the file.
        loop(20000, () -> host.ticks >= 10);
        host.frame = solid(320, 240, Color.MAGENTA);
        int green = host.ticks;
        loop(20000, () -> host.ticks >= green + 10);
        module.setIsPause(true);
        // Frames already under way may still arrive after pausing, so settled waits until the
        // count stays the same; the next 500 ms must then add none.
        int ticks = settled(() -> host.ticks);
        loop(500, null);
        assertEquals(ticks, host.ticks);
        module.setIsPause(false);
        loop(300, null);
        module.endRecord();
        // Encoding ends asynchronously; once 101 appears, the ticks read next are the final frame
        // count.
        loop(20000, () -> host.codeStates.contains(101));
        ticks = host.ticks;

        File[] files = tmp.getRoot().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("\\d{8}_\\d{6}\\.mp4"));
        // One frame more than the ticks, at 15 per second: with 30 ticks, 31 / 15 is about 2.07 s,
        // allowed to be off by 0.3 s.
        assertMp4(files[0], 320, 240, (ticks + 1) / 15f);
        // Frame 5 falls in the green run and frame ticks - 2 in the magenta run near the end; each
        // channel may differ by 12 after encoding and color conversion.
        assertArrayEquals(new int[]{0, 255, 0}, pixel(files[0], 5, 320, 240, 160, 120), 12);
        assertArrayEquals(new int[]{255, 0, 255}, pixel(files[0], ticks - 2, 320, 240, 160, 120), 12);
        // The last reported second is the frame count in whole seconds: 47 ticks give 47 / 15 = 3.
        assertEquals(ticks / 15, (int) host.seconds.get(host.seconds.size() - 1));
        assertEquals(101, (int) host.codeStates.get(host.codeStates.size() - 1));
        for (int state : host.codeStates) {
            assertTrue("progress " + state, state >= 0 && state <= 101);
        }
        assertTrue(module.getIsStopped());
    }

    static Bitmap solid(int w, int h, int color) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return bmp;
    }

    /** Runs the main looper for up to ms, or until done holds. */
    public static void loop(long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Each pass lets queued main-thread messages run, then sleeps 5 ms; with done null only
        // the time limit ends the loop.
        while (System.currentTimeMillis() < end && (done == null || !done.getAsBoolean())) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", done == null || done.getAsBoolean());
    }

    /** Runs the main looper until count stays the same for 300 ms, for at most 20 s; returns it. */
    public static int settled(IntSupplier count) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        int last;
        do {
            last = count.getAsInt();
            loop(300, null);
        } while (count.getAsInt() != last && System.currentTimeMillis() < end);
        return last;
    }

    public static byte[] run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Standard output is drained before waitFor, so a child writing more than the pipe holds
        // cannot stall; standard error is discarded for the same reason.
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        assertEquals(String.join(" ", cmd), 0, p.waitFor());
        return out.toByteArray();
    }

    /**
     * ffprobe: a video stream of w x h and an audio stream, both lasting about seconds. The merge
     * fills the first frame's audio with silence, so the microphone's audio runs about a frame
     * longer and the last frame is repeated to match it: a recording lasts about a frame more
     * than its ticks.
     */
    public static void assertMp4(File mp4, int w, int h, float seconds) throws Exception {
        // With csv=p=0 each stream prints as one comma-separated line, codec_type first and
        // duration last.
        String[] streams = new String(run("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_type,width,height,duration", "-of", "csv=p=0", mp4.getPath())).trim().split("\n");
        assertEquals(2, streams.length);
        for (String stream : streams) {
            String[] f = stream.split(",");
            if (f[0].equals("video")) {
                assertEquals(stream, w + "," + h, f[1] + "," + f[2]);
            } else {
                assertEquals(stream, "audio", f[0]);
            }
            // Duration is read from the last field, so it is found whatever fields an audio line
            // has between.
            assertEquals(stream, seconds, Float.parseFloat(f[f.length - 1]), 0.3f);
        }
        // The whole file decodes without an error.
        run("ffmpeg", "-v", "error", "-xerror", "-i", mp4.getPath(), "-f", "null", "-");
    }

    /** The RGB of one pixel of the given frame. */
    public static int[] pixel(File mp4, int frame, int w, int h, int x, int y) throws Exception {
        // The comma in eq(n,frame) is escaped because commas separate filters in ffmpeg's filter
        // syntax; the chosen frame comes out as packed RGB, three bytes per pixel.
        byte[] rgb = run("ffmpeg", "-v", "error", "-i", mp4.getPath(), "-vf", "select=eq(n\\," + frame + ")",
                "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-");
        assertEquals(w * h * 3, rgb.length);
        // Row-major offset: pixel (160, 120) of a 320-wide frame starts at (120 * 320 + 160) * 3 =
        // 115680.
        int i = (y * w + x) * 3;
        return new int[]{rgb[i] & 0xff, rgb[i + 1] & 0xff, rgb[i + 2] & 0xff};
    }

    static void assertArrayEquals(int[] expected, int[] actual, int delta) {
        // Only the expected length is walked; each channel may differ by delta, and a failure
        // shows the whole actual array.
        for (int i = 0; i < expected.length; i++) {
            assertEquals(java.util.Arrays.toString(actual), expected[i], actual[i], delta);
        }
    }
}
