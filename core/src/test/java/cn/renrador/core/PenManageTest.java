/*
 * Checks PenManage end to end under Robolectric. Each test registers a service instance for
 * binding, builds a PenManage, drives BlePen or UsbPen objects, and waits on the main looper until
 * the Events recorder holds the expected callbacks. Assertions compare exact log strings made of a
 * state, a space and an address, so callback order and count matter as well as content. The
 * service type and saved device are stored for the application and read back through PenManage's
 * static methods. A service must be registered with bindable before PenManage binds to it.
 */
package cn.renrador.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import cn.renrador.core.services.PenService;
import cn.renrador.core.services.SmartPenService;
import cn.renrador.core.services.UsbPenService;
import cn.renrador.model.PointObject;
import cn.renrador.model.db.DaoMaster;
import cn.renrador.model.db.DaoSession;
import cn.renrador.model.db.TrailsEntityDao;
import cn.renrador.model.entity.DeviceEntity;
import cn.renrador.model.entity.NoteEntity;
import cn.renrador.model.entity.TrailsEntity;
import cn.renrador.model.interfaces.Listeners;
import cn.renrador.model.symbol.ConnectState;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.model.symbol.ResultState;
import cn.renrador.model.symbol.SceneType;
import cn.renrador.stubs.pen.BlePen;
import cn.renrador.stubs.pen.PenRecord;
import cn.renrador.stubs.pen.UsbPen;
import cn.renrador.stubs.pen.UsbPenConnectionShadow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Pen jobs through PenManage, with the real services bound as Android binds them (the service
 * built by Robolectric hands its LocalBinder to bindService) and the device stand-ins of stubs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPenConnectionShadow.class)
public class PenManageTest {
    /**
     * Used both as the pen's address and inside expected log entries, so the two must match.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /** low byte 3: ELITE */
    private static final int HARDWARE = 0x0103;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One recorder per test, passed as every listener kind PenManage accepts.
     */
    private final Events events = new Events();
    private PenManage penManage;

    /** Records every callback a caller of PenManage gets. */
    static class Events implements PenService.OnConnectStateListener, PenService.OnPointChangeListener,
            PenService.OnScanDeviceListener, Listeners.OnReceiveDataListener, Listeners.OnUploadCallback {
        /**
         * Filled by callbacks and read by await's polls, hence the concurrent lists and the
         * volatile map.
         */
        final List<String> log = new CopyOnWriteArrayList<>();
        final List<PointObject> points = new CopyOnWriteArrayList<>();
        final List<DeviceEntity> found = new CopyOnWriteArrayList<>();
        volatile HashMap<String, DeviceEntity> scanned;

        public void stateChange(String address, ConnectState state) { log.add(state + " " + address); }
        public void change(PointObject point) { points.add(point); }
        public void onButClick(int tag) { log.add("click " + tag); }
        public void status(int state) { log.add("status " + state); }
        public void find(DeviceEntity device) { found.add(device); }
        /**
         * A copy is kept, so later changes the scanner makes to its own map do not alter what the
         * test checks.
         */
        public void complete(HashMap<String, DeviceEntity> list) { scanned = new HashMap<>(list); }
        public void receive(String hexData) { log.add("receive " + hexData); }
        public void version(int hardwareVersion, int softwareVersion) { log.add("version " + hardwareVersion + " " + softwareVersion); }
        public void progress(int percent) { log.add("progress " + percent); }
        /**
         * This overload takes the firmware result, logged as "ota" plus the state. The HashMap
         * overload above takes the end of a scan.
         */
        public void complete(ResultState state) { log.add("ota " + state); }

        boolean has(String entry) { return log.contains(entry); }
    }

    @After
    public void tearDown() {
        if (penManage != null) {
            penManage.shutdown();
            // Running the looper for a second lets work posted by shutdown finish inside this
            // test.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** The service Android would start for PenManage's bindService, handing over its binder. */
    private <T extends PenService> T bindable(Class<T> cls) {
        // create() runs the service's onCreate. Its binder is then registered for the intent
        // naming this class, so a bindService for that component receives it.
        T service = Robolectric.buildService(cls).create().get();
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
        return service;
    }

    /** Runs the main looper (its clock 10 ms a turn) until the condition holds. */
    private static void await(BooleanSupplier condition) {
        // Thirty seconds of real time bound the wait. Each turn advances the looper clock 10 ms
        // and sleeps briefly so other threads can run.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private SmartPenService bluetoothPenManage() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The service type is saved before PenManage is built, and the adapter is enabled so
        // scanning can start.
        PenManage.setServiceType(app, SmartPenService.TAG);
        SmartPenService service = bindable(SmartPenService.class);
        penManage = new PenManage(app);
        return service;
    }

    private void scanAndConnect(BlePen pen) {
        penManage.scanDevice(events);
        // advertise is retried until it returns true.
        await(pen::advertise);
        // Connects only after PenManage has buffered the device from the scan.
        await(() -> penManage.getBufferDevice(pen.getAddress()) != null);
        penManage.connectDevice(events, pen.getAddress());
    }

    private BlePen connectedPen() {
        // The software version 1234 reappears in the version entry and as the firmware version the
        // OTA tests start from.
        BlePen pen = new BlePen(ADDRESS, "Pen-01", HARDWARE, 1234);
        scanAndConnect(pen);
        await(() -> events.has(ConnectState.PEN_INIT_COMPLETE + " " + ADDRESS));
        return pen;
    }

    @Test
    public void penTypeAndSceneAreKept() {
        // No scene is saved yet, and with no service type the device type is P1.
        assertNull(PenManage.getSceneObject(app));
        assertEquals(DeviceType.P1, new PenManage(app).getConnectDeviceType());
        PenManage.setServiceType(app, bindable(SmartPenService.class).getSvrTag());
        assertEquals(SmartPenService.TAG, PenManage.getServiceType(app));
        assertEquals(DeviceType.P7, new PenManage(app).getConnectDeviceType());

        // any tag but SmartPenService's binds the USB service
        bindable(UsbPenService.class);
        PenManage.setServiceType(app, "other");
        penManage = new PenManage(app);
        // A saved last device overrides the tag-based TOUCH with its own type, and clearing it
        // removes the entry.
        assertEquals(DeviceType.TOUCH, penManage.getConnectDeviceType());
        PenManage.saveLastDevice(app, new DeviceEntity("Pen", ADDRESS, DeviceType.ELITE));
        assertEquals(DeviceType.ELITE, penManage.getConnectDeviceType());
        assertEquals(ADDRESS, PenManage.getLastDevice(app).getAddress());
        PenManage.saveLastDevice(app, null);
        assertNull(PenManage.getLastDevice(app));

        assertTrue(penManage.setSceneObject(SceneType.CUSTOM, 5000, 4000, 100, 200));
        PointObject scene = PenManage.getSceneObject(app);
        assertEquals(SceneType.CUSTOM, scene.getSceneType());
        assertEquals(5000, scene.getWidth());
        assertEquals(4000, scene.getHeight());
        // The offsets passed are 100 and 200. A preset scene such as P7_H resets the x offset to
        // 0.
        assertEquals(200, scene.getOffsetY());
        penManage.setSceneObject(SceneType.P7_H);
        assertEquals(SceneType.P7_H, PenManage.getSceneObject(app).getSceneType());
        assertEquals(0, PenManage.getSceneObject(app).getOffsetX());

        penManage.checkDeviceConnect();
        // After the saved device is cleared, a connection check brings the type back to P1.
        await(() -> penManage.getConnectDeviceType() == DeviceType.P1);
    }

    @Test
    public void bluetoothScanFindsPensByMarkerAndPrefix() {
        // Pen-B is saved as the last device before the scan starts.
        PenManage.saveLastDevice(app, new DeviceEntity("Pen-B", "00:11:22:33:44:02", DeviceType.ELITE));
        SmartPenService service = bluetoothPenManage();
        BlePen a = new BlePen("00:11:22:33:44:01", "Pen-A", HARDWARE, 1);
        BlePen b = new BlePen("00:11:22:33:44:02", "Pen-B", HARDWARE, 1);
        BlePen c = new BlePen("00:11:22:33:44:03", "Pen-C", HARDWARE, 1);
        b.setPairedOnly(true);
        c.setPairedOnly(true);
        penManage.setScanTime(300);
        penManage.scanDevice(events);
        await(a::advertise);
        b.advertise();
        c.advertise();
        await(() -> events.scanned != null);
        // Only A and B are found, in advertising order. B is paired-only but matches the saved
        // last device and takes its ELITE type. C, paired-only and not saved, is left out.
        assertEquals(Arrays.asList(a.getAddress(), b.getAddress()),
                Arrays.asList(events.found.get(0).getAddress(), events.found.get(1).getAddress()));
        assertEquals(DeviceType.P7, events.found.get(0).getDeviceType());
        assertEquals(DeviceType.ELITE, events.found.get(1).getDeviceType());
        assertEquals(2, events.scanned.size());

        Events prefixed = new Events();
        // A scan started on the service with a name prefix reports B alone, even though A
        // advertises too.
        service.scanDevice(prefixed, 300, "Pen-B");
        a.advertise();
        b.advertise();
        await(() -> prefixed.scanned != null);
        assertEquals(1, prefixed.found.size());
        assertEquals(b.getAddress(), prefixed.found.get(0).getAddress());
    }

    @Test
    public void bluetoothPenConnectsAndDisconnects() {
        bluetoothPenManage();
        BlePen pen = connectedPen();
        List<String> expected = new ArrayList<>();
        for (ConnectState state : new ConnectState[]{ConnectState.CONNECTING, ConnectState.CONNECTED,
                ConnectState.SERVICES_READY, ConnectState.PEN_READY, ConnectState.PEN_INIT_COMPLETE}) {
            expected.add(state + " " + ADDRESS);
        }
        // The log must equal this sequence exactly, so no extra or repeated state may appear.
        assertEquals(expected, events.log);
        assertEquals(ADDRESS, penManage.getConnectDevice().getAddress());
        assertTrue(pen.isConnected());

        // A Bluetooth disconnect is asynchronous: it returns DISCONNECTING, and DISCONNECTED
        // arrives later. With nothing connected the result is NOTHING.
        assertEquals(ConnectState.DISCONNECTING, penManage.disconnectDevice());
        await(() -> events.has(ConnectState.DISCONNECTED + " " + ADDRESS));
        assertNull(penManage.getConnectDevice());
        assertFalse(pen.isConnected());
        assertEquals(ConnectState.NOTHING, penManage.disconnectDevice());
    }

    @Test
    public void bluetoothPenPointsAndButtonsReachTheListener() {
        bluetoothPenManage();
        // Offsets 100 and 50 are subtracted from raw coordinates, so the draw at (1000, 2000)
        // arrives as (900, 1950).
        penManage.setSceneObject(SceneType.P7, 0, 0, 100, 50);
        penManage.setOnPointChangeListener(events);
        BlePen pen = connectedPen();
        pen.draw(1000, 2000, 1023);
        pen.draw(1010, 2020, 256);
        pen.hover(1100, 2100);
        pen.leave();
        pen.click(2);
        // Two draws, one hover and one leave give four points. The click is logged separately.
        await(() -> events.points.size() == 4 && events.has("click 2"));
        PointObject first = events.points.get(0), second = events.points.get(1), hover = events.points.get(2);
        assertEquals("P7", first.key);
        assertEquals(DeviceType.P7, first.getDeviceType());
        assertEquals(SceneType.P7, first.getSceneType());
        assertEquals(900, first.originalX, 0);
        assertEquals(1950, first.originalY, 0);
        assertTrue(first.isRoute && !first.isLeave);
        // Pressure is divided by 1023, so 1023 gives 1 and 256 gives about 0.25.
        assertEquals(1f, first.pressure, 0);
        assertEquals(910, second.originalX, 0);
        assertEquals(256 / 1023f, second.pressure, 1e-6);
        assertTrue(!hover.isRoute && !hover.isLeave);
        assertTrue(events.points.get(3).isLeave);
    }

    @Test
    public void bluetoothPenVersionSavesTheDevice() {
        bluetoothPenManage();
        penManage.setOnReceiveDataListener(events);
        BlePen pen = connectedPen();
        // The device is saved only once its version has been read, with the type taken from the
        // hardware value.
        assertNull(PenManage.getLastDevice(app));
        assertTrue(penManage.getDeviceVersion());
        await(() -> events.has("version " + HARDWARE + " 1234"));
        assertTrue(events.has("receive AA84060301D2040000"));
        DeviceEntity saved = PenManage.getLastDevice(app);
        assertEquals(ADDRESS, saved.getAddress());
        assertEquals(DeviceType.ELITE, saved.getDeviceType());
        assertEquals(DeviceType.ELITE, penManage.getConnectDeviceType());
        // The pen's clock is set after the version exchange, so the test waits for it.
        await(() -> pen.getClock() != null);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), pen.getClock().get(Calendar.YEAR));
    }

    @Test
    public void offlineNotesAreSyncedIntoTheDatabase() throws Exception {
        bluetoothPenManage();
        penManage.setOnReceiveDataListener(events);
        BlePen pen = connectedPen();
        penManage.getDeviceVersion();
        await(() -> events.has("version " + HARDWARE + " 1234"));
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        // Touch, touch, hover, touch, leave. The hover ends the first stroke after two points, and
        // the leave ends a one-point second stroke at (30, 40).
        for (int[] p : new int[][]{{PenRecord.TOUCH, 10, 20}, {PenRecord.TOUCH, 11, 21}, {PenRecord.HOVER, 12, 22},
                {PenRecord.TOUCH, 30, 40}, {PenRecord.LEAVE, 0, 0}}) {
            first.write(PenRecord.encode(p[0], p[1], p[2], 500));
        }
        Calendar time = Calendar.getInstance();
        time.set(2023, Calendar.MARCH, 4, 5, 6, 0);
        pen.storeNote(first.toByteArray(), time);
        pen.storeNote(PenRecord.encode(PenRecord.TOUCH, 7, 8, 900), time);
        // Registered before the sync starts, so the completion broadcast cannot be missed.
        List<Intent> broadcasts = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("cn.renrador.core.services.Send_SyncNote_Complete"), Context.RECEIVER_NOT_EXPORTED);

        penManage.startSyncNote();
        await(() -> !broadcasts.isEmpty());
        // A finished sync leaves no notes stored on the pen.
        assertEquals(0, pen.getStoredNoteCount());
        DaoSession session = new DaoMaster(new DaoMaster.DevOpenHelper(app, "defaut.db").getWritableDatabase()).newSession();
        List<NoteEntity> notes = session.getNoteEntityDao().loadAll();
        assertEquals(2, notes.size());
        NoteEntity note = notes.get(0);
        // The title joins the device name with the note's stored time, and the create time is that
        // time in seconds.
        assertEquals("Elite20230304_050600", note.getTitle());
        assertEquals(DeviceType.ELITE.getValue(), note.getDeviceType());
        assertEquals(40, note.getCount());
        assertEquals(time.getTimeInMillis() / 1000, note.getCreateTime());
        List<TrailsEntity> strokes = session.getTrailsEntityDao().queryBuilder()
                .where(TrailsEntityDao.Properties.NoteKey.eq(note.getNoteKey())).orderAsc(TrailsEntityDao.Properties.TrailID).list();
        assertEquals(2, strokes.size());
        assertEquals(2, strokes.get(0).getTrails().size());
        assertEquals(11, strokes.get(0).getTrails().get(1).getX(), 0);
        assertEquals(40, strokes.get(1).getTrails().get(0).getY(), 0);
        // The second stored note holds a single touch, so it becomes one stroke.
        assertEquals(1, session.getTrailsEntityDao().queryBuilder()
                .where(TrailsEntityDao.Properties.NoteKey.eq(notes.get(1).getNoteKey())).count());
    }

    @Test
    public void firmwareUpdateCompletesOrReportsABadChecksum() {
        bluetoothPenManage();
        penManage.setOnUploadFirmwareCallback(events);
        BlePen pen = connectedPen();
        assertTrue(penManage.getFirmwareInfoUrl().startsWith("https://"));
        byte[] firmware = new byte[100];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 7);
        }
        // A bad chunk 2 ends the update with a checksum error and leaves the firmware version as
        // it was.
        pen.setCorruptChunk(2);
        assertTrue(penManage.startOTA(firmware, 2001));
        await(() -> events.has("ota " + ResultState.ERROR_CHECKSUM));
        assertEquals(1234, pen.getFirmwareVersion());

        events.log.clear();
        pen.setCorruptChunk(-1);
        assertTrue(penManage.startOTA(firmware, 2002));
        await(() -> events.has("ota " + ResultState.OK));
        assertEquals(2002, pen.getFirmwareVersion());
        // The whole log must match: progress in steps of 16, then OK, with nothing else.
        assertEquals(Arrays.asList("progress 0", "progress 16", "progress 32", "progress 48", "progress 64",
                "progress 80", "progress 96", "ota OK"), events.log);

        // a chunk the pen asks for again is summed once
        events.log.clear();
        pen.setRepeatChunk(3);
        assertTrue(penManage.startOTA(firmware, 2003));
        await(() -> events.log.stream().anyMatch(entry -> entry.startsWith("ota ")));
        assertTrue(events.has("ota " + ResultState.OK));
    }

    @Test
    public void shutdownBeforeTheServiceConnectsUnbindsIt() throws Exception {
        bindable(UsbPenService.class);
        penManage = new PenManage(app);
        penManage.checkDeviceConnect();
        // the main looper stays idle, so the bind is requested but not yet connected
        for (long end = System.currentTimeMillis() + 30000; shadowOf(app).getBoundServiceConnections().isEmpty(); Thread.sleep(2)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        penManage.shutdown();
        // Shutting down before the connection arrives must still release the pending binding.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void aPenPacketThatDoesNotFitIsDropped() throws Exception {
        PenService service = bindable(UsbPenService.class);
        Method put = PenService.class.getDeclaredMethod("putPenDataBuffer", byte[].class);
        Method get = PenService.class.getDeclaredMethod("getPenDataBuffer");
        put.setAccessible(true);
        get.setAccessible(true);
        // The 2000-byte packet is buffered. The 64-byte packet that follows does not fit and is
        // dropped, so the buffer keeps its length of 2000.
        put.invoke(service, (Object) new byte[2000]);
        put.invoke(service, (Object) new byte[64]);
        assertEquals(2000, ((byte[]) get.invoke(service)).length);
    }

    @Test
    public void usbPenPointsReachTheListener() {
        UsbPen pen = new UsbPen("/dev/bus/usb/001/002");
        // Attached before the service is bound, so the first connection check finds the pen.
        pen.attach(app);
        bindable(UsbPenService.class);
        penManage = new PenManage(app);
        penManage.setOnConnectStateListener(events);
        penManage.setOnPointChangeListener(events);
        penManage.checkDeviceConnect();
        await(() -> events.has(ConnectState.PEN_INIT_COMPLETE + " /dev/bus/usb/001/002"));
        // A USB pen reports no CONNECTING or SERVICES_READY, only these two states.
        assertEquals(Arrays.asList(ConnectState.CONNECTED + " /dev/bus/usb/001/002",
                ConnectState.PEN_INIT_COMPLETE + " /dev/bus/usb/001/002"), events.log);
        assertEquals(DeviceType.P1, penManage.getConnectDevice().getDeviceType());
        pen.draw(3000, 4000, 700);
        pen.hover(3100, 4100);
        pen.leave();
        await(() -> events.points.size() == 3);
        PointObject point = events.points.get(0);
        assertEquals("P1", point.key);
        assertEquals(DeviceType.P1, point.getDeviceType());
        // No scene offsets were set, so coordinates arrive unchanged.
        assertEquals(3000, point.originalX, 0);
        assertEquals(4000, point.originalY, 0);
        assertTrue(point.isRoute);
        assertFalse(events.points.get(1).isRoute);
        assertTrue(events.points.get(2).isLeave);

        // A USB disconnect returns DISCONNECTED at once.
        assertEquals(ConnectState.DISCONNECTED, penManage.disconnectDevice());
        await(() -> events.has(ConnectState.DISCONNECTED + " /dev/bus/usb/001/002"));
        assertNull(penManage.getConnectDevice());
        // connected again, then unplugged
        penManage.checkDeviceConnect();
        // The log holds CONNECTED and PEN_INIT_COMPLETE at 0 and 1 and DISCONNECTED at 2. A second
        // PEN_INIT_COMPLETE lands at 4, and unplugging adds DISCONNECTED at 5.
        await(() -> events.log.lastIndexOf(ConnectState.PEN_INIT_COMPLETE + " /dev/bus/usb/001/002") > 1);
        pen.detach(app);
        await(() -> events.log.lastIndexOf(ConnectState.DISCONNECTED + " /dev/bus/usb/001/002") > 4);
        assertNull(penManage.getConnectDevice());
    }

    @Test
    public void bluetoothErrorsAreReported() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        PenManage.setServiceType(app, SmartPenService.TAG);
        bindable(SmartPenService.class);
        penManage = new PenManage(app);
        penManage.scanDevice(events);
        // Without Bluetooth support the scan reports status 2000. With support but the adapter
        // disabled, it reports 2001.
        await(() -> events.has("status 2000"));
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        penManage.scanDevice(events);
        await(() -> events.has("status 2001"));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // An address never scanned fails to connect.
        penManage.connectDevice(events, "00:11:22:33:44:99");
        await(() -> events.has(ConnectState.CONNECT_FAIL + " 00:11:22:33:44:99"));
        BlePen pen = new BlePen(ADDRESS, "Pen-01", HARDWARE, 1);
        pen.setRefuseConnection(true);
        scanAndConnect(pen);
        await(() -> events.has(ConnectState.CONNECT_FAIL + " " + ADDRESS));
        // A refused connection reports CONNECTING, then CONNECT_FAIL as its last two entries.
        assertEquals(ConnectState.CONNECTING + " " + ADDRESS, events.log.get(events.log.size() - 2));
        assertNull(penManage.getConnectDevice());
    }
}
