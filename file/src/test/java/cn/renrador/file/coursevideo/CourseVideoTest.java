/*
 * Tests the course-video part of the file module under Robolectric. DbService is checked for
 * storing, ordering, updating and deleting CourseVideo rows, and DbHelper for handing transactions
 * to two threads. Qiniu.upload is checked for sending a real file to the HTTP server started by
 * StandInServer and reporting progress and outcome as local broadcasts. The upload helper collects
 * broadcast types until a final 1 or -1 arrives. The upload test then checks the share URL from
 * Qiniu.getVideoUrl, the image URL, and the stored bytes read back through
 * QiniuConfig.getTokenUrl.
 */
package cn.renrador.file.coursevideo;

import static cn.renrador.file.qiniu.UpResourcesPortTest.get;
import static cn.renrador.file.qiniu.UpResourcesPortTest.idleUntil;
import static cn.renrador.file.qiniu.UpResourcesPortTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import cn.renrador.file.qiniu.QiniuConfig;
import cn.renrador.stubs.http.StandInServer;
import cn.renrador.utils.MD5Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CourseVideoTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    private static CourseVideo video(int id, String path, String createdTime) {
        CourseVideo video = new CourseVideo();
        video.id = id;
        video.path = path;
        // The size is ten times the id, so the row with id 1 must read back size 10.
        video.size = 10 * id;
        video.createdTime = createdTime;
        video.status = CourseVideo.STATUS_UNUPLOADED;
        return video;
    }

    @Test
    public void dbServiceKeepsCourseVideos() {
        DbService.addCourseVideo(context, video(1, "/v/a.mp4", "2024-01-02 10:00:00"));
        DbService.addCourseVideo(context, video(2, "/v/b.mp4", "2024-03-01 09:00:00"));
        DbService.addCourseVideo(context, video(3, "/v/c.mp4", "2023-12-31 23:59:59"));
        List<CourseVideo> list = DbService.getCourseVideos(context);
        // Rows come back sorted by createdTime, newest first, whatever the insertion order.
        assertEquals("/v/b.mp4 /v/a.mp4 /v/c.mp4", list.get(0).path + " " + list.get(1).path + " " + list.get(2).path);
        CourseVideo a = DbService.getCourseVideo(context, "/v/a.mp4");
        assertEquals(1, a.id);
        assertEquals(10, a.size);
        assertEquals("a.mp4", a.getFileName());
        // aid survives the path change below, so the row can still be found by it afterwards.
        assertEquals("/v/a.mp4", DbService.getCourseVideo(context, a.aid).path);

        DbService.updateCourseVideoStatus(context, "/v/a.mp4", CourseVideo.STATUS_UPLOAD_COMPLETED);
        DbService.updateCourseVideoPath(context, "/v/a.mp4", "/w/a.mp4");
        CourseVideo moved = DbService.getCourseVideo(context, a.aid);
        // The path update keeps the status just set and the creation time; the old path no longer
        // finds the row.
        assertEquals("/w/a.mp4 2 2024-01-02 10:00:00", moved.path + " " + moved.status + " " + moved.createdTime);
        assertNull(DbService.getCourseVideo(context, "/v/a.mp4"));

        DbService.deleteCourseVideo(context, "/w/a.mp4");
        assertNull(DbService.getCourseVideo(context, a.aid));
        assertEquals(2, DbService.getCourseVideos(context).size());
        DbService.closeDb();
        // After closeDb, the next call reopens the database and the rows are still there.
        assertEquals("/v/b.mp4", DbService.getCourseVideos(context).get(0).path);
    }

    @Test
    public void aTransactionEndingOnOneThreadLeavesAnotherThreadsOpen() throws Exception {
        DbHelper helper = new DbHelper(context);
        // This thread holds an open transaction while the other thread asks for one.
        SQLiteDatabase db = helper.getDbWithTransaction();
        Throwable[] failure = new Throwable[1];
        Thread other = new Thread(() -> {
            try {
                SQLiteDatabase db2 = helper.getDbWithTransaction();
                DbDao.insertCourseVideo(db2, video(4, "/v/d.mp4", "2024-01-01 00:00:00"));
                helper.commitAndClose(db2);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        other.start();
        // The other thread waits for the connection this transaction holds.
        while (other.isAlive() && other.getState() != Thread.State.TIMED_WAITING && other.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        // Ending this transaction must leave the other thread's transaction usable: its insert and
        // commit must succeed.
        helper.commitAndClose(db);
        other.join();
        assertNull(failure[0]);
        assertEquals(4, DbDao.getCourseVideo(helper.getReadableDatabase(), "/v/d.mp4").id);
        helper.close();
    }

    /** Runs Qiniu.upload and returns its broadcasts as "type" or "type path". */
    private List<String> upload(File file, boolean cancel) throws Exception {
        final List<String> events = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // 9 marks a broadcast that has no type extra.
                int type = intent.getIntExtra(Qiniu.BROADCAST_COURSE_VIDEO_UPLOAD_TYPE, 9);
                assertEquals(file.getAbsolutePath(), intent.getStringExtra(Qiniu.BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_FILE));
                // Type 0 is progress and carries a fraction, recorded for example as 0 0.5; other
                // types are recorded bare.
                events.add(type + (type == 0 ? " " + intent.getDoubleExtra(Qiniu.BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_PROGRESS, -1) : ""));
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(Qiniu.BROADCAST_COURSE_VIDEO_UPLOAD_ACTION));
        // The lambda is the cancellation check and always answers the fixed cancel flag.
        Qiniu.upload(context, file, "renrador-video", () -> cancel);
        // The upload runs asynchronously; idleUntil stops once type 1 or -1 has arrived, which
        // these tests treat as the end of an upload.
        idleUntil(() -> events.stream().anyMatch(e -> e.equals("1") || e.equals("-1")));
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return events;
    }

    @Test
    public void uploadsVideosResumablyAndReportsByBroadcast() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            File video = new File(dir.getRoot(), "lesson.mp4");
            // At 700 KiB the first progress report comes before completion and reads below 1.0.
            byte[] data = write(video, 700 * 1024);
            List<String> events = upload(video, false);
            assertEquals("1", events.get(events.size() - 1));
            assertTrue(events.toString(), events.contains("0 1.0") && events.get(0).startsWith("0 0."));

            String userKey = MockUser.getUserKey(context);
            assertEquals(userKey, MockUser.getUserKey(context));
            String url = Qiniu.getVideoUrl(context, "renrador-video", userKey, "lesson.mp4", "2024-05-06 07:08:09");
            // key and data are cut out of the query by regex; pwd must be the MD5 of key,
            // underscore, data, underscore, VIDEO_SHARE_KEY.
            String key = url.replaceAll(".*&key=([^&]*)&.*", "$1");
            String data2 = url.replaceAll(".*&data=([^&]*)&.*", "$1");
            assertTrue(url.startsWith("http://share.example/?t=video&key="));
            assertEquals(MD5Util.getMD5String(key + "_" + data2 + "_" + QiniuConfig.VIDEO_SHARE_KEY), url.replaceAll(".*&pwd=", ""));
            String storedKey = new String(Base64.getUrlDecoder().decode(key), StandardCharsets.UTF_8);
            // The key parameter is URL-safe base64 of the stored object key: the user key,
            // courseVideo and the file name, joined by slashes.
            assertEquals(userKey + "/courseVideo/lesson.mp4", storedKey);
            long created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-06 07:08:09").getTime();
            // data is URL-safe base64 of the file name, a comma, and the creation time in
            // milliseconds as parsed in the default time zone.
            assertEquals(Base64.getUrlEncoder().encodeToString("lesson.mp4".getBytes()) + "," + created, data2);
            // Downloads through a signed URL and compares the bytes with what was written.
            assertArrayEquals(data, (byte[]) get(QiniuConfig.getTokenUrl(storedKey, "renrador-video")));
            String image = Qiniu.getVideoImageUrl(context, "renrador-video", userKey, "lesson.mp4");
            assertTrue(image, image.startsWith("http://video-cdn.example/" + userKey + "/renrador-video/lesson.mp4?e="));

            // The token may overwrite the key; a cancelled or refused upload fails.
            byte[] other = write(video, 600 * 1024);
            events = upload(video, false);
            assertEquals("1", events.get(events.size() - 1));
            assertArrayEquals(other, (byte[]) get(QiniuConfig.getTokenUrl(storedKey, "renrador-video")));
            File x = new File(dir.getRoot(), "x.mp4");
            write(x, 600 * 1024);
            // With cancel true, the upload must report -2 and also end with -1.
            events = upload(x, true);
            assertTrue(events.toString(), events.contains("-2") && events.contains("-1"));
            // A wrong secret key breaks the signature of every new token, so the upload ends in -1
            // and never 1, and the stored bytes stay as before.
            System.setProperty("renrador.qiniu.secretKey", "wrong");
            write(video, 600 * 1024);
            events = upload(video, false);
            assertTrue(events.toString(), events.contains("-1") && !events.contains("1"));
            System.clearProperty("renrador.qiniu.secretKey");
            assertArrayEquals(other, (byte[]) get(QiniuConfig.getTokenUrl(storedKey, "renrador-video")));
        } finally {
            // Cleared again in case an assertion failed before the first clear, so other tests get
            // the default secret.
            System.clearProperty("renrador.qiniu.secretKey");
            server.stop();
        }
    }
}
