package cn.renrador.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class FileUtils {

    private static final String DEFAULT_DATE_PATTERN = "yyyyMMdd_HHmmss";

    /**
     * The whole file as bytes, or null if it cannot be read.
     */
    public static byte[] getFileData(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static long getFileSize(String path) {
        return path == null ? 0 : new File(path).length();
    }

    public static boolean isDirectory(String path) {
        return path != null && new File(path).isDirectory();
    }

    /**
     * The external storage root, without a trailing "/".
     */
    public static String getExternalSdCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * A timestamp file stem for now, e.g. "20240131_235959".
     */
    public static String getDateFormatName() {
        return getDateFormatName(DEFAULT_DATE_PATTERN);
    }

    public static String getDateFormatName(String pattern) {
        return getDateFormatName(pattern, System.currentTimeMillis());
    }

    public static String getDateFormatName(String pattern, long millis) {
        return TimeUtil.TimeStamp2Date(millis, pattern);
    }

    /**
     * Renames or moves a file or a directory; the parent of the target is created if needed.
     */
    public static boolean fileRename(String from, String to) {
        if (from == null || to == null) {
            return false;
        }
        File src = new File(from);
        File dest = new File(to);
        if (!src.exists()) {
            return false;
        }
        File parent = dest.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return src.renameTo(dest);
    }

    /**
     * Writes the bitmap as a JPEG file; the parent directory is created if needed.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || bitmap.isRecycled() || path == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

}
