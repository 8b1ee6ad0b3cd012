/*
 * Drives FileManageService, bound through FileApplicationTest.bind, against a StandInServer. One
 * test stores a selection of paths in the service's default settings, calls onStartCommand and
 * listens for the local broadcasts the service sends. The other test calls uploadPhoto through the
 * IFileManager interface with a recording UpLoadCallback. Both tests pump the main looper with
 * idleUntil until the awaited event or callback arrives, then read the stored bytes back through
 * getAccessUrl. The selection in settings is the state the test and the service share: uploaded
 * paths leave it, refused ones stay.
 */
package cn.renrador.file.services;

import static cn.renrador.file.qiniu.UpResourcesPortTest.get;
import static cn.renrador.file.qiniu.UpResourcesPortTest.idleUntil;
import static cn.renrador.file.qiniu.UpResourcesPortTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import cn.renrador.file.FileApplicationTest;
import cn.renrador.file.coursevideo.MockUser;
import cn.renrador.file.symbol.Keys;
import cn.renrador.filepersistent.IFileManager;
import cn.renrador.filepersistent.UpLoadCallback;
import cn.renrador.stubs.http.StandInServer;

import com.qiniu.android.http.ResponseInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = cn.renrador.file.FileApplication.class)
public class FileManageServiceTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private StandInServer server;
    private FileManageService service;
    /**
     * Filled by every receiver registered through receive. Receivers are never unregistered, so
     * the second half of the first test still has the first ones listening.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        service = FileApplicationTest.bind();
    }

    @After
    public void tearDown() {
        // Clears both properties so a wrong secret key or a real-services flag cannot carry into
        // the next test.
        System.clearProperty("renrador.qiniu.secretKey");
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
    }

    private void receive(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Registers on the service's LocalBroadcastManager, so only broadcasts the service sends
        // that way reach it.
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Drops the first 22 characters of the action, leaving names like UPLOAD_COMPLETE,
                // then joins every extra. A missing string extra prints null and a missing int
                // prints -1, e.g. TASK_END renrador-file null null -1 -1 -1.
                events.add(intent.getAction().substring(22) + " " + intent.getStringExtra(Keys.KEY_IDENT)
                        + " " + intent.getStringExtra(Keys.KEY_VALUE) + " " + intent.getStringExtra(Keys.KEY_PATH)
                        + " " + intent.getIntExtra(Keys.KEY_STATE, -1) + " " + intent.getIntExtra(Keys.KEY_PROGRESS, -1)
                        + " " + intent.getIntExtra(Keys.KEY_COUNT, -1));
            }
        }, filter);
    }

    /** A host's selection, with auto sync on, in the service's settings; then Android starts the service. */
    private void selectAndStart(String... paths) {
        // commit writes synchronously, so the selection and the auto sync flag are stored before
        // onStartCommand reads them.
        service.getSharedPreferences(Keys.KEY_DEFAULT_SETTING, Context.MODE_PRIVATE).edit().putBoolean(Keys.KEY_SETTING_FILE_AUTO_SYNC, true)
                .putStringSet(Keys.KEY_SELECT_UP_FILE, new HashSet<>(Arrays.asList(paths))).commit();
        // Called directly with a null intent and start id 1, so the service has to find its work
        // in the settings written above.
        service.onStartCommand(null, 0, 1);
    }

    private Set<String> selected() {
        return service.getSharedPreferences(Keys.KEY_DEFAULT_SETTING, Context.MODE_PRIVATE).getStringSet(Keys.KEY_SELECT_UP_FILE, null);
    }

    @Test
    public void uploadsTheSelectedFilesAndBroadcastsEachCallback() throws Exception {
        receive(Keys.ACTION_SERVICE_SEND_UPLOAD_COMPLETE, Keys.ACTION_SERVICE_SEND_UPLOAD_ERROR, Keys.ACTION_SERVICE_SEND_TASK_END);
        File pdf = dir.newFile("x.pdf"), jpg = dir.newFile("y.jpg"), txt = dir.newFile("z.txt");
        byte[] pdfData = write(pdf, 2000);
        write(jpg, 1000);
        selectAndStart(pdf.getPath(), jpg.getPath(), txt.getPath());
        // The pdf goes to renrador-file and the jpg to renrador-photo, so two TASK_END events, one
        // per bucket, end the wait. z.txt fits neither bucket and yields no event.
        idleUntil(() -> events.stream().filter(e -> e.startsWith("TASK_END")).count() == 2);
        String folder = MockUser.getUserKey(service);
        assertEquals(new HashSet<>(Arrays.asList(
                "UPLOAD_COMPLETE renrador-file " + folder + "/PDF/x.pdf null 3 -1 -1",
                "UPLOAD_COMPLETE renrador-photo " + folder + "/PHOTO/y.jpg null 3 -1 -1",
                "TASK_END renrador-file null null -1 -1 -1", "TASK_END renrador-photo null null -1 -1 -1")), new HashSet<>(events));
        // Both uploads succeeded, so the stored selection is now empty, with z.txt gone from it as
        // well.
        assertEquals(Collections.emptySet(), selected());
        assertArrayEquals(pdfData, (byte[]) get(service.getAccessUrl("renrador-file", folder + "/PDF/x.pdf")));

        // Progress, and an upload the server refuses stays selected.
        events.clear();
        receive(Keys.ACTION_SERVICE_SEND_UPLOAD_PROGRESS);
        System.setProperty("renrador.qiniu.secretKey", "wrong");
        selectAndStart(jpg.getPath());
        idleUntil(() -> events.contains("TASK_END renrador-photo null null -1 -1 -1"));
        // With the wrong secret key, the photo bucket reports UPLOAD_ERROR with state 4 and the
        // local path instead of a key.
        assertTrue(events.contains("UPLOAD_ERROR renrador-photo null " + jpg.getPath() + " 4 -1 -1"));
        // Progress events carry the path, no state (-1), a progress number and a count of 1 for
        // the single selected file.
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.matches("UPLOAD_PROGRESS renrador-photo null " + jpg.getPath() + " -1 \\d+ 1")));
        assertEquals(Collections.singleton(jpg.getPath()), selected());
    }

    /**
     * Records the last key, ResponseInfo and percent the upload reports. Setting cancel makes
     * isCancelled true whatever the superclass says.
     */
    private static class Callback extends UpLoadCallback {
        String key;
        ResponseInfo info;
        double percent;
        boolean cancel;

        @Override
        public void complete(String key, ResponseInfo info, JSONObject response) {
            this.key = key;
            this.info = info;
        }

        @Override
        public void progress(String key, double percent) {
            this.percent = percent;
        }

        @Override
        public boolean isCancelled() {
            return cancel || super.isCancelled();
        }
    }

    private Callback uploadPhoto(File file, boolean overwrite, boolean cancel) throws Exception {
        Callback callback = new Callback();
        callback.cancel = cancel;
        IFileManager manager = service;
        manager.uploadPhoto(file, overwrite, callback);
        // complete sets info, so the wait ends once the upload has finished, failed or been
        // cancelled.
        idleUntil(() -> callback.info != null);
        return callback;
    }

    @Test
    public void uploadPhotoThenTheAccessUrlGivesItsBytes() throws Exception {
        File photo = dir.newFile("p.jpg");
        byte[] data = write(photo, 5000);
        Callback callback = uploadPhoto(photo, true, false);
        assertTrue(callback.info.isOK());
        assertEquals(1.0, callback.percent, 0);
        String url = service.getAccessUrl("renrador-photo", callback.key);
        assertArrayEquals(data, (byte[]) get(url));
        // accessUrl2FileKey turns the access URL back into the key user-folder/PHOTO/p.jpg, and
        // gives null for a plain local path.
        assertEquals(MockUser.getUserKey(service) + "/PHOTO/p.jpg", service.accessUrl2FileKey(url));
        assertNull(service.accessUrl2FileKey(photo.getPath()));

        // Other bytes: true overwrites the key, false is refused with 614; a cancelled upload stores nothing.
        data = write(photo, 6000);
        assertTrue(uploadPhoto(photo, true, false).info.isOK());
        assertArrayEquals(data, (byte[]) get(url));
        write(photo, 6000);
        // With overwrite false and other bytes already stored under the key, the server answers
        // 614 and the URL keeps serving the previous upload.
        assertEquals(614, uploadPhoto(photo, false, false).info.statusCode);
        assertArrayEquals(data, (byte[]) get(url));
        File other = dir.newFile("q.jpg");
        write(other, 700000);
        // A callback cancelled from the start ends as cancelled, and the key then answers 404, so
        // nothing was stored.
        assertTrue(uploadPhoto(other, true, true).info.isCancelled());
        assertEquals("404", get(service.getAccessUrl("renrador-photo", MockUser.getUserKey(service) + "/PHOTO/q.jpg")));
    }
}
