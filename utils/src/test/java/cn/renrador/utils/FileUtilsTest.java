/*
 * Exercises FileUtils against real files in a fresh temporary folder, with Robolectric supplying
 * working Bitmap and BitmapFactory classes on the JVM. Each test writes its input with plain
 * java.io, calls the utility, then reads the result back through getFileData or java.io.File. The
 * rename and bitmap tests therefore also rely on getFileData reading correctly. Tests share no
 * state, because the TemporaryFolder rule creates and deletes the folder around each one.
 */
package cn.renrador.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void fileRenameMovesFilesAndDirectories() throws IOException {
        // A file, as UpResourcesPort renames "note.pdf" to "note-<md5>.pdf".
        File file = mFolder.newFile("note.pdf");
        write(file, "pdf");
        // The target comes from a string replace on the full path, so the rename stays inside the
        // same temporary folder.
        String renamed = file.getPath().replace("note.pdf", "note-a1b2c.pdf");
        assertTrue(FileUtils.fileRename(file.getPath(), renamed));
        assertFalse(file.exists());
        assertArrayEquals("pdf".getBytes(StandardCharsets.UTF_8), FileUtils.getFileData(renamed));

        // A directory with its content, as NoteManageModule moves "android_tmp/" to "<noteKey>/".
        File tmpDir = mFolder.newFolder("notes", "android_tmp");
        write(new File(tmpDir, "1.jpg"), "jpg");
        // dataDir is the "notes" folder with a trailing separator, and the source and target paths
        // built from it also end in a separator.
        String dataDir = tmpDir.getParent() + File.separator;
        assertTrue(FileUtils.fileRename(dataDir + "android_tmp" + File.separator, dataDir + "key1" + File.separator));
        assertFalse(tmpDir.exists());
        assertTrue(FileUtils.isDirectory(dataDir + "key1"));
        // Three bytes is the UTF-8 length of "jpg", which shows 1.jpg moved along with its
        // directory.
        assertEquals(3, FileUtils.getFileSize(dataDir + "key1/1.jpg"));

        // A missing source is not renamed.
        assertFalse(FileUtils.fileRename(dataDir + "android_tmp/", dataDir + "key2/"));
        assertFalse(new File(dataDir, "key2").exists());
    }

    @Test
    public void getFileDataReadsWholeFileOrGivesNull() throws IOException {
        // Each byte holds the low eight bits of its index, so the pattern repeats every 256 bytes
        // and a dropped or reordered chunk fails the array comparison.
        byte[] firmware = new byte[70000];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) i;
        }
        File file = mFolder.newFile("P7_1.0.0.2.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(firmware);
        }
        assertArrayEquals(firmware, FileUtils.getFileData(file.getPath()));
        assertNull(FileUtils.getFileData(file.getPath() + ".missing"));
        // The root is a directory, so reading it as a file must also give null instead of
        // throwing.
        assertNull(FileUtils.getFileData(mFolder.getRoot().getPath()));
    }

    @Test
    public void saveBitmapWritesDecodableJpeg() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Nothing creates the "snap" folder beforehand, so a true result means saveBitmap made the
        // missing parent directory itself.
        String path = mFolder.getRoot().getPath() + "/snap/" + FileUtils.getDateFormatName() + ".jpg";
        assertTrue(FileUtils.saveBitmap(bitmap, path));
        byte[] data = FileUtils.getFileData(path);
        assertNotNull(data);
        // JPEG files start with the SOI marker FF D8.
        assertEquals((byte) 0xFF, data[0]);
        assertEquals((byte) 0xD8, data[1]);
        // Decoding the file back to 40 by 30 shows the whole image was written, not just a JPEG
        // header.
        Bitmap decoded = BitmapFactory.decodeFile(path);
        assertEquals(40, decoded.getWidth());
        assertEquals(30, decoded.getHeight());

        // A directory cannot be written as a file.
        assertFalse(FileUtils.saveBitmap(bitmap, mFolder.getRoot().getPath()));
    }

    @Test
    public void dateFormatNameUsesPatternAndTime() {
        // The expected value comes from TimeUtil with the same pattern and instant, so the check
        // holds in any default time zone.
        String expected = TimeUtil.TimeStamp2Date(1700000000000L, "yyyyMMdd_HHmmss");
        assertEquals(expected, FileUtils.getDateFormatName("yyyyMMdd_HHmmss", 1700000000000L));
        // The no-argument form gives eight digits, an underscore and six digits, the shape of
        // "yyyyMMdd_HHmmss".
        assertTrue(FileUtils.getDateFormatName().matches("\\d{8}_\\d{6}"));
        assertTrue(FileUtils.getDateFormatName("yyyyMMdd").matches("\\d{8}"));
    }

    /**
     * Writes the text as UTF-8 bytes, replacing any earlier content, and try-with-resources closes
     * the stream even if the write fails.
     */
    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

}
