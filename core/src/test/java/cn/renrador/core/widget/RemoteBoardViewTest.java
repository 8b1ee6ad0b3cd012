package cn.renrador.core.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.renrador.core.PenManage;
import cn.renrador.core.module.TrailsManageModule;
import cn.renrador.core.services.PenService;
import cn.renrador.core.services.SmartPenService;
import cn.renrador.core.services.UsbPenService;
import cn.renrador.file.coursevideo.MockUser;
import cn.renrador.file.services.FileManageService;
import cn.renrador.model.entity.TrailsEntity;
import cn.renrador.model.symbol.RemoteState;
import cn.renrador.remote.Aliyun.AliyunConfig;
import cn.renrador.stubs.agora.AgoraImplShadow;
import cn.renrador.stubs.http.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Two boards in two Activities, live over the local broker (mosquitto on 127.0.0.1:1883), photos
 * through FileManageService and the Qiniu stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = AgoraImplShadow.class)
public class RemoteBoardViewTest {

    /**
     * Static because Robolectric builds the Activities itself; onCreate hands it to the board, so
     * it is assigned before open.
     */
    static FileManageService sFiles;

    public static class RemoteHost extends Activity implements WhiteBoardView.CanvasManageInterface, RemoteBoardView.RemoteManageListener {
        /**
         * A synchronized list, since await reads it from the test thread while the callbacks
         * append to it.
         */
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        RemoteBoardView board;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The board's own and target user ids come from the Intent extras; a missing extra
            // gives 0.
            board = new RemoteBoardView(this, getCurrUserId(), getIntent().getLongExtra("target", 0));
            board.setDataSaveDir(getFilesDir() + "/notes/");
            board.setIsTouchWrite(true);
            board.setFileManager(sFiles);
            board.setRemoteManageListener(this);
            board.refresh();
            setContentView(board);
        }

        /**
         * Unlike BoardHostActivity.touch, this sends a single pointer with no extra step and no
         * idling: the last point itself is ACTION_UP, so a lone point sends only DOWN.
         */
        void touch(float[]... points) {
            long t = SystemClock.uptimeMillis();
            for (int i = 0; i < points.length; i++) {
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                MotionEvent event = MotionEvent.obtain(t, t + i * 10, action, points[i][0], points[i][1], 0);
                board.dispatchTouchEvent(event);
                event.recycle();
            }
        }

        Bitmap frame() {
            View area = board.getDrawAreaView();
            Bitmap bmp = Bitmap.createBitmap(area.getWidth(), area.getHeight(), Bitmap.Config.ARGB_8888);
            area.draw(new Canvas(bmp));
            return bmp;
        }

        boolean ink(int x, int y) {
            // Only exact black counts, so antialiased edge pixels are ignored.
            return frame().getPixel(x, y) == Color.BLACK;
        }

        /** The box around the board's ink: left, top, right, bottom. */
        List<Integer> inked() {
            Bitmap bmp = frame();
            // Starts inverted, so a frame with no black pixel returns width, height, -1, -1.
            int l = bmp.getWidth(), t = bmp.getHeight(), r = -1, b = -1;
            for (int y = 0; y < bmp.getHeight(); y++) {
                for (int x = 0; x < bmp.getWidth(); x++) {
                    if (bmp.getPixel(x, y) == Color.BLACK) {
                        l = Math.min(l, x); t = Math.min(t, y); r = Math.max(r, x); b = Math.max(b, y);
                    }
                }
            }
            return List.of(l, t, r, b);
        }

        <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
            if (type.isInstance(view)) found.add(type.cast(view));
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
            return found;
        }

        List<Integer> rows(int page) {
            // A fresh module reads the saved trails for the note, not the board's memory, so the
            // result shows what was stored.
            TrailsManageModule module = new TrailsManageModule(this);
            module.setNoteKey(getNoteKey());
            List<Integer> types = new ArrayList<>();
            // One trail type per stored row, in the module's order.
            for (TrailsEntity trails : module.getTrails(page)) types.add(trails.getTrailType());
            return types;
        }

        public PenDrawView.PenModel getPenModel() { return PenDrawView.PenModel.Pen; }
        public float getPenWeight() { return 10; }
        public int getPenColor() { return Color.BLACK; }
        public float getIsRubber() { return 0; }
        public boolean getIsPressure() { return false; }
        public boolean getIsHorizontal() { return true; }
        public long getCurrUserId() { return getIntent().getLongExtra("user", 0); }
        /**
         * Each user has a separate note, "remote1" or "remote2".
         */
        public String getNoteKey() { return "remote" + getCurrUserId(); }
        public void onEvent(WhiteBoardView.BoardEvent event) { log.add(event.name()); }
        public boolean onMessage(String msg) { return false; }
        public void onRequestControl(long userId, int canvasType, int action) { log.add("request " + userId + " " + canvasType + " " + action); }
        public void onGrantControl(long userId, int canvasType, int action) { log.add("grant " + userId + " " + canvasType + " " + action); }
        public void onRemoteState(RemoteState remoteState) { log.add("state " + remoteState); }
        public void onNeedRefreshRoomInfo() { log.add("refresh"); }
        public void changeRemoteState(RemoteState state) { }
    }

    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Sleeps 10 ms of real time per pass, so network callbacks from other threads can
            // land.
            SystemClock.sleep(10);
        }
    }

    static RemoteHost open(long user, long target) {
        // The pen service Android starts for the board's PenManage, handing over its binder.
        Application app = RuntimeEnvironment.getApplication();
        Class<? extends PenService> cls = SmartPenService.TAG.equals(PenManage.getServiceType(app)) ? SmartPenService.class : UsbPenService.class;
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                Robolectric.buildService(cls).create().get().onBind(intent));
        RemoteHost host = Robolectric.buildActivity(RemoteHost.class, new Intent().putExtra("user", user).putExtra("target", target)).setup().get();
        await(() -> host.log.contains("TRAILS_COMPLETE"));
        // The connect result arrives later, so the test waits for "connect true" in the log.
        host.board.startLive(isSuccess -> host.log.add("connect " + isSuccess));
        return host;
    }

    @Test
    public void twoBoardsShareStrokesPagesPhotosBackgroundsAndControl() throws Exception {
        // Points the live connection at a local broker with placeholder keys, before any board
        // reads them.
        AliyunConfig.ONS_MQTT_BROKER_URL = "tcp://127.0.0.1:1883";
        AliyunConfig.ACCESS_KEY = "ak";
        AliyunConfig.SECRET_KEY = "sk";
        StandInServer server = StandInServer.start();
        // Created before open, because each board receives it in onCreate.
        sFiles = Robolectric.setupService(FileManageService.class);
        try {
            RemoteHost a = open(1, 2), b = open(2, 1);
            await(() -> a.log.contains("connect true") && b.log.contains("connect true"));
            assertTrue(a.log.contains("state START") && a.board.getIsStart());
            // The muted call returns 0 with the engine shadowed.
            assertEquals(0, a.board.muteLocalAudio(true));

            // A stroke drawn on a appears on b and is stored in b's note.
            // Lifted where it last moved, as a finger is.
            a.touch(new float[]{161, 100}, new float[]{261, 100}, new float[]{461, 100}, new float[]{461, 100});
            await(() -> b.ink(150, 100));
            assertFalse(b.ink(150, 200));
            // It ends where it ends on a, with no segment to a corner.
            assertEquals(a.inked(), b.inked());
            // Type 0 is the row the single stroke produced.
            assertEquals(List.of(0), b.rows(0));

            a.board.toPage(1);
            // Each page load on b logs another TRAILS_COMPLETE; two means the first from open plus
            // this change.
            await(() -> b.board.getPage() == 1 && Collections.frequency(b.log, "TRAILS_COMPLETE") == 2);
            a.board.toPage(0);
            // The stroke stored on b comes back when b loads page 0 again.
            await(() -> b.board.getPage() == 0 && Collections.frequency(b.log, "TRAILS_COMPLETE") == 3);
            assertTrue(b.ink(150, 100));
            // The clean reaches b too, so the stroke disappears there.
            a.board.cleanTrail();
            await(() -> !b.ink(150, 100));

            // A photo is uploaded to the Qiniu stand-in and inserted on the other board.
            Bitmap photo = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.RED);
            // Returns the local file that was uploaded; its name is used to rebuild the URL below.
            File sent = a.board.insertPhoto(photo);
            await(() -> b.find(b.board, PhotoView.class, new ArrayList<>()).size() == 1);
            // The clean a sent is stored on b too, so b's page 0 holds only the photo.
            assertEquals(List.of(1), b.rows(0));
            // A photo URL inserted for another page goes to that page on the other board too.
            String url = sFiles.getAccessUrl(FileManageService.BUCKET_PHOTO, MockUser.getUserKey(sFiles) + "/PHOTO/" + sent.getName());
            assertTrue(a.board.insertPhoto(url, 2));
            await(() -> b.rows(2).equals(List.of(1)));
            // Still one photo view on b, because b stays on page 0; the page-2 photo is only
            // stored.
            assertEquals(1, b.find(b.board, PhotoView.class, new ArrayList<>()).size());

            // The first child of the draw area is the background ImageView that received settings
            // are applied to.
            ImageView bBg = (ImageView) ((ViewGroup) b.board.getDrawAreaView()).getChildAt(0);
            a.board.setBgColor(0xff3366cc);
            await(() -> bBg.getBackground() instanceof ColorDrawable && ((ColorDrawable) bBg.getBackground()).getColor() == 0xff3366cc);
            File jpg = new File(a.getFilesDir(), "bg.jpg");
            Bitmap bg = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            bg.eraseColor(Color.GREEN);
            try (FileOutputStream out = new FileOutputStream(jpg)) {
                bg.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            a.board.setBgPhoto(Uri.fromFile(jpg));
            await(() -> bBg.getDrawable() != null);
            Bitmap shown = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            // Draws the received background into 8 x 8 pixels to sample its centre; JPEG shifts
            // colours, so thresholds are used rather than exact green.
            bBg.getDrawable().setBounds(0, 0, 8, 8);
            bBg.getDrawable().draw(new Canvas(shown));
            assertTrue(Color.green(shown.getPixel(4, 4)) > 200 && Color.red(shown.getPixel(4, 4)) < 60);

            // Requests go to one user; grants name the user, and the admin flag rides on the page.
            b.board.sendRequestWriteControl(1, a.board.getClientSession());
            b.board.sendRequestSpeakControl(1, a.board.getClientSession());
            await(() -> a.log.contains("request 2 100 0") && a.log.contains("request 2 101 0"));
            // Grants fail until the sender holds the right. b may grant write only after a's grant
            // with the last flag true, and a may grant speak only after setIsAudioAdmin(true). b,
            // granted speak without that flag, still cannot grant it.
            assertFalse(b.board.sendGrantWriteControl(1, true, false));
            assertFalse(a.board.sendGrantSpeakControl(2, true, false));
            assertTrue(a.board.sendGrantWriteControl(2, true, true));
            await(() -> b.log.contains("grant 2 200 1"));
            assertTrue(b.board.sendGrantWriteControl(1, true, false));
            a.board.setIsAudioAdmin(true);
            assertTrue(a.board.sendGrantSpeakControl(2, true, false));
            await(() -> b.log.contains("grant 2 201 1"));
            assertFalse(b.board.sendGrantSpeakControl(1, true, false));
            // The refresh goes to the other board only: a logs it, b does not.
            b.board.sendRefreshAll();
            await(() -> a.log.contains("refresh"));
            assertFalse(b.log.contains("refresh") || b.log.contains("request 2 100 0"));

            a.board.stopLive();
            b.board.stopLive();
            // No await: stopLive has already reported STOP and cleared the start flag when it
            // returns.
            assertTrue(a.log.contains("state STOP") && !a.board.getIsStart());
            a.board.dispose();
            b.board.dispose();
        } finally {
            server.stop();
        }
    }
}
