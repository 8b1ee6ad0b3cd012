/*
 * Inserts photos from a URL, a bitmap and a file URI, and then edits, cleans, backs, snapshots and
 * photographs the board. After each step it checks colours in the drawn frame and, where stated,
 * again on a reopened note. Colours are reduced by tone to three bits, so JPEG noise and edge
 * blending don't matter. threePhotos builds the shared scene, and until waits for work that
 * finishes off the main thread, such as the URL download and the camera capture. CameraStandIn and
 * SurfaceStandIn supply the camera frames and the surfaces.
 */
package cn.renrador.core.widget;

import static cn.renrador.core.widget.BoardHostActivity.find;
import static cn.renrador.core.widget.BoardHostActivity.ink;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cn.renrador.stubs.camera.CameraStandIn;
import cn.renrador.stubs.surface.SurfaceStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = {CameraStandIn.class, SurfaceStandIn.class})
public class WhiteBoardPhotoTest {
    // WHITE 7 is all three bits, and YELLOW 6 is red and green.
    private static final int RED = 4, GREEN = 2, BLUE = 1, WHITE = 7, YELLOW = 6;

    /** The colour at a draw-area point as bits: red 4, green 2, blue 1. */
    private static int tone(Bitmap bmp, int x, int y) {
        int c = bmp.getPixel(x, y);
        // Each channel counts only above 128, so a pure colour such as Color.BLUE maps to 1 and
        // white to 7.
        return (Color.red(c) > 128 ? RED : 0) | (Color.green(c) > 128 ? GREEN : 0) | (Color.blue(c) > 128 ? BLUE : 0);
    }

    private static Bitmap plain(int w, int h, int color) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return bmp;
    }

    // Writes the bitmap as a quality-95 JPEG into the cache directory and returns a file URI, so
    // insertPhoto and setBgPhoto read it as a user's file would.
    private static Uri jpeg(BoardHostActivity host, Bitmap bmp, String name) throws Exception {
        File file = new File(host.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return Uri.fromFile(file);
    }

    // Runs the host's queue until the condition holds, failing after 20 seconds.
    private static void until(BoardHostActivity host, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            host.idle();
        }
    }

    /** Three photos, bottom to top: a blue square, a red band and a green-over-blue column. */
    private static BoardHostActivity threePhotos(String noteKey) throws Exception {
        BoardHostActivity host = BoardHostActivity.open(noteKey);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        plain(100, 100, Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which the URL reads back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/blue.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            assertTrue(host.board.insertPhoto("http://127.0.0.1:" + server.getAddress().getPort() + "/blue.png"));
            // The download finishes later, so the server must stay up until the photo count
            // reaches 1. finally stops it even when the wait fails.
            until(host, () -> host.board.getPhotoCount() == 1);
        } finally {
            server.stop(0);
        }
        assertTrue(host.board.insertPhoto(plain(400, 100, Color.RED)).exists());
        // A camera photo: green left, blue right, with EXIF "turn 90 degrees" for an upright column.
        Bitmap photo = plain(400, 100, Color.GREEN);
        int[] blue = new int[200 * 100];
        java.util.Arrays.fill(blue, Color.BLUE);
        // setPixels with stride 200 writes the 200 x 100 block at x 200, so the right half becomes
        // blue.
        photo.setPixels(blue, 0, 200, 200, 0, 200, 100);
        Uri uri = jpeg(host, photo, "green.jpg");
        ExifInterface exif = new ExifInterface(uri.getPath());
        // Orientation 6 makes the insert turn the photo 90 degrees clockwise: left green goes to
        // the top, giving a 100 x 400 column, green above blue.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        assertTrue(host.board.insertPhoto(uri).exists());
        return host;
    }

    @Test
    public void photosFromUrlBitmapAndUriAreStoredAndShownAgain() throws Exception {
        BoardHostActivity host = threePhotos("p1");
        // Fitted into the 678 x 480 window: square x 99-579, band y 155-325, column x 279-399.
        for (BoardHostActivity shown : new BoardHostActivity[]{host, BoardHostActivity.open("p1")}) {
            Bitmap frame = shown.frame();
            BoardHostActivity.png(frame, "photos");
            assertEquals(3, shown.board.getPhotoCount());
            // The blue square shows at 120, 50 where no other photo lies, and the red band covers
            // the square's middle.
            assertEquals(BLUE, tone(frame, 120, 50));
            assertEquals(RED, tone(frame, 150, 240));
            assertEquals(GREEN, tone(frame, 380, 50));
            assertEquals(BLUE, tone(frame, 300, 420));
            assertEquals(WHITE, tone(frame, 60, 50));
        }
        // Each photo is one stored row on page 0.
        assertEquals(3, WhiteBoardDrawTest.rows(host, "p1", 0).size());
    }

    @Test
    public void photoEditingWithThumbnails() throws Exception {
        BoardHostActivity host = threePhotos("p2");
        WhiteBoardView board = host.board;
        board.startPhotoEdit(true);
        List<PhotoEditSmallView> thumbs = find(board, PhotoEditSmallView.class, new ArrayList<>());
        assertEquals(3, thumbs.size());
        // Thumbnail 0 is the blue square, the bottom photo. Deleting it reports 2 photos left.
        thumbs.get(0).performClick();
        assertEquals(2, board.delCurrEditPhoto());
        // The thumbnails follow the remaining photos: red band, green column.
        thumbs = find(board, PhotoEditSmallView.class, new ArrayList<>());
        thumbs.get(thumbs.size() - 1).performClick();
        // A second clockwise turn makes the green-over-blue column a band with blue on the left
        // and green on the right.
        board.currPhotoRotate90();
        board.setPhotoScaleType(ImageView.ScaleType.FIT_START);
        // While editing, a drag moves the selected photo instead of drawing.
        host.touch(1, new float[]{300, 240}, new float[]{350, 240}, new float[]{400, 240});
        board.startPhotoEdit(false);
        assertFalse(board.getIsPhotoEdit());

        for (BoardHostActivity shown : new BoardHostActivity[]{host, BoardHostActivity.open("p2")}) {
            Bitmap frame = shown.frame();
            assertEquals(2, shown.board.getPhotoCount());
            BoardHostActivity.png(frame, "photos-edited");
            // The blue square is gone; the column, turned into a band (blue left, green right),
            // fitted to the top and moved 100 px right.
            assertEquals(WHITE, tone(frame, 50, 80));
            assertEquals(BLUE, tone(frame, 150, 80));
            assertEquals(GREEN, tone(frame, 600, 80));
            assertEquals(RED, tone(frame, 150, 240));
            assertEquals(WHITE, tone(frame, 120, 400));
            // PhotoView index 1 is the edited photo above the red band. It keeps the 90-degree
            // rotation after the reload too.
            assertEquals(90, find(shown.board, PhotoView.class, new ArrayList<>()).get(1).getRotate());
        }
    }

    @Test
    public void photosChangingWhileEditingKeepTheThumbnailsInStep() throws Exception {
        BoardHostActivity host = BoardHostActivity.open("p3");
        WhiteBoardView board = host.board;
        board.insertPhoto(plain(100, 100, Color.RED));
        board.startPhotoEdit(true);
        // A photo inserted while editing, as a peer's is, gets its thumbnail.
        board.insertPhoto(plain(100, 100, Color.BLUE));
        List<PhotoEditSmallView> thumbs = find(board, PhotoEditSmallView.class, new ArrayList<>());
        assertEquals(2, thumbs.size());
        thumbs.get(0).performClick();
        // Cleaning the photos, as a peer's clean does, ends the editing.
        board.cleanPhoto();
        assertFalse(board.getIsPhotoEdit());
        // No assertion follows: the test passes if rotating still returns normally once the
        // selected photo has been cleaned away.
        board.currPhotoRotate90();
    }

    @Test
    public void cleanCommandsHideStrokesAndPhotos() throws Exception {
        BoardHostActivity host = BoardHostActivity.open("c1");
        WhiteBoardView board = host.board;
        host.touch(1, new float[]{161, 50}, new float[]{461, 50});
        board.insertPhoto(plain(100, 100, Color.RED));
        // cleanTrail reports type 13, hides the stroke at y 50 and leaves the photo.
        assertEquals(13, board.cleanTrail().getTrailType());
        assertFalse(ink(host.frame(), 200, 50));
        assertEquals(1, board.getPhotoCount());
        host.touch(1, new float[]{161, 60}, new float[]{461, 60});
        // cleanPhoto reports type 11 and leaves the stroke drawn after the trail clean.
        assertEquals(11, board.cleanPhoto().getTrailType());
        assertEquals(0, board.getPhotoCount());
        assertTrue(ink(host.frame(), 200, 60));

        BoardHostActivity again = BoardHostActivity.open("c1");
        assertEquals(0, again.board.getPhotoCount());
        assertTrue(ink(again.frame(), 200, 60) && !ink(again.frame(), 200, 50));
        again.board.insertPhoto(plain(100, 100, Color.RED));
        // cleanScreen reports type 10 and removes both the strokes and the photo, and the next
        // reopen keeps them removed.
        assertEquals(10, again.board.cleanScreen().getTrailType());
        assertFalse(ink(again.frame(), 200, 60));
        BoardHostActivity last = BoardHostActivity.open("c1");
        assertEquals(0, last.board.getPhotoCount());
        assertFalse(ink(last.frame(), 200, 60));
        // Once all three cleans have run, page 0 of c1 has no stored trail rows.
        assertTrue(WhiteBoardDrawTest.rows(host, "c1", 0).isEmpty());
    }

    @Test
    public void backgroundColourAndPhoto() throws Exception {
        BoardHostActivity host = BoardHostActivity.open("b1");
        host.board.setBgColor(Color.YELLOW);
        // The colour change reaches the frame only after the queue has run.
        host.idle();
        assertEquals(YELLOW, tone(host.frame(), 10, 10));
        File copy = host.board.setBgPhoto(jpeg(host, plain(300, 300, Color.RED), "bg.jpg"));
        host.idle();
        assertTrue(copy.exists());
        // 339, 240 is the centre of the 678 x 480 window, inside the fitted red photo.
        assertEquals(RED, tone(host.frame(), 339, 240));
    }

    @Test
    public void snapshotAsksForPermissionThenWritesJpeg() throws Exception {
        BoardHostActivity host = BoardHostActivity.open("s1");
        host.board.setSaveSnapshotDir(host.getFilesDir() + "/shots/");
        // Without the storage permission the first call only requests it and returns null.
        assertNull(host.board.saveSnapshot());
        assertEquals(WhiteBoardView.REQUEST_PERMISSION_SNAPSHOT, shadowOf(host).getLastRequestedPermission().requestCode);
        shadowOf(host).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.touch(1, new float[]{161, 100}, new float[]{461, 100});
        String path = host.board.saveSnapshot();
        assertTrue(path.endsWith(".jpg"));
        byte[] jpeg = java.nio.file.Files.readAllBytes(new File(path).toPath());
        Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(678, shot.getWidth());
        // The stroke runs along draw-area y 100 from x 100 to 400, so the 678 px JPEG has ink at
        // 200, 100 and none at 200, 200.
        assertTrue(ink(shot, 200, 100) && !ink(shot, 200, 200));
    }

    @Test
    public void cameraPhotographStartCompleteRotateClose() throws Exception {
        BoardHostActivity host = BoardHostActivity.open("k1");
        WhiteBoardView board = host.board;
        // Without the camera permission, start returns false and requests it with
        // REQUEST_PERMISSION_CAMERA.
        assertFalse(board.photographStart());
        assertEquals(WhiteBoardView.REQUEST_PERMISSION_CAMERA, shadowOf(host).getLastRequestedPermission().requestCode);
        shadowOf(host).grantPermissions(Manifest.permission.CAMERA);

        assertTrue(board.photographStart() && board.getIsPhotograph());
        host.idle();
        assertTrue(board.photographComplete());
        // The capture is stored off the main thread, so the test waits for the photo before it
        // checks isPhotograph.
        until(host, () -> board.getPhotoCount() == 1);
        assertFalse(board.getIsPhotograph());
        // The back camera's scene: a white top-left quarter on blue, fitted to x 19-659.
        Bitmap frame = host.frame();
        BoardHostActivity.png(frame, "camera");
        assertEquals(WHITE, tone(frame, 100, 100));
        assertEquals(BLUE, tone(frame, 500, 300));

        board.photographStart();
        host.idle();
        board.photographRotate();
        host.idle();
        board.photographComplete();
        until(host, () -> board.getPhotoCount() == 2);
        // The rotated capture shows green at 500, 300, where the first one showed blue, and the
        // photo count grows to 2.
        assertEquals(GREEN, tone(host.frame(), 500, 300));

        board.photographStart();
        host.idle();
        // Closing discards the session, so the photo count stays at 2.
        board.photographClose();
        host.idle();
        assertFalse(board.getIsPhotograph());
        assertEquals(2, board.getPhotoCount());
    }
}
