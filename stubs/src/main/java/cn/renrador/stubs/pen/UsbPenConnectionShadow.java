package cn.renrador.stubs.pen;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Device stand-in, the USB pen's side of a connection: a shadow of UsbDeviceConnection whose bulk
 * IN transfers return the attached UsbPen's reports (the stock shadow only records OUT data).
 * OUT transfers go to the stock shadow. Register it with @Config(shadows = ...).
 */
@Implements(UsbDeviceConnection.class)
public class UsbPenConnectionShadow extends ShadowUsbDeviceConnection {

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        }
        UsbPen pen = UsbPen.attached;
        if (pen == null) {
            return -1;
        }
        try {
            byte[] report = pen.read(timeout);
            if (report == null) {
                return -1;
            }
            int len = Math.min(length, report.length);
            System.arraycopy(report, 0, buffer, offset, len);
            return len;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
