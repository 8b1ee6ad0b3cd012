package cn.renrador.stubs.pen;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Device stand-in: a Bluetooth LE smart pen, played on Robolectric's Bluetooth shadows.
 * <p>
 * It advertises a scan record carrying the UART service 6e400001 (and, if paired-only, the
 * 0x61 ? 0x06 marker), answers connectGatt by connecting, serves the service with the notify
 * characteristic 6e400003 (descriptor 2902), the write characteristic 6e400002, and answers the
 * commands written to it (AA cmd len payload): version 0x84, clock 0x87, note sync 0xA0-0xA6 with
 * the notes stored in it, firmware update 0xB0-0xB5 with checksum. Pen records, button clicks and
 * replies go out as characteristic changes, only once notifications are enabled. Like a radio,
 * it delivers every event later, on the main looper.
 */
public class BlePen {
    private static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NOTIFY_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** radio latency of a connection, on the main looper's clock */
    private static final long CONNECT_DELAY_MS = 50;
    /** bytes per raw note notification */
    private static final int NOTE_CHUNK = 16;

    private final Handler radio = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final String name;
    private int hardwareVersion;
    private int firmwareVersion;
    private boolean pairedOnly;
    private boolean refuseConnection;

    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private Calendar clock;

    private final LinkedList<Note> notes = new LinkedList<>();
    private boolean inSync;

    private ByteArrayOutputStream image;
    private int imageSize;
    private int imageVersion;
    private int checksum;
    private boolean checksumOk;
    private int corruptChunk = -1;
    private int repeatChunk = -1;

    private static class Note {
        final byte[] data;
        final Calendar time;

        Note(byte[] data, Calendar time) {
            this.data = data;
            this.time = time;
        }
    }

    public BlePen(String address, String name, int hardwareVersion, int firmwareVersion) {
        this.name = name;
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public String getAddress() {
        return device.getAddress();
    }

    /** Advertise only to the phone it was last paired with (the 0x61 ? 0x06 marker). */
    public void setPairedOnly(boolean pairedOnly) {
        this.pairedOnly = pairedOnly;
    }

    /** Fail the next connections with GATT status 133. */
    public void setRefuseConnection(boolean refuseConnection) {
        this.refuseConnection = refuseConnection;
    }

    /** Flip the bits of the firmware chunk with this index as it is received. */
    public void setCorruptChunk(int index) {
        corruptChunk = index;
    }

    /** Lose the firmware chunk with this index once, as a radio may, and ask for it again. */
    public void setRepeatChunk(int index) {
        repeatChunk = index;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public Calendar getClock() {
        return clock;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /** Store an offline note: its pen records and when it was written. */
    public void storeNote(byte[] records, Calendar time) {
        notes.add(new Note(records, time));
    }

    public int getStoredNoteCount() {
        return notes.size();
    }

    /**
     * Send one advertisement to every running LE scan.
     *
     * @return whether a scan received it
     */
    public boolean advertise() {
        List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<>(
                shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            // Signal strength is always reported as -60 dBm, where a real radio reports a varying
            // one.
            scan.onLeScan(device, -60, scanRecord());
        }
        return !scans.isEmpty();
    }

    /** Tip on the board at (x, y). */
    public boolean draw(int x, int y, int pressure) {
        return notify(frame(0x81, PenRecord.encode(PenRecord.TOUCH, x, y, pressure)));
    }

    /** Pen above the board at (x, y). */
    public boolean hover(int x, int y) {
        return notify(frame(0x81, PenRecord.encode(PenRecord.HOVER, x, y, 0)));
    }

    /** Pen taken out of range. */
    public boolean leave() {
        return notify(frame(0x81, PenRecord.encode(PenRecord.LEAVE, 0, 0, 0)));
    }

    public boolean click(int code) {
        return notify(frame(0x88, new byte[]{(byte) code}));
    }

    private byte[] scanRecord() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{0x02, 0x01, 0x06}, 0, 3);
        record.write(17);
        record.write(0x07);
        // 128-bit UUIDs are advertised little-endian
        long[] halves = {SERVICE_UUID.getLeastSignificantBits(), SERVICE_UUID.getMostSignificantBits()};
        for (long half : halves) {
            for (int i = 0; i < 8; i++) {
                record.write((int) (half >> (8 * i)));
            }
        }
        byte[] nameBytes = name.getBytes();
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        if (pairedOnly) {
            record.write(new byte[]{0x04, (byte) 0xFF, 0x61, 0x00, 0x06}, 0, 5);
        }
        // advertising data and scan response, zero-padded, as Android hands them over
        return Arrays.copyOf(record.toByteArray(), 62);
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link(appCallback));
        radio.postDelayed(() -> {
            if (refuseConnection) {
                appCallback.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            BluetoothGattService service = new BluetoothGattService(SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notifyCharacteristic);
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowGatt.addDiscoverableService(service);
            shadowGatt.allowCharacteristicNotification(notifyCharacteristic);
            gatt = newGatt;
            shadowGatt.notifyConnection(device.getAddress());
        }, CONNECT_DELAY_MS);
    }

    private boolean notificationsEnabled() {
        if (gatt == null || notifyCharacteristic == null) {
            return false;
        }
        BluetoothGattDescriptor cccd = notifyCharacteristic.getDescriptor(CCCD_UUID);
        // Enabling is judged by the descriptor's own value, which the app's setValue changes
        // directly, whereas a real pen acts only once writeDescriptor reaches it.
        return Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    private boolean notify(byte[] value) {
        if (!notificationsEnabled()) {
            return false;
        }
        final BluetoothGatt target = gatt;
        final BluetoothGattCharacteristic characteristic = notifyCharacteristic;
        // Callbacks run on the main looper, whereas Android delivers GATT callbacks on a binder
        // thread unless connectGatt was given a Handler.
        radio.post(() -> {
            characteristic.setValue(value);
            appCallback.onCharacteristicChanged(target, characteristic);
        });
        return true;
    }

    private static byte[] frame(int cmd, byte[] payload) {
        byte[] packet = new byte[3 + payload.length];
        packet[0] = (byte) 0xAA;
        packet[1] = (byte) cmd;
        packet[2] = (byte) payload.length;
        System.arraycopy(payload, 0, packet, 3, payload.length);
        return packet;
    }

    private static int le(byte[] data, int offset, int len) {
        int value = 0;
        for (int i = 0; i < len; i++) {
            value |= (data[offset + i] & 0xFF) << (8 * i);
        }
        return value;
    }

    /** A command written by the app */
    private void receive(byte[] packet) {
        if (packet == null || packet.length < 3 || packet[0] != (byte) 0xAA) {
            return;
        }
        int len = packet[2] & 0xFF;
        switch (packet[1] & 0xFF) {
            case 0x84: // version: hardware LE16, firmware LE32
                notify(frame(0x84, new byte[]{(byte) hardwareVersion, (byte) (hardwareVersion >> 8),
                        (byte) firmwareVersion, (byte) (firmwareVersion >> 8),
                        (byte) (firmwareVersion >> 16), (byte) (firmwareVersion >> 24)}));
                break;
            case 0x87: // clock
                clock = Calendar.getInstance();
                clock.clear();
                clock.set((packet[3] & 0xFF) + 2000, (packet[4] & 0xFF) - 1, packet[5], packet[6], packet[7]);
                break;
            case 0xA0: // enter sync: status in book mode with the number of stored notes
                inSync = true;
                notify(frame(0x80, new byte[]{0x0A, 0x00, (byte) notes.size()}));
                break;
            case 0xA1: // leave sync
            case 0xA6: // stop sync
                inSync = false;
                break;
            case 0xA2: // note head
                if (inSync && !notes.isEmpty()) {
                    Note note = notes.getFirst();
                    byte[] head = new byte[15];
                    for (int i = 0; i < 4; i++) {
                        head[6 + i] = (byte) (note.data.length >> (8 * i));
                    }
                    head[10] = (byte) (note.time.get(Calendar.YEAR) - 2000);
                    head[11] = (byte) (note.time.get(Calendar.MONTH) + 1);
                    head[12] = (byte) note.time.get(Calendar.DAY_OF_MONTH);
                    head[13] = (byte) note.time.get(Calendar.HOUR_OF_DAY);
                    head[14] = (byte) note.time.get(Calendar.MINUTE);
                    notify(frame(0xA2, head));
                } else if (inSync) {
                    notify(frame(0xA5, new byte[]{0x02}));
                }
                break;
            case 0xA3: // note content: start, raw bytes, complete
                if (inSync && !notes.isEmpty()) {
                    byte[] data = notes.getFirst().data;
                    notify(frame(0xA4, new byte[0]));
                    for (int offset = 0; offset < data.length; offset += NOTE_CHUNK) {
                        notify(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + NOTE_CHUNK)));
                    }
                    notify(frame(0xA5, new byte[]{0x01}));
                }
                break;
            case 0xA5: // the app has the note: forget it, go on to the next
                if (inSync && !notes.isEmpty()) {
                    notes.removeFirst();
                    notify(frame(0xA5, new byte[]{0x02}));
                }
                break;
            case 0xB0: // enter OTA: ask for the file info
                image = new ByteArrayOutputStream();
                notify(frame(0xB1, new byte[0]));
                break;
            case 0xB1: // file info: version LE32, size LE32
                if (image != null && len >= 8) {
                    imageVersion = le(packet, 3, 4);
                    imageSize = le(packet, 7, 4);
                    checksum = 0;
                    notify(frame(0xB2, new byte[]{0x00}));
                }
                break;
            case 0xB2: // chunk: index, data; len 1 is no more data
                if (image != null) {
                    int index = packet[3] & 0xFF;
                    if (index == repeatChunk) {
                        repeatChunk = -1;
                        notify(frame(0xB2, new byte[]{(byte) index}));
                        break;
                    }
                    for (int i = 4; i < 3 + len; i++) {
                        int value = (index == corruptChunk ? ~packet[i] : packet[i]) & 0xFF;
                        image.write(value);
                        checksum += value;
                    }
                    if (len > 1 && image.size() < imageSize) {
                        notify(frame(0xB2, new byte[]{(byte) (index + 1)}));
                    } else {
                        notify(frame(0xB3, new byte[0]));
                    }
                }
                break;
            case 0xB3: // checksum LE32: result 0 OK, 1 bad
                if (image != null) {
                    checksumOk = le(packet, 3, 4) == checksum && image.size() == imageSize;
                    notify(frame(0xB4, new byte[]{(byte) (checksumOk ? 0 : 1)}));
                }
                break;
            case 0xB5: // leave OTA, running the new firmware if it checked out
                if (image != null) {
                    if (checksumOk) {
                        firmwareVersion = imageVersion;
                    }
                    image = null;
                    notify(frame(0xB5, new byte[0]));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stands between the shadow gatt and the app's callback: delivers the stack's events to the
     * app later, and hands the app's writes to the pen.
     */
    private class Link extends BluetoothGattCallback {
        /**
         * If the stack raises callbacks not overridden here, such as onMtuChanged or
         * onCharacteristicRead, they end in BluetoothGattCallback's empty defaults and never reach
         * the app, whereas Android would deliver them.
         */
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt = null;
                inSync = false;
                image = null;
            }
            radio.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            radio.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            radio.post(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] packet = c.getValue() == null ? null : c.getValue().clone();
            // The app's onCharacteristicWrite is never called: the written value goes only to the
            // pen, while Android confirms each write to the app through that callback.
            radio.post(() -> receive(packet));
        }
    }
}
