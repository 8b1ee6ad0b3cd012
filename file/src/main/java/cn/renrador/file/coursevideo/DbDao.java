/*
 * Runs the raw SQL for the CourseVideo table on a database handed in by the caller, who owns the
 * transaction and the closing. Each read copies rows into CourseVideo objects through fromCursor
 * and closes its cursor before returning.
 */
package cn.renrador.file.coursevideo;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

class DbDao {
    private static final String SQL_INSERT_COURSE_VIDEO = "insert into CourseVideo (aid,id,path,size,createdTime,status) values (?, ?, ?, ?, ?, ?)";

    static void insertCourseVideo(SQLiteDatabase db, CourseVideo courseVideo) {
        // aid is bound as null so SQLite assigns the next autoincrement key; any aid already in
        // the object is ignored.
        db.execSQL(SQL_INSERT_COURSE_VIDEO, new Object[]{
                null,
                courseVideo.id,
                courseVideo.path,
                courseVideo.size,
                courseVideo.createdTime,
                courseVideo.status
        });
    }

    static void deleteCourseVideo(SQLiteDatabase db, String path) {
        // Deletes every row with this exact path, not just the first.
        db.execSQL("delete from CourseVideo where path = ?", new Object[]{
                path
        });
    }

    static void updateCourseVideo(SQLiteDatabase db, CourseVideo courseVideo) {
        // Keyed by aid, so the object must come from a read; the id column is never changed by
        // this statement.
        db.execSQL("update CourseVideo " +
                        "    set path = ?, " +
                        "        size = ?, " +
                        "        createdTime = ?, " +
                        "        status = ? " +
                        "  where aid = ? ",
                new Object[]{
                        courseVideo.path,
                        courseVideo.size,
                        courseVideo.createdTime,
                        courseVideo.status,
                        courseVideo.aid
                });
    }

    static CourseVideo getCourseVideo(SQLiteDatabase db, int aid) {
        String sql = "select * from CourseVideo where aid = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{
                aid + ""
        });
        // No matching row gives null; otherwise only the first row is read.
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }
        CourseVideo cv = new CourseVideo();
        CourseVideo.fromCursor(cv, cursor);
        cursor.close();
        return cv;
    }

    static CourseVideo getCourseVideo(SQLiteDatabase db, String path) {
        String sql = "select * from CourseVideo where path = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{
                path
        });
        // Paths are not unique in the table, so when several rows share one, only the first row
        // the query returns is used.
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }
        CourseVideo cv = new CourseVideo();
        CourseVideo.fromCursor(cv, cursor);
        cursor.close();
        return cv;
    }

    static ArrayList<CourseVideo> getCourseVideos(SQLiteDatabase db) {
        ArrayList<CourseVideo> list = new ArrayList<CourseVideo>();
        // createdTime is text, so rows are ordered by string; for fixed-width dates like
        // yyyy-MM-dd HH:mm:ss that puts the newest first. An empty table gives an empty list.
        String sql = "select * from CourseVideo order by createdTime desc";
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            CourseVideo cv = new CourseVideo();
            CourseVideo.fromCursor(cv, cursor);
            list.add(cv);
        }
        cursor.close();
        return list;
    }
}
