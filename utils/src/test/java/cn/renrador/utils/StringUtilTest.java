/*
 * Pins down the output format of StringUtil's hex dump, its URL-safe Base64 encoder and its
 * null-or-empty checks, using fixed byte arrays and strings.
 */
package cn.renrador.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {

    @Test
    public void byte2StringGivesSpacedHexPairs() {
        // A pen packet: SmartPenService strips the spaces and passes the hex on.
        byte[] packet = {(byte) 0xAA, 0x01, 0x0F, (byte) 0x80, (byte) 0xFF};
        // Each byte becomes two upper-case hex digits, with single spaces between pairs and none
        // at the end, and 0x01 keeps its leading zero.
        assertEquals("AA 01 0F 80 FF", StringUtil.byte2String(packet));
        assertEquals("AA010F80FF", StringUtil.byte2String(packet).replace(" ", ""));
        // An empty array gives an empty string, not null.
        assertEquals("", StringUtil.byte2String(new byte[0]));
    }

    @Test
    public void base64UrlSafeUsesDashUnderscoreAndKeepsPadding() {
        // Standard Base64 of these bytes is "+/+/Pg==".
        assertEquals("-_-_Pg==", StringUtil.base64_urlsafe_encode(new byte[]{(byte) 0xFB, (byte) 0xFF, (byte) 0xBF, 0x3E}));
        // A Qiniu key as Qiniu.getVideoUrl encodes it: no line break even for long input.
        assertEquals("dXNlci9jb3Vyc2UvYS5tcDQ=", StringUtil.base64_urlsafe_encode("user/course/a.mp4".getBytes(StandardCharsets.UTF_8)));
        // 300 zero bytes make 100 groups of three, so the output is exactly 400 characters with no
        // padding. An encoder that wraps lines would have added breaks here.
        String longKey = StringUtil.base64_urlsafe_encode(new byte[300]);
        assertFalse(longKey.contains("\n"));
        assertEquals(400, longKey.length());
    }

    @Test
    public void emptyMeansNullOrNoCharacters() {
        assertTrue(StringUtil.isEmpty(null));
        assertTrue(StringUtil.isEmpty(""));
        // A single space counts as not empty, so the check does no trimming.
        assertFalse(StringUtil.isEmpty(" "));
        assertFalse(StringUtil.isNotEmpty(null));
        assertTrue(StringUtil.isNotEmpty("/sdcard/P7_1.0.0.1.bin"));
    }

}
