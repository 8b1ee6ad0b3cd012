/*
 * Hosts a WhiteBoardView in a Robolectric Activity and drives it as a user and a host app would.
 * open registers a pen-service binding, builds and lays out the Activity, and waits for the
 * board's TRAILS_COMPLETE event. The board reads the public pen fields back through the
 * CanvasManageInterface getters, so a test sets them before touching. touch builds DOWN/MOVE/UP
 * MotionEvents, and await and idle advance the paused main looper. frame, ink, png and find read
 * the result back as pixels or views. Every board event is added to events, which await only scans
 * for membership.
 */
package cn.renrador.core.widget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.renrador.core.PenManage;
import cn.renrador.core.services.PenService;
import cn.renrador.core.services.SmartPenService;
import cn.renrador.core.services.UsbPenService;

import cn.renrador.core.widget.WhiteBoardView.BoardEvent;

/**
 * The host of a board in the tests, laid out as a host app does: in onCreate the board is built
 * with this Activity as its Context, given a data folder and touch writing, refresh() picks the
 * note, and the board becomes the content view, so the first layout sizes it. The host answers
 * the board's questions from its fields and records the events.
 */
public class BoardHostActivity extends Activity implements WhiteBoardView.CanvasManageInterface {
    public PenDrawView.PenModel penModel = PenDrawView.PenModel.Pen;
    public float penWeight = 10, rubber;
    public int penColor = Color.BLACK;
    public boolean pressure = true;
    /**
     * Filled by onEvent in arrival order and never trimmed here, so a test must clear it before
     * awaiting an event that has already come once.
     */
    public final List<BoardEvent> events = new ArrayList<>();
    public WhiteBoardView board;

    /** A laid-out board showing the note's page; the qualifiers give an 800 x 480 landscape screen. */
    public static BoardHostActivity open(String noteKey) {
        // The pen service Android starts for the board's PenManage, handing over its binder.
        Application app = RuntimeEnvironment.getApplication();
        // Chooses the class that PenManage.getServiceType names, so the binding registered below
        // matches the one the board will ask for; any other value falls back to UsbPenService.
        Class<? extends PenService> cls = SmartPenService.TAG.equals(PenManage.getServiceType(app)) ? SmartPenService.class : UsbPenService.class;
        Intent intent = new Intent(app, cls);
        // Robolectric does not start a service on bindService by itself, so the created service's
        // binder is registered for this Intent to let the board's bind complete.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                Robolectric.buildService(cls).create().get().onBind(intent));
        // setup runs create, start, resume and the first layout; the note key travels in the extra
        // that getNoteKey reads.
        BoardHostActivity host = Robolectric.buildActivity(BoardHostActivity.class,
                new Intent().putExtra("noteKey", noteKey)).setup().get();
        host.await(BoardEvent.TRAILS_COMPLETE);
        return host;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        board = new WhiteBoardView(this);
        board.setDataSaveDir(getFilesDir() + "/notes/");
        board.setIsTouchWrite(true);
        board.refresh();
        setContentView(board);
    }

    /** Runs the main looper (and the board's 100 ms layout delay) until the event has come. */
    public void await(BoardEvent event) {
        // Gives up after 20 s of wall time. Each pass advances the looper's fake clock 50 ms, then
        // sleeps 5 ms of real time so work posted from other threads can arrive.
        long end = System.currentTimeMillis() + 20000;
        while (!events.contains(event)) {
            // Fails with the event's name instead of spinning forever.
            assertTrue("waiting for " + event, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            SystemClock.sleep(5);
        }
    }

    public void idle() {
        // 200 ms of looper time covers the board's 100 ms layout delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** A stroke through the given points, lifted at the last; each array holds x, y of one pointer per point. */
    public void touch(float pressure, float[]... points) {
        // Drains pending layout first, so the events reach laid-out views.
        idle();
        long t = SystemClock.uptimeMillis();
        // Runs one step past the last point; i clamps to the last index there, so that step
        // repeats the final point as ACTION_UP. For example, three points give DOWN at p0, MOVE at
        // p1, MOVE at p2 and UP at p2.
        for (int j = 0; j <= points.length; j++) {
            int i = Math.min(j, points.length - 1);
            int action = j == 0 ? MotionEvent.ACTION_DOWN : j == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Each array holds x, y pairs, so a four-float array is two pointers with ids 0 and 1;
            // the action stays plain DOWN/MOVE/UP whatever the count.
            int n = points[i].length / 2;
            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
            for (int p = 0; p < n; p++) {
                props[p] = new MotionEvent.PointerProperties();
                props[p].id = p;
                coords[p] = new MotionEvent.PointerCoords();
                coords[p].x = points[i][2 * p];
                coords[p].y = points[i][2 * p + 1];
                coords[p].pressure = pressure;
            }
            // Event times step 10 ms from the shared down time t. The trailing values are
            // metaState 0, buttonState 0, x and y precision 1, then deviceId, edgeFlags, source
            // and flags 0.
            MotionEvent event = MotionEvent.obtain(t, t + j * 10, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            board.dispatchTouchEvent(event);
            // Returns the event to the pool once the board has handled it.
            event.recycle();
        }
        idle();
    }

    /** The draw area as the screen shows it: background, photos and strokes. */
    public Bitmap frame() {
        View area = board.getDrawAreaView();
        // Sized from the laid-out area; before layout the size is zero and createBitmap throws.
        Bitmap bmp = Bitmap.createBitmap(area.getWidth(), area.getHeight(), Bitmap.Config.ARGB_8888);
        area.draw(new Canvas(bmp));
        return bmp;
    }

    public static void png(Bitmap bmp, String name) throws Exception {
        // Relative to the test run's working directory.
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** True when the pixel is darker than the note background, i.e. ink. */
    public static boolean ink(Bitmap bmp, int x, int y) {
        // Tests only the red channel, so pure red strokes do not count as ink here.
        return Color.red(bmp.getPixel(x, y)) < 128;
    }

    /**
     * Depth-first, parent before children, appending to found and returning it so a call can start
     * with a fresh list.
     */
    public static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    @Override
    public PenDrawView.PenModel getPenModel() {
        return penModel;
    }

    @Override
    public float getPenWeight() {
        return penWeight;
    }

    @Override
    public int getPenColor() {
        return penColor;
    }

    @Override
    public float getIsRubber() {
        return rubber;
    }

    @Override
    public boolean getIsPressure() {
        return pressure;
    }

    @Override
    public boolean getIsHorizontal() {
        // Always landscape, matching the landscape screen qualifiers.
        return true;
    }

    @Override
    public long getCurrUserId() {
        return 7;
    }

    @Override
    public String getNoteKey() {
        // Null only if the Activity was started without the extra; open always supplies it.
        return getIntent().getStringExtra("noteKey");
    }

    @Override
    public void onEvent(BoardEvent event) {
        events.add(event);
    }

    @Override
    public boolean onMessage(String msg) {
        return false;
    }
}
