package cn.renrador.stubs.pen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Device stand-in: a USB pen. A USB device with one interface whose bulk IN endpoint 0x81 gives
 * one pen record (PenRecord) per read, served by UsbPenConnectionShadow; attach() plugs it into
 * Robolectric's UsbManager with permission granted, detach() unplugs it.
 */
public class UsbPen {
    /** the pen whose reports the shadow connection serves */
    static volatile UsbPen attached;

    private final UsbDevice device;
    private final LinkedBlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();

    public UsbPen(String deviceName) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface pen = new UsbInterface(0, 0, "pen", UsbConstants.USB_CLASS_HID, 0, 0);
        pen.setEndpoints(new Parcelable[]{in});
        UsbConfiguration configuration = new UsbConfiguration(1, "pen", 0, 50);
        configuration.setInterfaces(new Parcelable[]{pen});
        device = new UsbDevice.Builder(deviceName, 0x0483, 0x5750, 0, 0, 0, "renrador", "USB pen", "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));
    }

    public void attach(Context context) {
        reports.clear();
        attached = this;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    public void detach(Context context) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        attached = null;
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public void draw(int x, int y, int pressure) {
        reports.add(PenRecord.encode(PenRecord.TOUCH, x, y, pressure));
    }

    public void hover(int x, int y) {
        reports.add(PenRecord.encode(PenRecord.HOVER, x, y, 0));
    }

    public void leave() {
        reports.add(PenRecord.encode(PenRecord.LEAVE, 0, 0, 0));
    }

    /** Next report, waiting at most timeoutMs (0: for ever); null on timeout. */
    byte[] read(int timeoutMs) throws InterruptedException {
        return timeoutMs <= 0 ? reports.take() : reports.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }
}
