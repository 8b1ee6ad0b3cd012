/*
 * Pins how FileType classifies files and how FileInfo splits a path. getType matches only
 * lower-case extensions without a dot. parsePath reads the folder after a non-empty user segment,
 * with either / or %2F as separator. toFileType accepts only the upper-case names. Each gives ALL
 * otherwise, and also for null or empty input.
 */
package cn.renrador.file.symbol;

import static org.junit.Assert.assertEquals;

import cn.renrador.file.model.FileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileTypeTest {

    @Test
    public void fileTypesAndFileInfoComeFromPathsAndNames() {
        assertEquals("PDF WORD WORD PPT PPT PHOTO PHOTO ALL ALL ALL", FileType.getType("pdf") + " " + FileType.getType("doc") + " "
                + FileType.getType("docx") + " " + FileType.getType("ppt") + " " + FileType.getType("pptx") + " "
                + FileType.getType("jpg") + " " + FileType.getType("png") + " " + FileType.getType("PDF") + " "
                + FileType.getType(".pdf") + " " + FileType.getType(null));
        assertEquals("PDF WORD PPT PHOTO ALL ALL ALL", FileType.parsePath("u/PDF/a.pdf") + " " + FileType.parsePath("u%2FWORD%2Fa.doc") + " "
                + FileType.parsePath("u/PPT/a.ppt") + " " + FileType.parsePath("u/PHOTO/a.jpg") + " " + FileType.parsePath("/PDF/a.pdf") + " "
                + FileType.parsePath("u/pdf/a.pdf") + " " + FileType.parsePath(null));
        assertEquals("PDF WORD PPT PHOTO ALL ALL", FileType.toFileType("PDF") + " " + FileType.toFileType("WORD") + " "
                + FileType.toFileType("PPT") + " " + FileType.toFileType("PHOTO") + " " + FileType.toFileType("pdf") + " " + FileType.toFileType(""));

        FileInfo info = new FileInfo();
        info.setPath("/sdcard/docs/a.b.pdf");
        // Name is everything after the last slash and type is the text after the last dot, so
        // a.b.pdf has type pdf.
        assertEquals("a.b.pdf pdf", info.getName() + " " + info.getType());
        info.setPath("/sdcard/x.jpg");
        // A second setPath leaves name and type as the first call set them.
        assertEquals("a.b.pdf pdf", info.getName() + " " + info.getType());
        // getInfoFromFilepath gives empty text both when the separator is absent and for a null
        // path.
        assertEquals("|", FileInfo.getInfoFromFilepath("noslash", '/') + "|" + FileInfo.getInfoFromFilepath(null, '.'));
    }
}
