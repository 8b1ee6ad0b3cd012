/*
 * Opens boards on notes and checks paging, page deletion, the saved last page and name, the top
 * banner, the calls made before a note is loaded and the device-type check. Each page change goes
 * through load, which clears the recorded events, runs the change and waits for TRAILS_COMPLETE,
 * so the asserts after it see the new page's trails. The page label is found as whichever
 * TextView's text contains " / ".
 */
package cn.renrador.core.widget;

import static cn.renrador.core.widget.BoardHostActivity.ink;
import static cn.renrador.core.widget.WhiteBoardView.BoardEvent.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cn.renrador.core.PenManage;
import cn.renrador.core.services.SmartPenService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class WhiteBoardPageTest {

    /**
     * Returns the first TextView text containing " / ", or null if none shows a page count.
     */
    private static String label(BoardHostActivity host) {
        for (TextView view : BoardHostActivity.find(host.board, TextView.class, new ArrayList<>())) {
            if (view.getText().toString().contains(" / ")) return view.getText().toString();
        }
        return null;
    }

    private static void load(BoardHostActivity host, Runnable job) {
        host.events.clear();
        job.run();
        // Without the cleared list, a TRAILS_COMPLETE left over from an earlier load would satisfy
        // the wait at once.
        host.await(TRAILS_COMPLETE);
    }

    @Test
    public void opensNoteAtLastShownPageAndPages() {
        BoardHostActivity host = BoardHostActivity.open("n1");
        WhiteBoardView board = host.board;
        assertTrue(host.events.indexOf(TRAILS_LOADING) < host.events.indexOf(TRAILS_COMPLETE));
        // A 14850 x 10500 scene in 800 x 480: a centred 678 x 480 window.
        assertEquals(678, board.getDrawAreaWidth());
        assertEquals(480, board.getDrawAreaHeight());
        assertEquals(0, board.getPage());
        assertEquals("P1临时笔记  1 / 1", label(host));

        // nextPage from the last page adds a page, so the count grows to 2 along with the index.
        load(host, board::nextPage);
        assertEquals("P1临时笔记  2 / 2", label(host));
        // This stroke is on page 1. Pages 0 and 2 stay empty.
        host.touch(1, new float[]{200, 100}, new float[]{400, 100}, new float[]{500, 100});
        load(host, board::nextPage);
        load(host, board::frontPage);
        assertTrue(ink(host.frame(), 250, 100));
        load(host, board::firstPage);
        assertFalse(ink(host.frame(), 250, 100));
        load(host, board::lastPage);
        assertEquals(2, board.getPage());
        assertEquals("P1临时笔记  3 / 3", label(host));
        // Deleting page 2 leaves page 1 current, which shows the stroke again.
        load(host, () -> assertTrue(board.delCurrPage()));
        assertEquals(1, board.getPage());
        assertEquals(2, board.getPageCount());
        assertTrue(ink(host.frame(), 250, 100));
        load(host, () -> board.toPage(0));
        // Deleting page 0 moves the stroke's page 1 down to index 0, and that page becomes
        // current.
        load(host, () -> assertTrue(board.delCurrPage()));
        // The stroke's page moved down to 0, and the last page cannot be deleted.
        assertTrue(ink(host.frame(), 250, 100));
        assertFalse(board.delCurrPage());
        board.updateNoteName("Maths");

        // The board is left on page 1, a new second page, so reopening must restore that page and
        // the new name.
        load(host, board::nextPage);
        BoardHostActivity again = BoardHostActivity.open("n1");
        assertEquals(1, again.board.getPage());
        assertEquals("Maths  2 / 2", label(again));
    }

    @Test
    public void topBannerShowsTextOrRecordDot() {
        WhiteBoardView board = BoardHostActivity.open("t1").board;
        board.setTopInfo("downloading");
        // 3725001 ms is 3725 s, that is 1 h 2 min 5 s, shown as 01:02:05.
        board.mTimeShowDate.setTime(3725001);
        board.setTopRecordTime();
        ShapeView dot = BoardHostActivity.find(board, ShapeView.class, new ArrayList<>()).get(0);
        assertTrue(dot.isShown() && BoardHostActivity.find(board, TextView.class, new ArrayList<>()).stream()
                .anyMatch(view -> view.isShown() && view.getText().toString().equals("01:02:05")));
        // The red dot fills its 20 x 20 slot.
        Bitmap bmp = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        dot.draw(new android.graphics.Canvas(bmp));
        assertEquals(0xFFFF0000, bmp.getPixel(10, 10));
        assertEquals(0xFFFF0000, bmp.getPixel(10, 18));
        // The corner pixel stays transparent while the centre and a point 8 px below it are red.
        assertEquals(0, bmp.getPixel(1, 1));
    }

    @Test
    public void guardsAndDeviceType() {
        BoardHostActivity host = BoardHostActivity.open("n2");
        // No note yet: a board without refresh() stores nothing and is never sized.
        WhiteBoardView bare = new WhiteBoardView(host);
        assertNull(bare.toPage(3));
        assertNull(bare.cleanScreen());
        assertEquals(0, bare.getPageCount());
        assertNull(bare.insertPhoto(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        // The bare board's calls must not raise a device-type error on the host.
        assertFalse(host.events.contains(ERROR_DEVICE_TYPE));
        // Without a note key the board opens the shared temporary note.
        assertEquals("android_tmp", BoardHostActivity.open(null).board.getNoteKey());

        // The note was made for the USB pen (P1); a smart pen (P7) is another device type.
        PenManage.setServiceType(host, SmartPenService.TAG);
        BoardHostActivity other = BoardHostActivity.open("n2");
        assertTrue(other.events.contains(ERROR_DEVICE_TYPE));
    }
}
