/*
 * Tests NoteManageModule against notes and strokes written through TrailsManageModule on the same
 * Robolectric application, so both modules work on the same storage. The first test turns a
 * temporary note with strokes on two pages and a photo folder into a named note under a new key.
 * The second covers creating notes, paging them by update time, moving trails between notes and
 * deleting. A freshly built TrailsManageModule serves as reader, showing that results are in
 * storage and not only in the writing module's memory.
 */
package cn.renrador.core.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.renrador.model.entity.NoteEntity;
import cn.renrador.model.entity.TrailEntity;
import cn.renrador.model.entity.TrailsEntity;
import cn.renrador.model.symbol.DeviceType;

@RunWith(RobolectricTestRunner.class)
public class NoteManageModuleTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Opens the note in a board's own module and writes one stroke of two points on a page. */
    private static TrailsManageModule writeStroke(TrailsManageModule trails, String noteKey, int page) {
        trails.setNoteKey(noteKey);
        // Two down points build a stroke and the up point ends it, so each call stores one stroke
        // of two points, as the checks below count.
        for (boolean isDown : new boolean[]{true, true, false}) {
            TrailEntity point = new TrailEntity();
            point.setKey("T0");
            point.setIsDown(isDown);
            trails.addTrail(point, page);
        }
        return trails;
    }

    private static List<String> titles(List<NoteEntity> notes) {
        List<String> result = new ArrayList<>();
        for (NoteEntity note : notes) {
            result.add(note.getTitle());
        }
        return result;
    }

    @Test
    public void tmpNoteIsSavedAsNamedNoteWithTrailsAndFolder() throws Exception {
        TrailsManageModule board = new TrailsManageModule(mContext);
        board.setUserId(7);
        board.createNoteEntity("tmp", "android_tmp", DeviceType.ELITE.getValue());
        writeStroke(board, "android_tmp", 0);
        writeStroke(board, "android_tmp", 1);
        // The photo goes where tmpSaveToNote finds it: a folder named after the note key inside
        // the directory passed as third argument, which is why that path ends with a separator.
        File dir = new File(mContext.getFilesDir(), "notes");
        File photo = new File(dir, "android_tmp/1.jpg");
        // mkdirs returns false when the folder already exists, so this needs a files directory
        // without it.
        assertTrue(photo.getParentFile().mkdirs() && photo.createNewFile());

        NoteManageModule notes = new NoteManageModule(mContext);
        NoteEntity note = notes.tmpSaveToNote("Named", 1, dir.getPath() + File.separator);

        // The temporary note's user (the board stores none) and device type win over the argument.
        assertEquals("Named", note.getTitle());
        assertEquals(0, note.getUserId());
        assertEquals(DeviceType.ELITE.getValue(), note.getDeviceType());
        // A new key is generated and the old note is gone; the photo folder moves too, so the file
        // exists under the new key and no longer under the old one.
        assertNotEquals("android_tmp", note.getNoteKey());
        assertEquals(note.getNoteKey(), notes.getNoteEntity(note.getNoteKey()).getNoteKey());
        assertNull(notes.getNoteEntity("android_tmp"));
        assertTrue(new File(dir, note.getNoteKey() + "/1.jpg").exists());
        assertFalse(photo.exists());

        // A fresh board finds both pages' strokes under the new key and none under the old one.
        TrailsManageModule reader = new TrailsManageModule(mContext);
        reader.setNoteKey(note.getNoteKey());
        // Page 0 holds one stroke, and page 1's stroke keeps both its points.
        assertEquals(1, reader.getTrails(0).size());
        assertEquals(2, reader.getTrails(1).get(0).getTrails().size());
        // With no trails left under the old key, its last shown page falls back to 0, and reading
        // its trails gives null as for any unknown key.
        assertEquals(0, reader.getLastShowPage("android_tmp"));
        reader.setNoteKey("android_tmp");
        assertNull(reader.getTrails(0));
    }

    @Test
    public void notesAreDeletedMovedFoundAndPagedNewestFirst() {
        NoteManageModule notes = new NoteManageModule(mContext);
        String[] keys = new String[3];
        for (int i = 0; i < 3; i++) {
            NoteEntity note = new NoteEntity();
            note.setTitle("n" + i);
            note.setNoteKey(NoteEntity.newNoteKey());
            // Update times 1000, 1100 and 1200 set the order n2, n1, n0 for the paging checks.
            note.setUpdateTime(1000 + i * 100);
            assertTrue(notes.createNote(note) > 0);
            keys[i] = note.getNoteKey();
        }
        // This overload returns the stored entity, with an id and TOUCH as device type; a null
        // note below gives 0 instead of an id.
        NoteEntity created = notes.createNote("plain", 3);
        assertTrue(created.getNoteID() > 0);
        assertEquals(DeviceType.TOUCH.getValue(), created.getDeviceType());
        assertEquals(0, notes.createNote(null));

        // Keyset pages: strictly older than the given time, newest first.
        assertEquals(List.of("n1"), titles(notes.getNotes(1200, 1)));
        assertEquals(List.of("n2", "n1", "n0", "plain"), titles(notes.getNotes(1201)));
        assertEquals(List.of("n2", "n1", "n0", "plain"), titles(notes.getNoteLately()));
        assertEquals(List.of("n2", "n1", "n0", "plain"), titles(notes.getAllNotes()));

        TrailsManageModule board = new TrailsManageModule(mContext);
        writeStroke(board, keys[0], 0);
        writeStroke(board, keys[1], 3);
        // The page-0 stroke of n0 is moved onto n2's key.
        notes.moveNoteTrails(keys[0], keys[2]);
        // An empty key moves nothing.
        notes.moveNoteTrails("", keys[1]);
        notes.moveNoteTrails(keys[1], null);
        TrailsManageModule reader = new TrailsManageModule(mContext);
        reader.setNoteKey(keys[2]);
        List<TrailsEntity> moved = reader.getTrails(0);
        assertEquals(1, moved.size());
        // The moved entity carries its new note key.
        assertEquals(keys[2], moved.get(0).getNoteKey());

        // Deleting a note takes its trails with it; an empty key deletes nothing. Writing made n0
        // the newest.
        assertTrue(notes.deleteNote(""));
        // Deleting n1 also removes its page-3 stroke, so its last shown page falls back to 0.
        assertTrue(notes.deleteNote(keys[1]));
        assertNull(notes.getNoteEntity(keys[1]));
        assertEquals(0, reader.getLastShowPage(keys[1]));
        assertEquals(List.of("n0", "n2", "plain"), titles(notes.getAllNotes()));
        assertNull(notes.getNoteEntity("unknown"));
    }
}
