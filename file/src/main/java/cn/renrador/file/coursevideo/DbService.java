/*
 * Static entry point for CourseVideo storage. Each call takes the shared DbHelper, opens a
 * transaction with getDbWithTransaction, runs one or two DbDao steps and ends with commitAndClose,
 * so callers never handle SQLiteDatabase themselves. The two update methods read the row by path
 * and write it back by aid inside that same transaction.
 */
package cn.renrador.file.coursevideo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * 数据库访问服务。
 */
public class DbService {
    /**
     * Created on first use from whichever context arrives first and kept for the life of the
     * process; later contexts are ignored.
     */
    private static DbHelper dbHelper;

    private static DbHelper getDbHelper(Context context) {
        if (dbHelper == null) {
            dbHelper = new DbHelper(context);
        }
        return dbHelper;
    }

    /**
     * Each public method runs one transaction on the shared database, reads included. The
     * database stays open between calls until closeDb.
     */
    public static void addCourseVideo(Context context, CourseVideo courseVideo) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();
        DbDao.insertCourseVideo(db, courseVideo);
        dbHelper.commitAndClose(db);
    }

    public static CourseVideo getCourseVideo(Context context, int aid) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();
        CourseVideo cv = DbDao.getCourseVideo(db, aid);
        dbHelper.commitAndClose(db);
        return cv;
    }

    public static CourseVideo getCourseVideo(Context context, String path) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();
        CourseVideo cv = DbDao.getCourseVideo(db, path);
        dbHelper.commitAndClose(db);
        return cv;
    }

    public static ArrayList<CourseVideo> getCourseVideos(Context context) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();
        ArrayList<CourseVideo> list = DbDao.getCourseVideos(db);
        dbHelper.commitAndClose(db);
        return list;
    }

    /**
     * 根据视频文件路径更新CourseVideo的状态。
     *
     * @param context
     * @param path
     * @param status
     */
    public static void updateCourseVideoStatus(Context context, String path, int status) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();
        CourseVideo cv = DbDao.getCourseVideo(db, path);
        // An unknown path is skipped silently; when several rows share the path, only the first is
        // updated.
        if (cv != null) {
            cv.status = status;
            DbDao.updateCourseVideo(db, cv);
        }
        dbHelper.commitAndClose(db);
    }

    /**
     * 根据视频文件路径更新CourseVideo的路径。
     *
     * @param context
     * @param oldPath
     * @param newPath
     */
    public static void updateCourseVideoPath(Context context, String oldPath, String newPath) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();
        CourseVideo cv = DbDao.getCourseVideo(db, oldPath);
        if (cv != null) {
            // The aid stays the same, so the row keeps its key while its path column changes and
            // the other columns are rewritten with their current values.
            cv.path = newPath;
            DbDao.updateCourseVideo(db, cv);
        }
        dbHelper.commitAndClose(db);
    }

    public static void deleteCourseVideo(Context context, String path) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();
        // Removes all rows with the path and commits even when none matched.
        DbDao.deleteCourseVideo(db, path);
        dbHelper.commitAndClose(db);
    }

    /**
     * 关闭数据库。
     */
    public static void closeDb() {
        if (dbHelper == null) {
            return;
        }
        // dbHelper stays set, so a later call reuses the helper, whose getWritableDatabase opens
        // the database again.
        dbHelper.close();
    }
}
