/*
 * Plain record for one row of the CourseVideo table, with the upload status codes below stored in
 * its status field.
 */
package cn.renrador.file.coursevideo;

import android.database.Cursor;

public class CourseVideo {
    /**
     * 未上传
     */
    public static final int STATUS_UNUPLOADED = 0;
    /**
     * 上传中
     */
    public static final int STATUS_UPLOADING = 1;
    /**
     * 上传完成
     */
    public static final int STATUS_UPLOAD_COMPLETED = 2;

    public int aid;
    public int id;
    public String path;
    public int size;
    public String createdTime;
    public int status;

    @Override
    public String toString() {
        return "CourseVideo{" +
                "aid=" + aid +
                ", id=" + id +
                ", path='" + path + '\'' +
                ", size=" + size +
                ", createdTime='" + createdTime + '\'' +
                ", status=" + status +
                '}';
    }

    public String getFileName() {
        if (path == null) {
            return null;
        }
        // With no slash, lastIndexOf gives -1, so the whole path is returned; for
        // "/sdcard/v/a.mp4" the result is "a.mp4".
        int index = path.lastIndexOf("/");
        return path.substring(index + 1, path.length());
    }

    /**
     * Reads by column position, so the cursor's columns must come in table order aid, id, path,
     * size, createdTime, status, as select * yields.
     */
    public static void fromCursor(CourseVideo e, Cursor cursor) {
        e.aid = cursor.getInt(0);
        e.id = cursor.getInt(1);
        e.path = cursor.getString(2);
        e.size = cursor.getInt(3);
        e.createdTime = cursor.getString(4);
        e.status = cursor.getInt(5);
    }
}
