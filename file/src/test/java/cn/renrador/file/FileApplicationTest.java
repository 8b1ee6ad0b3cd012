/*
 * Checks FileApplication's file-service lifecycle under Robolectric. app registers
 * FileManageService with the shadow package manager and turns on real service binding. bind runs a
 * full bind through the main looper; both helpers are public and static so other tests can reuse
 * them. The test walks through bind, unbind, stop and a second bind.
 */
package cn.renrador.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import cn.renrador.file.services.FileManageService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = FileApplication.class)
public class FileApplicationTest {

    /**
     * The running app with FileManageService declared (the line of core's manifest) and
     * Robolectric binding real services.
     */
    public static FileApplication app() {
        // Set before binding so Robolectric creates the real service and delivers its binder;
        // tearDown clears it so later tests get the default.
        System.setProperty("robolectric.bindRealServices", "true");
        FileApplication app = (FileApplication) RuntimeEnvironment.getApplication();
        // The shadow package manager must know the component, or the bind finds no service to
        // connect.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName(app, FileManageService.class));
        return app;
    }

    /** FileApplication.bindFileService, then the looper delivers the connection. */
    public static FileManageService bind() {
        FileApplication app = app();
        app.bindFileService();
        // The connection callback is posted to the main looper, so getFileService stays null until
        // the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        return app.getFileService();
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void bindGivesTheRunningServiceUnbindAndStopUndoIt() {
        FileApplication app = app();
        app.bindFileService();
        // bindFileService both starts and binds: the flag is set and a start is recorded before
        // any connection arrives.
        assertTrue(app.isBindFileService);
        assertNull(app.getFileService());
        assertEquals(FileManageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        FileManageService service = app.getFileService();
        assertNotNull(service);

        app.unBindFileService();
        assertFalse(app.isBindFileService);
        // Unbinding hands back exactly one connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        app.stopFileService();
        assertEquals(FileManageService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // A new bind gives a new service.
        app.bindFileService();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(app.getFileService());
        // After the stop and the new bind, Robolectric builds a fresh service object, so the
        // reference differs.
        assertTrue(service != app.getFileService());
    }
}
