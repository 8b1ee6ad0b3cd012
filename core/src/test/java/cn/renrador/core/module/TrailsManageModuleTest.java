/*
 * Tests how TrailsManageModule stores pen input for one note at a time: points are gathered into
 * strokes, photos and clear commands are kept per page, and pages are read back, removed and
 * renumbered. Key checks are repeated on a module reopened through open, proving the data reached
 * storage and not just the writing module. show turns a page into short strings, a stroke by the x
 * of its first point and a photo by file name and x, so whole pages can be compared in their
 * listed order.
 */
package cn.renrador.core.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.renrador.model.entity.TrailEntity;
import cn.renrador.model.entity.TrailPhotoEntity;
import cn.renrador.model.entity.TrailsEntity;
import cn.renrador.model.symbol.DeviceType;

@RunWith(RobolectricTestRunner.class)
public class TrailsManageModuleTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private static TrailEntity point(boolean isDown, float x, int color) {
        TrailEntity trail = new TrailEntity();
        // Every point uses key P1; stored keys get the user id appended, as the first test checks.
        trail.setKey("P1");
        trail.setX(x);
        trail.setIsDown(isDown);
        trail.setColor(color);
        return trail;
    }

    /** A stroke of one point at x on the page. */
    private static void stroke(TrailsManageModule module, int page, float x) {
        // The up point only ends the stroke and is not kept, so a stroke made here holds one point
        // at x.
        module.addTrail(point(true, x, 1), page);
        module.addTrail(point(false, 0, 1), page);
    }

    private static TrailsManageModule open(Context context, String key) {
        TrailsManageModule module = new TrailsManageModule(context);
        module.setNoteKey(key);
        return module;
    }

    /** Strokes as "s<x>", photos as "<key>@<x>", in the order getTrails gives them. */
    private static List<String> show(TrailsManageModule module, int page) {
        List<String> result = new ArrayList<>();
        for (TrailsEntity trails : module.getTrails(page)) {
            // For a photo the first trail is a TrailPhotoEntity whose key is the file name.
            TrailEntity first = trails.getTrails().get(0);
            // Type 0 is a stroke; any other type that getTrails lists is read as a photo.
            result.add(trails.getTrailType() == 0 ? "s" + (int) first.getX()
                    : first.getKey() + "@" + (int) ((TrailPhotoEntity) first).getX());
        }
        return result;
    }

    @Test
    public void strokeIsCollectedFromDownPointsAndStoredOnTheUpPoint() {
        TrailsManageModule module = new TrailsManageModule(mContext);
        // An unknown key leaves no note: nothing is read or written.
        module.setNoteKey("unknown");
        assertNull(module.getNoteEntity());
        assertNull(module.getTrails(0));
        assertNull(module.addCommand(0, 10));
        assertFalse(module.initNoteEntity(DeviceType.P7));
        module.addTrail(point(true, 1, 1), 0);

        module.createNoteEntity("note", "k1", DeviceType.TOUCH.getValue());
        // The user id is set after the note is created and still reaches strokes written
        // afterwards.
        module.setUserId(5);
        final List<TrailsEntity> reported = new ArrayList<>();
        // The listener sees each finished stroke once, with its down points only.
        module.setOnReportTrailsListener(new TrailsManageModule.OnReportTrailsListener() {
            @Override
            public void sendTrails(TrailsEntity trailsEntity) {
                reported.add(trailsEntity);
                assertEquals(2, trailsEntity.getTrails().size());
            }
        });
        // An up point with no stroke pending does nothing.
        module.addTrail(point(false, 0, 9), 2);
        // The first down point fixes page and color.
        module.addTrail(point(true, 10, 0xff0000), 2);
        // The stroke stays pending across down points; nothing is reported until an up point
        // arrives.
        module.addTrail(point(true, 20, 0x00ff00), 7);
        assertEquals(0, reported.size());
        // The up point at x 30 closes the stroke without joining it, leaving two points.
        module.addTrail(point(false, 30, 0), 7);
        assertEquals(1, reported.size());
        TrailsEntity stroke = reported.get(0);
        assertEquals(2, stroke.getPage());
        assertEquals(0xff0000, stroke.getColor());
        assertEquals(0, stroke.getTrailType());
        assertEquals(5, stroke.getUserId());

        // The same module and a fresh one both read the stored points, with keys per user.
        for (TrailsManageModule reader : new TrailsManageModule[]{module, open(mContext, "k1")}) {
            List<TrailsEntity> page = reader.getTrails(2);
            assertEquals(1, page.size());
            assertEquals(2, page.get(0).getTrails().size());
            // The stored key is the point's key, an underscore and the user id: P1 with user 5
            // becomes P1_5.
            assertEquals("P1_5", page.get(0).getTrails().get(1).getKey());
            assertEquals(20, page.get(0).getTrails().get(1).getX(), 0);
        }
        // Storing a stroke also gives the note an update time above 0.
        assertTrue(open(mContext, "k1").getNoteEntity().getUpdateTime() > 0);

        // A TOUCH note takes the first pen's type for good; P7 and ELITE notes accept the other
        // Bluetooth pens but ELITE_PLUS; other types only themselves.
        assertTrue(module.initNoteEntity(DeviceType.P7));
        // A fresh module reads P7 as the stored type, so the change is written, not only held in
        // memory.
        assertEquals(DeviceType.P7.getValue(), open(mContext, "k1").getNoteEntity().getDeviceType());
        assertTrue(module.initNoteEntity(DeviceType.ELITE));
        assertFalse(module.initNoteEntity(DeviceType.ELITE_PLUS));
        assertFalse(module.initNoteEntity(DeviceType.P1));
        // The module now works on the new ELITE_PLUS note k2, which refuses P7.
        module.createNoteEntity("plus", "k2", DeviceType.ELITE_PLUS.getValue());
        assertFalse(module.initNoteEntity(DeviceType.P7));
    }

    @Test
    public void pageShowsStrokesAndLatestPhotosAfterTheLastClear() {
        TrailsManageModule module = new TrailsManageModule(mContext);
        module.createNoteEntity("note", "k", 0);
        stroke(module, 0, 1);
        // Argument order as the checks below show: page, x, a second coordinate not checked here,
        // width, height, rotation and file name.
        module.savePhoto(0, 5, 6, 40, 30, 90, "a.jpg");
        stroke(module, 1, 99);
        // Clean trails (13) hides earlier strokes only.
        TrailsEntity command = module.addCommand(0, 13);
        assertEquals(13, command.getTrailType());
        assertEquals(command.getStartTime(), command.getEndTime());
        stroke(module, 0, 2);
        // A photo shows in its latest state; a removed photo (21) stays hidden.
        module.savePhoto(0, 7, 6, 40, 30, 90, "a.jpg");
        module.savePhoto(0, 3, 3, 10, 10, 0, "b.jpg");
        module.delPhoto(0, "b.jpg");
        // s1 is hidden by the command, a.jpg shows at x 7 from its second save, and b.jpg is gone
        // after delPhoto.
        assertEquals(List.of("s2", "a.jpg@7"), show(module, 0));
        TrailPhotoEntity photo = (TrailPhotoEntity) module.getTrails(0).get(1).getTrails().get(0);
        // Size and rotation also come from the latest save of a.jpg.
        assertEquals(40, photo.getWdith(), 0);
        assertEquals(30, photo.getHeight(), 0);
        assertEquals(90, photo.getRotate());
        assertEquals(List.of("s99"), show(module, 1));

        // Clean photos (11) hides earlier photos only; a photo saved again after it comes back.
        module.addCommand(0, 11);
        // b.jpg, removed before, is listed again once saved after the clean-photos command.
        module.savePhoto(0, 8, 8, 10, 10, 0, "b.jpg");
        assertEquals(List.of("s2", "b.jpg@8"), show(module, 0));
        // Clean screen (10) hides both.
        module.addCommand(0, 10);
        assertEquals(List.of(), show(module, 0));
        stroke(module, 0, 3);
        assertEquals(List.of("s3"), show(module, 0));
        // A reopened module lists the same page.
        assertEquals(List.of("s3"), show(open(mContext, "k"), 0));
        // A background color is stored in the note, as a background photo is, but not listed.
        TrailsEntity background = module.setBgColor(0xffffff);
        assertEquals("k", background.getNoteKey());
        // Like other entities it is written to storage and given an id above 0.
        assertTrue(background.getTrailID() > 0);
        assertEquals(List.of("s3"), show(module, 0));
    }

    @Test
    public void pagesAreDeletedAndShiftedAndTheLastShownPageIsFound() {
        TrailsManageModule module = new TrailsManageModule(mContext);
        module.createNoteEntity("note", "k", 0);
        // A note without trails keeps pages 0 to 0 and shows page 0.
        assertTrue(module.initNoteEntity(DeviceType.TOUCH));
        // Page count is end - start + 1, so pages 0 to 0 count 1.
        assertEquals(1, module.getNoteEntity().getPageCount());
        assertEquals(0, module.getLastShowPage());
        for (int page = 1; page <= 4; page++) {
            TrailsEntity trails = new TrailsEntity();
            trails.setNoteKey("k");
            trails.setPage(page);
            trails.setTrailType(0);
            // End times 1001, 1002, 9000 and 1004 make page 3 the most recent.
            trails.setEndTime(page == 3 ? 9000 : 1000 + page);
            trails.addTrail(point(true, page, 1));
            // These are added as whole entities rather than built from points.
            module.addTrailsToDB(trails);
        }

        // Reopened so that start and end pages come from storage: pages 1 to 4 give a count of 4 -
        // 1 + 1 = 4.
        module = open(mContext, "k");
        module.initNoteEntity(DeviceType.TOUCH);
        assertEquals(1, module.getNoteEntity().getStartPage());
        assertEquals(4, module.getNoteEntity().getEndPage());
        assertEquals(4, module.getNoteEntity().getPageCount());
        // The page with the latest end time is the last shown one.
        assertEquals(3, module.getLastShowPage());

        // Deleting page 2 moves pages 3 and 4 down to 2 and 3, also for the module that deleted it.
        module.delPage(2);
        // initNoteEntity is called again so start and end pages reflect the deletion.
        module.initNoteEntity(DeviceType.TOUCH);
        assertEquals(3, module.getNoteEntity().getEndPage());
        assertEquals(2, module.getLastShowPage());
        assertEquals(3, (int) module.getTrails(2).get(0).getTrails().get(0).getX());
        assertEquals(4, (int) module.getTrails(3).get(0).getTrails().get(0).getX());
        assertEquals(1, module.getTrails(1).size());
        // Page 4 is now empty and gives an empty list, not null, because the note exists.
        assertEquals(0, module.getTrails(4).size());
        // With one page, that page is shown whatever the end times.
        module.delPage(1);
        // The first delPage(1) drops the x 1 page and moves x 3 and x 4 to pages 1 and 2; the
        // second drops x 3, the page with end time 9000, leaving x 4 alone on page 1.
        module.delPage(1);
        module = open(mContext, "k");
        module.initNoteEntity(DeviceType.TOUCH);
        assertEquals(1, module.getNoteEntity().getStartPage());
        assertEquals(1, module.getLastShowPage());
    }
}
