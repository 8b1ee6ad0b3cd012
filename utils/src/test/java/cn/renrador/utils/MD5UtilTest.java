/*
 * Checks MD5Util.getMD5String against fixed digests, including one for the empty string, one that
 * begins with a zero byte and one for non-ASCII text. The last assertion holds only because every
 * digest is 32 characters long, so substring(27) always leaves five.
 */
package cn.renrador.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MD5UtilTest {

    @Test
    public void md5IsThirtyTwoLowerCaseHexDigits() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Util.getMD5String(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.getMD5String("abc"));
        // Leading zero bytes keep their two digits, so the length stays 32.
        assertEquals("006f52e9102a8d3be2fe5614f42ba989", MD5Util.getMD5String("168"));
        // Non-ASCII text is hashed as UTF-8.
        assertEquals("7051dc52c184c205e39aa54b4664ae9b", MD5Util.getMD5String("笔记"));
        // UpResourcesPort keeps the last five digits of the hash of a time stamp.
        assertEquals(5, MD5Util.getMD5String(String.valueOf(System.currentTimeMillis())).substring(27).length());
    }

}
