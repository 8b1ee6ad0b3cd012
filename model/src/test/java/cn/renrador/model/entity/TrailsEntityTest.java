/*
 * Checks that a TrailsEntity keeps its points through the DAO session, even after clearTrails on
 * the cached instance. It also checks that rows read by a fresh session come back with their first
 * point typed by trail type: a plain TrailEntity for type 0 and a TrailPhotoEntity otherwise.
 */
package cn.renrador.model.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import cn.renrador.model.db.DaoMaster;
import cn.renrador.model.db.DaoSession;
import cn.renrador.model.db.TrailsEntityDao;

@RunWith(RobolectricTestRunner.class)
public class TrailsEntityTest {

    @Test
    public void storedPointsComeBackTypedAndSurviveClearTrails() {
        // One writable database, which every session below shares.
        SQLiteDatabase db = new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "defaut.db").getWritableDatabase();
        DaoSession session = new DaoMaster(db).newSession();
        TrailsEntityDao dao = session.getTrailsEntityDao();

        TrailsEntity stroke = new TrailsEntity();
        stroke.setTrailType(0);
        TrailEntity point = new TrailEntity();
        point.setX(10);
        point.setWdith(2.5f);
        stroke.addTrail(point);
        // A second, default point; both must come back.
        stroke.addTrail(new TrailEntity());
        dao.insert(stroke);
        // The module clears the list right after the insert; the session hands this same
        // instance back, and its points must still be there.
        stroke.clearTrails();
        // The same session returns its cached object, so the points must have been kept across
        // clearTrails.
        TrailsEntity cached = dao.load(stroke.getTrailID());
        assertSame(stroke, cached);
        assertEquals(2, cached.getTrails().size());
        assertEquals(2.5f, cached.getTrails().get(0).getWdith(), 0);

        // Types 1, 3 and 21 are all non-zero, so each must read back as a photo point with key,
        // height and rotation intact.
        for (int type : new int[]{1, 3, 21}) {
            TrailsEntity photo = new TrailsEntity();
            photo.setTrailType(type);
            TrailPhotoEntity trail = new TrailPhotoEntity();
            trail.setKey("a.jpg");
            trail.setHeight(40);
            trail.setRotate(90);
            // The stored list is just the one photo point.
            photo.setTrails(Arrays.<TrailEntity>asList(trail));
            dao.insert(photo);
        }

        // A new session reads the rows from the database.
        for (TrailsEntity row : new DaoMaster(db).newSession().getTrailsEntityDao().loadAll()) {
            TrailEntity first = row.getTrails().get(0);
            // Type 0 must give a plain TrailEntity, and any other type a TrailPhotoEntity.
            assertEquals(row.getTrailType() != 0, first instanceof TrailPhotoEntity);
            if (row.getTrailType() != 0) {
                assertEquals("a.jpg", first.getKey());
                assertEquals(40, ((TrailPhotoEntity) first).getHeight(), 0);
                assertEquals(90, ((TrailPhotoEntity) first).getRotate());
            } else {
                assertEquals(10, first.getX(), 0);
                // isDown was never set, so it reads back false.
                assertFalse(first.getIsDown());
            }
        }
        // One stroke row plus three photo rows.
        assertTrue(dao.count() == 4);
    }
}
