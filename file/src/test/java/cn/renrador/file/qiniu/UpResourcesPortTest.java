/*
 * Exercises UpResourcesPort against a StandInServer that is started before each test and stopped
 * after it. upload builds a port for user1, hands it the paths and pumps the main looper until
 * taskEnd arrives. It returns complete and taskEnd as text and collects progress into the shared
 * progress list. The single test checks which extensions each bucket accepts, where keys land
 * (user1/PHOTO, user1/PDF, user1/WORD), how a file is renamed when its key already holds other
 * bytes, and what is reported for a refused token. write, idleUntil and get are public static so
 * FileManageServiceTest can reuse them.
 */
package cn.renrador.file.qiniu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.renrador.stubs.http.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpResourcesPortTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private StandInServer server;

    /** Writes size random bytes to file (shared with the other file tests). */
    public static byte[] write(File file, int size) throws IOException {
        byte[] data = new byte[size];
        // The bytes are random, so a second write to the same file almost surely differs from what
        // was stored; the rename and overwrite cases rely on that.
        new Random().nextBytes(data);
        // Creates any missing parent folders, so callers may pass a file in a folder that does not
        // exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return data;
    }

    /** Qiniu and AsyncTask deliver their callbacks through the main looper. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Gives the condition 30 seconds. Each round runs the queued main-looper tasks, then
        // sleeps 5 ms so background upload threads can post more.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            // Fails the test once the deadline passes, instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** The body of a GET, or the status code as text when it is not 200. */
    public static Object get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A non-200 reply comes back as a String such as "404", so callers cast the result to
        // byte[] only where they expect the file to exist.
        if (connection.getResponseCode() != 200) {
            return String.valueOf(connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        // Clears the key a test sets to force a refusal, so later tests sign with the normal one.
        System.clearProperty("renrador.qiniu.secretKey");
        server.stop();
    }

    /**
     * Not cleared between upload calls, so within one test it holds the progress of every upload,
     * in order.
     */
    private final List<String> progress = new ArrayList<>();

    /** Uploads the paths and returns complete and taskEnd as text; progress goes to progress. */
    private List<String> upload(String bucket, String... paths) throws Exception {
        final List<String> events = new ArrayList<>();
        UpResourcesPort port = new UpResourcesPort("user1", new UpResourcesPort.UploadStatusCallback() {
            public void complete(String key, int status) {
                events.add("complete " + key + " " + status);
            }

            public void progress(String path, int currentProgress, int remain) {
                progress.add(path + " " + currentProgress + " " + remain);
            }

            public void taskEnd() {
                events.add("taskEnd");
            }
        });
        // Passes a mutable ArrayList rather than the fixed-size list that Arrays.asList returns.
        port.uploadFile(bucket, new ArrayList<>(Arrays.asList(paths)));
        // complete events arrive before taskEnd, so waiting for taskEnd means the whole list has
        // been reported.
        idleUntil(() -> events.contains("taskEnd"));
        return events;
    }

    @Test
    public void uploadsAllowedTypesPerBucketRenamesExistingKeysAndReportsRefusals() throws Exception {
        File a = dir.newFile("a.jpg"), b = dir.newFile("b.png"), c = dir.newFile("c.pdf");
        byte[] aData = write(a, 3000), bData = write(b, 100000);
        write(c, 500);
        // c.pdf sits between the photos. The photo bucket skips it with no complete event and no
        // progress. The remain count in progress is 3 while a.jpg uploads and 1 while b.png, the
        // third path, uploads.
        List<String> events = upload("renrador-photo", a.getPath(), c.getPath(), b.getPath());
        assertEquals(Arrays.asList("complete user1/PHOTO/a.jpg 3", "complete user1/PHOTO/b.png 3", "taskEnd"), events);
        assertTrue(progress.toString(), progress.stream().anyMatch(p -> p.matches(".*/a.jpg \\d+ 3")));
        assertEquals(b.getPath() + " 100 1", progress.get(progress.size() - 1));
        assertFalse(progress.toString().contains("c.pdf"));
        assertArrayEquals(aData, (byte[]) get(QiniuConfig.getTokenUrl("user1/PHOTO/a.jpg", "renrador-photo")));
        assertArrayEquals(bData, (byte[]) get(QiniuConfig.getTokenUrl("user1/PHOTO/b.png", "renrador-photo")));

        // The file bucket takes documents only.
        File d = dir.newFile("d.docx");
        write(d, 700);
        events = upload("renrador-file", a.getPath(), c.getPath(), d.getPath());
        assertEquals(Arrays.asList("complete user1/PDF/c.pdf 3", "complete user1/WORD/d.docx 3", "taskEnd"), events);

        // Other bytes under an existing key: 614, the file is renamed name-xxxxx.ext and uploaded again.
        byte[] newData = write(a, 2000);
        events = upload("renrador-photo", a.getPath());
        assertEquals(2, events.size());
        String complete = events.get(0);
        assertTrue(complete, complete.matches("complete user1/PHOTO/a-[0-9a-f]{5}\\.jpg 3"));
        // "complete user1/PHOTO/" is 21 characters and "a-xxxxx.jpg" is 11 more, so characters 21
        // to 32 are the renamed file name.
        String renamed = complete.substring(21, 32);
        // The local file is renamed too, so the old path is gone and the new name lies in the same
        // folder.
        assertFalse(a.exists());
        assertArrayEquals(newData, java.nio.file.Files.readAllBytes(new File(dir.getRoot(), renamed).toPath()));
        assertArrayEquals(newData, (byte[]) get(QiniuConfig.getTokenUrl("user1/PHOTO/" + renamed, "renrador-photo")));
        // The first upload's bytes stay under the original key; the renamed copy does not replace
        // them.
        assertArrayEquals(aData, (byte[]) get(QiniuConfig.getTokenUrl("user1/PHOTO/a.jpg", "renrador-photo")));

        // A token the server refuses: UPLOAD_ERROR with the local path.
        System.setProperty("renrador.qiniu.secretKey", "wrong");
        events = upload("renrador-photo", b.getPath());
        // Only the refused file produces a complete, with status 4, whereas the stored uploads
        // above report status 3 with their key.
        assertEquals(Arrays.asList("complete " + b.getPath() + " 4", "taskEnd"), events);
    }
}
