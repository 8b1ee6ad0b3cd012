/*
 * Turns raw pen bytes into PointObject values through one shared decoder. getPointList handles
 * live reads and puts the bytes held back from the previous call in front of each new read.
 * getTrailList decodes a whole offline note at once and groups its touching points into
 * TrailsEntity strokes. The held-back buffer is static and shared, so every live read passes
 * through it until clearDataBuffer empties it. The remaining helpers read little-endian integers
 * from version and note-head replies.
 */
package cn.renrador.core.module;

import android.graphics.Color;

import cn.renrador.model.PointObject;
import cn.renrador.model.entity.NoteEntity;
import cn.renrador.model.entity.TrailEntity;
import cn.renrador.model.entity.TrailsEntity;
import cn.renrador.model.symbol.DeviceType;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the bytes a pen sends.
 * <p>
 * Pen record, 8 bytes, the same in a BLE 0x81 payload, a USB bulk IN read and a synced offline
 * note (where each run of touching records is one stroke); multi-byte values are little-endian,
 * like every value the app itself encodes:
 * <pre>
 *  offset  0      1        2..3   4..5   6..7
 *          0x02   status   x      y      pressure
 * </pre>
 * <ul>
 * <li>status 0x00: the pen left the board (isLeave); bit 0 set: the tip touches (isRoute);
 * any other value: the pen hovers in range.</li>
 * <li>x, y: pen coordinates, unsigned (the units of SceneType). The record 02 00 FF 21 FF 14
 * carries no point and is ignored.</li>
 * <li>pressure: 0..1023, scaled to 0..1.</li>
 * </ul>
 * A record split between two reads is completed by the next call of getPointList; bytes before
 * a 0x02 that starts no whole record are skipped.
 * <p>
 * Version reply (0x84): AA 84 len | hardware LE16 | firmware LE32. Note head (0xA2) payload:
 * byte count LE32 at 6, then year-2000, month, day, hour, minute at 10..14.
 */
public class PenDataUtil {
    /**
     * decode stops when fewer than this many bytes remain, so any shorter tail is carried over to
     * the next call.
     */
    private static final int RECORD_LEN = 8;
    /**
     * A raw pressure of 512 gives 512 / 1023, about 0.5; raw values above 1023 are clamped to 1 in
     * decode.
     */
    private static final int MAX_PRESSURE = 1023;
    private static final byte RECORD_ID = 0x02;

    /**
     * bytes of a record not yet complete
     */
    private static byte[] mRestData = new byte[0];

    /**
     * Decode buffered pen records into points
     *
     * @param data every byte received since the last call
     * @return the points, possibly none
     */
    public static synchronized PointObject[] getPointList(byte[] data) {
        // Joins the held-back tail and the new bytes in that order, so a record cut after 3 bytes
        // is finished by the first 5 bytes of this read; both this method and clearDataBuffer are
        // synchronized, so swapping mRestData cannot interleave with clearing it.
        byte[] buf = new byte[mRestData.length + data.length];
        System.arraycopy(mRestData, 0, buf, 0, mRestData.length);
        System.arraycopy(data, 0, buf, mRestData.length, data.length);
        List<PointObject> points = new ArrayList<>();
        // Whatever decode could not finish becomes the tail for the next call; returning no points
        // is normal when only part of a record has arrived.
        mRestData = decode(buf, points);
        return points.toArray(new PointObject[0]);
    }

    /**
     * Turn the bytes of a synced offline note into its strokes: each run of touching points is
     * one stroke.
     *
     * @param noteData the note's bytes
     * @param note     the note they belong to
     * @return the strokes, never null
     */
    public static List<TrailsEntity> getTrailList(byte[] noteData, NoteEntity note) {
        List<PointObject> points = new ArrayList<>();
        // The unfinished tail returned by decode is dropped here and mRestData is left untouched,
        // because a note is decoded in one piece.
        decode(noteData, points);
        List<TrailsEntity> list = new ArrayList<>();
        // Every point of the note carries this same key, built from the note's device ident and
        // its user id.
        String key = DeviceType.toDeviceType(note.getDeviceType()).getDeviceIdent() + "_" + note.getUserId();
        TrailsEntity trails = null;
        // A hovering or leaving point closes the current stroke, so the next touching point opens
        // a new TrailsEntity; statuses 01 01 00 01 give two strokes, of two points and one point.
        for (PointObject point : points) {
            if (point.isRoute) {
                if (trails == null) {
                    trails = new TrailsEntity();
                    trails.setNoteKey(note.getNoteKey());
                    trails.setUserId(note.getUserId());
                    trails.setPage(0);
                    trails.setColor(Color.BLACK);
                    trails.setTrailType(0);
                    // The start time is the note's create time scaled by 1000, plus the index of
                    // the stroke, so strokes of one note get distinct, rising start times; the end
                    // time is set equal to it.
                    trails.setStartTime(note.getCreateTime() * 1000L + list.size());
                    trails.setEndTime(trails.getStartTime());
                    list.add(trails);
                }
                TrailEntity trail = new TrailEntity();
                trail.setKey(key);
                trail.setX(point.originalX);
                trail.setY(point.originalY);
                trail.setIsDown(true);
                trail.setColor(Color.BLACK);
                trails.addTrail(trail);
            } else {
                trails = null;
            }
        }
        return list;
    }

    /**
     * @return the little-endian int32 at offset
     */
    public static int byteToInteger(byte[] data, int offset) {
        // Bytes 78 56 34 12 give 0x12345678; when the top byte is 0x80 or more the result is
        // negative, because its shift lands in the int's sign bit.
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
                | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }

    /**
     * @return the little-endian uint16 at offset; its low byte is the device type code
     */
    public static int byteToHardwareVersion(byte[] data, int offset) {
        return toLittleEndian(data, offset, 2);
    }

    /**
     * @return the little-endian value of the (at most 4) bytes from offset
     */
    public static int byteToFirmwareVersion(byte[] data, int offset) {
        return toLittleEndian(data, offset, 4);
    }

    /**
     * Forget a record left incomplete by the last getPointList
     */
    public static synchronized void clearDataBuffer() {
        mRestData = new byte[0];
    }

    /**
     * Stops at the array end, so bytes past it count as zero: asking for 4 bytes where only 01 02
     * remain gives 0x0201.
     */
    private static int toLittleEndian(byte[] data, int offset, int len) {
        int value = 0;
        for (int i = 0; i < len && offset + i < data.length; i++) {
            value |= (data[offset + i] & 0xFF) << (8 * i);
        }
        return value;
    }

    /**
     * Decode whole records into points
     *
     * @return the bytes after the last whole record
     */
    private static byte[] decode(byte[] buf, List<PointObject> points) {
        int i = 0;
        // Moves one byte at a time until a 0x02 is found, then consumes a whole record. Example:
        // FF, then an 8-byte record, then 4 more bytes: the FF is skipped, the record is decoded
        // and the last 4 bytes are returned.
        while (buf.length - i >= RECORD_LEN) {
            if (buf[i] != RECORD_ID) {
                i++;
                continue;
            }
            int status = buf[i + 1] & 0xFF;
            int x = toLittleEndian(buf, i + 2, 2);
            int y = toLittleEndian(buf, i + 4, 2);
            int pressure = toLittleEndian(buf, i + 6, 2);
            if (!(status == 0 && x == 0x21FF && y == 0x14FF)) {
                PointObject point = new PointObject();
                point.originalX = x;
                point.originalY = y;
                // Status 0 has bit 0 clear, so isLeave and isRoute are never both true; a status
                // such as 0x10 leaves both false, which marks a hovering pen.
                point.isLeave = status == 0;
                point.isRoute = (status & 0x01) != 0;
                point.pressure = Math.min(1f, (float) pressure / MAX_PRESSURE);
                points.add(point);
            }
            i += RECORD_LEN;
        }
        // The leftover is always shorter than RECORD_LEN, and it may start with a byte other than
        // 0x02 that will be skipped later.
        byte[] rest = new byte[buf.length - i];
        System.arraycopy(buf, i, rest, 0, rest.length);
        return rest;
    }
}
