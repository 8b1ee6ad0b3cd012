/*
 * Drives a hosted whiteboard with finger, USB-pen and rubber input, then checks the drawn frame,
 * the stored trail rows and a fresh board reopened on the same note. Every test opens a note
 * through BoardHostActivity, feeds points, and reads pixels with ink in draw-area coordinates.
 * Board touch points are shifted by the window's 61 px left margin before they reach the frame, so
 * board x 161 becomes draw-area x 100. The stored rows are read back through a TrailsManageModule
 * pointed at the same note key. Reopening the note must repaint the same strokes.
 */
package cn.renrador.core.widget;

import static cn.renrador.core.widget.BoardHostActivity.ink;
import static cn.renrador.core.widget.WhiteBoardView.BoardEvent.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cn.renrador.core.module.TrailsManageModule;
import cn.renrador.model.entity.TrailsEntity;
import cn.renrador.stubs.pen.UsbPen;
import cn.renrador.stubs.pen.UsbPenConnectionShadow;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class WhiteBoardDrawTest {

    /**
     * Reads the stored trails of one page through a new module set to the note key. The draw, pen
     * and photo tests all use it, so it reflects what the store holds, not what the board shows.
     */
    static List<TrailsEntity> rows(BoardHostActivity host, String noteKey, int page) {
        TrailsManageModule module = new TrailsManageModule(host);
        module.setNoteKey(noteKey);
        return module.getTrails(page);
    }

    @Test
    public void fingerStrokesAreStoredAndDrawnAgain() throws Exception {
        BoardHostActivity host = BoardHostActivity.open("d1");
        // With a 20 px pen, a full-pressure line reaches 8 px off its centre and a 0.2 line does
        // not, as assertStrokes checks at y 108 and y 208.
        host.penWeight = 20;
        // Touch points are in board pixels; the 678 px window starts at x = 61.
        host.touch(1, new float[]{161, 100}, new float[]{261, 100}, new float[]{500, 100});
        host.touch(0.2f, new float[]{161, 200}, new float[]{261, 200}, new float[]{500, 200});
        // Both events must be raised by the touches above, before any pen model change.
        assertTrue(host.events.contains(PEN_DOWN) && host.events.contains(PEN_UP));
        host.penModel = PenDrawView.PenModel.Touch;
        host.touch(1, new float[]{161, 300}, new float[]{211, 300}, new float[]{261, 300}, new float[]{311, 300}, new float[]{361, 300}, new float[]{411, 300});
        host.penModel = PenDrawView.PenModel.WaterPen;
        host.touch(1, new float[]{161, 350}, new float[]{261, 350}, new float[]{361, 350}, new float[]{461, 350});
        // Two fingers at once draw two strokes, stored as one group with two keys.
        host.penModel = PenDrawView.PenModel.Pen;
        // Each point array holds both fingers' x, y pairs. The fingers land at draw-area x 500 and
        // 600, running from y 100 to 400.
        host.touch(1, new float[]{561, 100, 661, 100}, new float[]{561, 300, 661, 300}, new float[]{561, 400, 661, 400});
        // The rubber clears a band across the first stroke.
        host.rubber = 30;
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 311, 60, 0);
        host.board.dispatchTouchEvent(down);
        // The round rubber prompt is centred on the finger.
        RubberView prompt = BoardHostActivity.find(host.board, RubberView.class, new ArrayList<>()).get(0);
        // The prompt's left edge plus half the 30 px rubber size gives the finger's x: 296 + 15 =
        // 311.
        assertEquals(311, prompt.getX() + 15, 0.5);
        assertEquals(60, prompt.getY() + 15, 0.5);
        // This stroke runs at board x 311, which is draw-area x 250, so it clears about 235 to 265
        // on the first line at y 100.
        host.touch(1, new float[]{311, 60}, new float[]{311, 150});

        Bitmap frame = host.frame();
        BoardHostActivity.png(frame, "strokes");
        assertStrokes(frame);
        // Six stored strokes in the pen colour, the last one the rubber's (colour 0); the two
        // fingers share one group with two keys.
        List<TrailsEntity> rows = rows(host, "d1", 0);
        // The order is the first line, the light line, the Touch line, the WaterPen line, the
        // two-finger group and then the rubber, so the group sits at index 4.
        assertEquals(6, rows.size());
        assertEquals(0, rows.get(5).getColor());
        assertEquals(2, rows.get(4).getTrails().stream().map(t -> t.getKey()).distinct().count());

        BoardHostActivity again = BoardHostActivity.open("d1");
        Bitmap reloaded = again.frame();
        BoardHostActivity.png(reloaded, "strokes-reloaded");
        assertStrokes(reloaded);
        // No stray dot where a lifted pen of an earlier group had its origin.
        assertFalse(ink(reloaded, 0, 0));
    }

    /**
     * The strokes drawn in fingerStrokesAreStoredAndDrawnAgain, checked on the board and after a reload.
     */
    private static void assertStrokes(Bitmap frame) {
        // Each line is checked at a point along it. The first full-pressure line must be wide
        // enough to reach 8 px below its centre, while the 0.2 line must not.
        assertTrue(ink(frame, 150, 100) && ink(frame, 150, 108));
        assertTrue(ink(frame, 150, 200) && !ink(frame, 150, 208));
        assertTrue(ink(frame, 200, 300) && ink(frame, 250, 350));
        assertTrue(ink(frame, 500, 200) && ink(frame, 600, 200));
        // Draw-area x 250 on the first line lies inside the rubber band.
        assertFalse(ink(frame, 250, 100));
    }

    /**
     * Polls until the u1 note has at least count stored rows, running the host's queue between
     * checks. It fails once 20 seconds have passed. The note key is fixed, so it only suits the u1
     * test.
     */
    private static void storedStrokes(BoardHostActivity host, int count) {
        long end = System.currentTimeMillis() + 20000;
        while (rows(host, "u1", 0).size() < count) {
            assertTrue(System.currentTimeMillis() < end);
            host.idle();
        }
    }

    @Test
    @Config(shadows = UsbPenConnectionShadow.class)
    public void penPointsDrawAndEraseThroughPenManage() throws Exception {
        // UsbPenConnectionShadow stands in for the USB link, so the pen is attached before the
        // board opens and then connected through checkDeviceConnect.
        UsbPen pen = new UsbPen("/dev/bus/usb/001/002");
        pen.attach(RuntimeEnvironment.getApplication());
        BoardHostActivity host = BoardHostActivity.open("u1");
        host.board.getPenManage().checkDeviceConnect();
        // P1_H is 14850 x 10500 pen units turned: window x = y * 678 / 14850, window y =
        // (10500 - x) * 480 / 10500. A line at window y 240 from x 100 to 400:
        for (int y = 2190; y <= 8760; y += 300) pen.draw(5250, y, 1023);
        pen.hover(5250, 8760);
        storedStrokes(host, 1);
        host.rubber = 30;
        // The rubber across it at window x 250, from y 200 to 280.
        for (int x = 6125; x >= 4375; x -= 250) pen.draw(x, 5476, 1023);
        pen.hover(4375, 5476);
        // The pen leaves only after the hover, and the test then waits for the second stored row.
        pen.leave();
        storedStrokes(host, 2);
        // Row 0 is the black pen line and row 1 is the rubber, which is stored with colour 0.
        assertEquals(Color.BLACK, rows(host, "u1", 0).get(0).getColor());
        assertEquals(0, rows(host, "u1", 0).get(1).getColor());
        for (BoardHostActivity shown : new BoardHostActivity[]{host, BoardHostActivity.open("u1")}) {
            Bitmap frame = shown.frame();
            BoardHostActivity.png(frame, "pen");
            assertTrue(ink(frame, 150, 240) && ink(frame, 350, 240) && !ink(frame, 150, 260));
            // The rubber band is 30 px wide live as after reload.
            assertFalse(ink(frame, 250, 240) || ink(frame, 262, 240) || ink(frame, 238, 240));
        }
        assertTrue(host.events.contains(PEN_DOWN) && host.events.contains(PEN_UP));
    }

    @Test
    public void touchWritingOffShowsPromptAndBans() {
        BoardHostActivity host = BoardHostActivity.open("d2");
        host.board.setIsTouchWrite(false);
        host.events.clear();
        host.board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0));
        NoWriteView prompt = BoardHostActivity.find(host.board, NoWriteView.class, new ArrayList<>()).get(0);
        // The prompt is 260 px wide, the bitmap size below, and is centred on x 300: 300 - 130 =
        // 170.
        assertEquals(170, prompt.getX(), 0);
        // The prompt looks the same each time it is drawn again.
        host.idle();
        Bitmap[] shown = {Bitmap.createBitmap(260, 260, Bitmap.Config.ARGB_8888), Bitmap.createBitmap(260, 260, Bitmap.Config.ARGB_8888)};
        for (Bitmap bmp : shown) prompt.draw(new android.graphics.Canvas(bmp));
        assertTrue(shown[0].sameAs(shown[1]));
        assertTrue(Color.alpha(shown[1].getPixel(70, 100)) > 0);
        host.touch(1, new float[]{300, 200}, new float[]{400, 200});
        assertTrue(host.events.contains(WRITE_BAN));
        // After the ban the prompt is gone from the board.
        assertTrue(BoardHostActivity.find(host.board, NoWriteView.class, new ArrayList<>()).isEmpty());
        assertFalse(ink(host.frame(), 300, 200));
        assertTrue(rows(host, "d2", 0).isEmpty());
    }
}
