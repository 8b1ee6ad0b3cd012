/*
 * Records a board to MP4 under Robolectric with native graphics and a stub microphone, then checks
 * the file, sample frames and stored database rows. RecordHost replaces the plain board with a
 * RecordBoardView whose getRecordViewBitmap counts ticks, so frame indices in the video can be
 * tied to moments when the test drew. Through RecordManageListener it logs states, messages, times
 * and errors. stop ends a recording, waits for COMPLETE and answers the rename dialog. One test
 * covers starting, a double start, drawing, a page change, pausing, stopping and continuing into
 * the same file; the other covers refused permissions, bad folders and an immediate stop.
 */
package cn.renrador.core.widget;

import static cn.renrador.core.RecordModuleTest.assertMp4;
import static cn.renrador.core.RecordModuleTest.loop;
import static cn.renrador.core.RecordModuleTest.pixel;
import static cn.renrador.core.RecordModuleTest.settled;
import static cn.renrador.model.symbol.RecordState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import cn.renrador.core.R;
import cn.renrador.core.PenManage;
import cn.renrador.core.services.PenService;
import cn.renrador.core.services.SmartPenService;
import cn.renrador.core.services.UsbPenService;
import cn.renrador.model.db.DaoMaster;
import cn.renrador.model.entity.VideoEntity;
import cn.renrador.model.symbol.RecordState;
import cn.renrador.stubs.audio.SineMicrophone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class RecordBoardViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A host app's Activity with a RecordBoardView; "continue recording" starts the board again. */
    public static class RecordHost extends BoardHostActivity implements RecordBoardView.RecordManageListener {
        final List<RecordState> states = new ArrayList<>();
        final List<String> messages = new ArrayList<>();
        final List<Integer> errors = new ArrayList<>();
        /**
         * Read by the test's polling loops while frame grabs update it, hence volatile. ticks
         * counts getRecordViewBitmap calls, and stopped is ticks at the moment stop saw COMPLETE.
         */
        volatile int ticks, stopped;
        Date time;
        RecordBoardView recorder;

        static RecordHost open() {
            Application app = RuntimeEnvironment.getApplication();
            // The same binding step as BoardHostActivity.open, repeated because that method builds
            // a BoardHostActivity, not this subclass.
            Class<? extends PenService> cls = SmartPenService.TAG.equals(PenManage.getServiceType(app)) ? SmartPenService.class : UsbPenService.class;
            Intent intent = new Intent(app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                    Robolectric.buildService(cls).create().get().onBind(intent));
            RecordHost host = Robolectric.buildActivity(RecordHost.class, new Intent().putExtra("noteKey", "rec")).setup().get();
            host.await(WhiteBoardView.BoardEvent.TRAILS_COMPLETE);
            return host;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The plain board built by super.onCreate is disposed here, because the field is about
            // to be replaced and nothing else would dispose it.
            board.dispose();
            // Both fields point to one view: board serves the inherited touch, frame and idle
            // helpers, and recorder serves the recording API.
            board = recorder = new RecordBoardView(this) {
                @Override
                public Bitmap getRecordViewBitmap() {
                    // Counts each frame grab before delegating; the MP4 frame-index assertions
                    // rely on this count.
                    ticks++;
                    return super.getRecordViewBitmap();
                }
            };
            board.setDataSaveDir(getFilesDir() + "/notes/");
            board.setIsTouchWrite(true);
            board.refresh();
            setContentView(board);
        }

        public void onRecordButClick(int button) {
            // Only the confirm-extra button is expected, and pressing it starts recording again;
            // this is how the second recording continues into the same file.
            assertEquals(RecordBoardView.EVENT_CONFIRM_EXT_CLICK, button);
            recorder.startRecord();
        }

        public boolean onRecordState(RecordState state, String msg) {
            states.add(state);
            messages.add(msg);
            return false;
        }

        public boolean onRecordTimeChange(Date date) {
            time = date;
            return false;
        }

        public void onRecordError(int errorNo) {
            errors.add(errorNo);
        }

        /** Stops, waits for the rename dialog and presses one of its buttons. */
        File stop(String name, int button) throws Exception {
            // Cleared so the wait below sees only this stop's COMPLETE, and so the first state
            // recorded is END.
            states.clear();
            assertTrue(recorder.endRecord());
            // Saving finishes asynchronously; loop polls for up to 30 s.
            loop(30000, () -> states.contains(COMPLETE));
            stopped = ticks;
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(getString(R.string.renrador_record_complete), shadowOf(dialog).getTitle().toString());
            EditText edit = dialog.findViewById(R.id.editText);
            // The field first holds the file's default base name, so the MP4 is located from it
            // before the text is overwritten.
            File mp4 = new File(dir(), edit.getText() + ".mp4");
            assertTrue(mp4.getPath(), mp4.isFile());
            edit.setText(name);
            dialog.getButton(button).performClick();
            idle();
            return mp4;
        }

        String dir() {
            return getFilesDir() + "/videos/";
        }
    }

    static boolean ink(File mp4, int frame, int x, int y) throws Exception {
        // Reads channel 1 (green) of the pixel at that frame of the 678 x 480 video; green is low
        // for both the black and the red strokes, so both count as ink.
        return pixel(mp4, frame, 678, 480, x, y)[1] < 128;
    }

    static String topText(RecordHost host) {
        for (TextView view : BoardHostActivity.find(host.board, TextView.class, new ArrayList<>())) {
            // The elapsed-time label is the first visible TextView whose text has the hh:mm:ss
            // form; null when none is shown.
            if (view.isShown() && view.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d")) return view.getText().toString();
        }
        return null;
    }

    @Test
    public void recordsBoardStopsRenamesAndContinues() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(12, RecordBoardView.getRecordLevel(app));
        // Level 0: 10 frames a second, short side at most 480.
        assertTrue(RecordBoardView.setRecordLevel(app, 0));
        // Without both grants startRecord answers RESISTANCE, as the second test shows.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Feeds the recorder's AudioRecord from a stub source, so no real microphone is needed.
        ShadowAudioRecord.setSource(new SineMicrophone(44100, 440));
        RecordHost host = RecordHost.open();
        RecordBoardView board = host.recorder;
        board.setSaveVideoDir(host.dir());
        board.setShowConfirmExtBut(true);

        assertEquals(START, board.startRecord());
        // A second start while recording reports ERROR with the start-error message and leaves the
        // first recording running.
        assertEquals(ERROR, board.startRecord());
        assertEquals(List.of(START, ERROR), host.states);
        assertEquals(host.getString(R.string.renrador_record_start_error), host.messages.get(1));
        // At level 0's 10 frames a second this is about 1.2 s of blank board; blank later picks a
        // frame from before any drawing.
        loop(20000, () -> host.ticks >= 12);
        int blank = host.ticks;
        host.penColor = Color.RED;
        host.touch(1, new float[]{161, 100}, new float[]{361, 100}, new float[]{561, 100});
        loop(20000, () -> host.time != null && host.time.getTime() >= 2000);
        // Reported times are whole seconds.
        assertTrue(host.time.getTime() % 1000 == 0);
        assertEquals(String.format("00:00:%02d", host.time.getTime() / 1000), topText(host));
        // The red dot blinks: shown in odd seconds.
        loop(20000, () -> host.time.getTime() / 1000 % 2 == 1);
        assertTrue(BoardHostActivity.find(board, ShapeView.class, new ArrayList<>()).get(0).isShown());
        int drawn = host.ticks;
        host.events.clear();
        // events is cleared so the await below waits for the new page's load, not the one from
        // open.
        board.nextPage();
        host.await(WhiteBoardView.BoardEvent.TRAILS_COMPLETE);
        host.touch(1, new float[]{161, 300}, new float[]{361, 300}, new float[]{561, 300});
        int onPage = host.ticks;
        loop(20000, () -> host.ticks >= onPage + 10);
        assertTrue(board.setIsPause(true));
        // settled waits until the tick count stops changing; 600 ms with no new ticks shows that
        // pause stops frame grabs.
        int paused = settled(() -> host.ticks);
        loop(600, null);
        assertEquals(paused, host.ticks);
        assertTrue(board.setIsPause(false));
        loop(300, null);
        assertEquals(List.of(START, ERROR, PAUSE, CONTINUE), host.states);

        // The second button saves the row, and the host starts again into the same file.
        File mp4 = host.stop("first", DialogInterface.BUTTON_NEGATIVE);
        // Ticks of the first recording only, since the count runs on across both.
        int first = host.stopped;
        assertEquals(END, host.states.get(0));
        // The negative button triggers onRecordButClick, whose restart shows up as the final
        // START.
        assertEquals(List.of(SAVING, COMPLETE, START), host.states.subList(host.states.size() - 3, host.states.size()));
        // The first row holds the file size as it was before the second recording appended to it.
        assertEquals(mp4.length(), videos().get(0).getSize());
        host.touch(1, new float[]{161, 400}, new float[]{361, 400}, new float[]{561, 400});
        int again = host.ticks;
        loop(20000, () -> host.ticks >= again + 10);
        assertEquals(mp4, host.stop("", DialogInterface.BUTTON_POSITIVE));
        // ticks never resets, so the difference gives the second recording's frames.
        int second = host.stopped - first;
        assertTrue(board.getIsStopped());
        assertFalse(board.getIsRecording());

        // Two recordings in one file, each a frame longer than its ticks.
        assertMp4(mp4, 678, 480, (first + second + 2) / 10f);
        // blank - 2 is before the red stroke at y 100, and drawn - 1 is after it. first - 1 is the
        // last frame of recording one, on page 1, where only the y 300 stroke shows. first +
        // second - 1 is the last frame overall, with the y 400 stroke.
        assertFalse(ink(mp4, blank - 2, 200, 100));
        assertTrue(ink(mp4, drawn - 1, 200, 100));
        int[] red = pixel(mp4, drawn - 1, 678, 480, 200, 100);
        assertTrue(Arrays.toString(red), red[0] > 160 && red[2] < 100);
        assertFalse(ink(mp4, first - 1, 200, 100));
        assertTrue(ink(mp4, first - 1, 200, 300));
        assertTrue(ink(mp4, first + second - 1, 200, 400));
        // Rows come in insertion order: the first takes the name typed before the negative button,
        // and the second, saved with an empty name, keeps the file's name.
        List<VideoEntity> rows = videos();
        assertEquals(2, rows.size());
        assertEquals("first", rows.get(0).getName());
        assertEquals(mp4.getName(), rows.get(1).getName());
        for (VideoEntity row : rows) {
            assertEquals(mp4.getPath(), row.getPath());
            assertEquals(678, row.getWidth());
            assertEquals(480, row.getHeight());
        }
        // The time shown, and stored, is that of the ticks before the last one.
        assertEquals((first - 1) / 10, rows.get(0).getLength());
        // Integer division: for example, second = 40 gives 39 / 10 = 3 s.
        assertEquals((second - 1) / 10, rows.get(1).getLength());
        assertEquals(mp4.length(), rows.get(1).getSize());
        assertEquals(List.of(), host.errors);
    }

    static List<VideoEntity> videos() {
        // Reads rows directly from the named database file with its own session, apart from the
        // board's.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "defaut.db");
        return new DaoMaster(helper.getReadableDatabase()).newSession().getVideoEntityDao().loadAll();
    }

    @Test
    public void guardsPermissionDirectoryAndEarlyStop() throws Exception {
        RecordHost host = RecordHost.open();
        RecordBoardView board = host.recorder;
        board.setSaveVideoDir(host.dir());
        // Without the permissions, start requests them with REQUEST_PERMISSION_RECORD and reports
        // RESISTANCE.
        assertEquals(RESISTANCE, board.startRecord());
        assertEquals(RecordBoardView.REQUEST_PERMISSION_RECORD, shadowOf(host).getLastRequestedPermission().requestCode);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);

        // Ending with nothing recording still returns true and reports END.
        assertTrue(board.endRecord());
        board.setSaveVideoDir(null);
        assertEquals(ERROR, board.startRecord());
        // A folder beneath a regular file cannot be created, so this start also fails with ERROR.
        File file = tmp.newFile();
        board.setSaveVideoDir(file.getPath() + "/videos");
        assertEquals(ERROR, board.startRecord());
        assertEquals(List.of(RESISTANCE, END, ERROR, ERROR), host.states);
        assertFalse(board.getIsRecording());
        // None of the failed starts created the real video folder.
        assertFalse(new File(host.dir()).exists());

        // Stopped at once: encoding still ends in the dialog, with no error.
        board.setSaveVideoDir(host.dir());
        // Stopped straight after START, with almost no frames grabbed.
        assertEquals(START, board.startRecord());
        host.stop("short", DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(), host.errors);
        assertEquals("short", videos().get(0).getName());
    }
}
