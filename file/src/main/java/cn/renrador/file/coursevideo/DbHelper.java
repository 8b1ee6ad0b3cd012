package cn.renrador.file.coursevideo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper {
    public final String TAG = getClass().getName();
    public static final int DB_VERSION_1 = 1;
    public static final String DB_NAME = "RenraDor_File.db";
    /**
     * Raising DB_VERSION triggers onUpgrade, which drops every stored row.
     */
    private static final int DB_VERSION = DB_VERSION_1;
    /**
     * CourseVideo.fromCursor reads these columns by index, so their order must not change.
     */
    private static final String SQL_CREATE_TABLE_COURSE_VIDEO =
            "create table CourseVideo (" +
                    "aid         integer primary key autoincrement," +
                    "id          integer," +
                    "path        text," +
                    "size        integer," +
                    "createdTime text," +
                    "status      integer" +
                    ")";

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.v(TAG, "create db " + DB_NAME);
        db.execSQL(SQL_CREATE_TABLE_COURSE_VIDEO);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.v(TAG, "更新数据库，旧版本： " + oldVersion + " 新版本：" + newVersion
                + " 将删除所有数据。");
        // There is no migration. Any upgrade discards all records and recreates an empty table.
        db.execSQL("drop table if exists CourseVideo");
        onCreate(db);
    }

    /**
     * 获取一个可写的支持事务的数据库对象
     *
     * @return
     */
    public SQLiteDatabase getDbWithTransaction() {
        // Waits in 50 ms steps until no thread holds the lock, then begins a transaction. An
        // interrupt is printed and waiting continues. Pass the result to commitAndClose.
        SQLiteDatabase db = getWritableDatabase();
        // The database object is shared by all threads; this call's own reference keeps it open
        // until commitAndClose releases it.
        db.acquireReference();
        // 启用写前日志以允许多线程同时读写数据库。
        db.enableWriteAheadLogging();
        // 事务阻塞。
        boolean isDbLockedByCurrentThread = db.isDbLockedByCurrentThread();
        boolean isDbLockedByOtherThreads = db.isDbLockedByOtherThreads();
        while (isDbLockedByCurrentThread || isDbLockedByOtherThreads) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isDbLockedByCurrentThread = db.isDbLockedByCurrentThread();
            isDbLockedByOtherThreads = db.isDbLockedByOtherThreads();
        }
        db.beginTransaction();
        return db;
    }

    /**
     * 提交事务并关闭数据库。
     *
     * @param db
     */
    public void commitAndClose(SQLiteDatabase db) {
        // Marks success even after read-only work. endTransaction and close always run, so the db
        // object must not be used afterwards. close releases only the reference taken in
        // getDbWithTransaction, so other threads' transactions stay open.
        try {
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }
}
