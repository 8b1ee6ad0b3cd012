/*
 * Connects one USB pen through Android's USB host API and feeds its reads into the pen data buffer
 * inherited from PenService. A connect attempt either opens a device that already has permission
 * or asks for permission. The answer comes back through mUsbReceiver and ends in openDevice, and a
 * detach broadcast for the open device ends in disconnectDevice. Every state change is posted to
 * mHandler as a numbered message and turned into listener calls in handleMessage. The connection,
 * claimed interface, endpoint and reader thread are set together in openDevice and released
 * together in disconnectDevice, which must join the reader before it closes the connection.
 */
package cn.renrador.core.services;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import cn.renrador.core.module.PenDataUtil;
import cn.renrador.model.entity.DeviceEntity;
import cn.renrador.model.symbol.ConnectState;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.utils.LogUtil;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Pen on Android's USB host API: the pen is a USB device with an IN endpoint whose reads are pen
 * records (see PenDataUtil). checkDeviceConnect finds, asks permission for and opens it; a reader
 * thread moves every bulk IN read into the pen data buffer.
 */
public class UsbPenService extends PenService {
    public static final String TAG = UsbPenService.class.getSimpleName();
    /**
     * Custom action of the permission broadcast; the PendingIntent built in checkDeviceConnect and
     * the receiver filter in onCreate must use the same string.
     */
    private static final String ACTION_USB_PERMISSION = "cn.renrador.core.services.USB_PERMISSION";
    /**
     * bulk IN timeout, so the reader sees isReadData turn false
     */
    private static final int READ_TIMEOUT = 100;

    /**
     * Null when getSystemService gave no manager; checkDeviceConnect and scanDevice then report
     * that no pen is present.
     */
    private UsbManager mUsbManager;
    /**
     * Non-null exactly while a pen is open; checkDeviceConnect, openDevice and disconnectDevice
     * all use it as the connected flag.
     */
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mEndpointIn;
    /**
     * Its address is the USB device name, which the detach branch of mUsbReceiver compares
     * against.
     */
    private DeviceEntity mConnectDevice;
    private Thread mReadThread;

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both handled actions carry the device as EXTRA_DEVICE; an intent without it is
            // ignored.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            // The permission answer is acted on for any device, while a detach counts only when
            // its device name matches the open pen's address, so unplugging another USB device
            // keeps the pen connected.
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    openDevice(device);
                } else {
                    sendStateMessage(1009, device.getDeviceName());
                }
            } else if (mConnectDevice != null && device.getDeviceName().equals(mConnectDevice.getAddress())) {
                // detached
                disconnectDevice();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "onCreate");
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 33 the receiver is registered as not exported; the detach broadcast still
        // arrives because the system sends it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mUsbReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered first, so no late permission or detach event can reopen or
        // close the pen during teardown.
        unregisterReceiver(mUsbReceiver);
        disconnectDevice();
        super.onDestroy();
    }

    @Override
    public String getSvrTag() {
        return TAG;
    }

    @Override
    public DeviceEntity getConnectDevice() {
        return mConnectDevice;
    }

    /**
     * Open the attached pen, asking for permission first if need be
     *
     * @return CONNECTED, CONNECTING while permission is asked, NOTHING without a pen, or CONNECT_FAIL
     */
    @Override
    public ConnectState checkDeviceConnect() {
        // An open connection returns at once, so repeated calls never reopen the device or ask for
        // permission again.
        if (mConnection != null) {
            return ConnectState.CONNECTED;
        }
        if (mUsbManager == null) {
            return ConnectState.NOTHING;
        }
        // Only the first attached device with an IN endpoint is considered: if it has permission
        // it is opened at once, otherwise permission is requested and the method returns without
        // looking further.
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (findInterface(device) == null) {
                continue;
            }
            if (mUsbManager.hasPermission(device)) {
                return openDevice(device);
            }
            // The intent is bound to this package, and from API 31 the PendingIntent must be
            // mutable so the system can add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED before the
            // broadcast reaches mUsbReceiver.
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            mUsbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0, intent, flags));
            sendStateMessage(1004, device.getDeviceName());
            return ConnectState.CONNECTING;
        }
        return ConnectState.NOTHING;
    }

    @Override
    public ConnectState disconnectDevice() {
        if (mConnection == null) {
            return ConnectState.DISCONNECTED;
        }
        // Clearing isReadData and joining lets the reader leave its loop within one READ_TIMEOUT
        // of 100 ms; the connection is closed only after that, so no bulkTransfer is still running
        // on a closed connection.
        isReadData = false;
        try {
            mReadThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mConnection.releaseInterface(mInterface);
        mConnection.close();
        mConnection = null;
        // Both buffers are emptied so that bytes of this session, including half a record held in
        // PenDataUtil, never come before the next pen's data.
        clearPenDataBuffer();
        PenDataUtil.clearDataBuffer();
        // The address is read before mConnectDevice is cleared, so the DISCONNECTED message still
        // names the pen.
        String address = mConnectDevice.getAddress();
        mConnectDevice = null;
        sendStateMessage(1006, address);
        return ConnectState.DISCONNECTED;
    }

    /**
     * List the attached pens
     */
    @Override
    public void scanDevice(OnScanDeviceListener listener, int time) {
        onScanDeviceListener = listener;
        // Without a USB manager, scanning ends at once with state 2000 passed to sendScanState; no
        // device or completion message is sent.
        if (mUsbManager == null) {
            Message msg = Message.obtain(mHandler, 1026);
            msg.arg1 = 2000;
            msg.sendToTarget();
            return;
        }
        // Devices are keyed by address, that is the USB device name, so each pen appears once.
        // Each find is posted as 1002 and the full map as 1027, in that order, to the same
        // handler.
        HashMap<String, DeviceEntity> devices = new HashMap<>();
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (findInterface(device) != null) {
                DeviceEntity entity = newDeviceEntity(device);
                devices.put(entity.getAddress(), entity);
                Message.obtain(mHandler, 1002, entity).sendToTarget();
            }
        }
        Message.obtain(mHandler, 1027, devices).sendToTarget();
    }

    /**
     * Listing is immediate, there is no scan to stop
     */
    @Override
    public void stopScanDevice() {
    }

    /**
     * The USB pen has no version command
     */
    @Override
    public boolean getDeviceVersion() {
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleMessage(Message msg) {
        // Turns the codes this class posts to mHandler into listener calls: 1002 and 1027 carry a
        // DeviceEntity and the device map, 1026 carries a scan state in arg1, and the connect
        // codes carry a device name in obj.
        switch (msg.what) {
            case 1002:
                if (onScanDeviceListener != null) {
                    onScanDeviceListener.find((DeviceEntity) msg.obj);
                }
                break;
            case 1027:
                sendScanComplete((HashMap<String, DeviceEntity>) msg.obj);
                break;
            case 1026:
                sendScanState(msg.arg1);
                break;
            case 1004:
                sendConnectState((String) msg.obj, ConnectState.CONNECTING);
                break;
            case 1005:
                sendConnectState((String) msg.obj, ConnectState.CONNECTED);
                break;
            case 1006:
                sendConnectState((String) msg.obj, ConnectState.DISCONNECTED);
                break;
            case 1009:
                sendConnectState((String) msg.obj, ConnectState.CONNECT_FAIL);
                break;
            case 1010:
                sendConnectState((String) msg.obj, ConnectState.PEN_INIT_COMPLETE);
                break;
            default:
                break;
        }
    }

    private void sendStateMessage(int what, String address) {
        Message.obtain(mHandler, what, address).sendToTarget();
    }

    private DeviceEntity newDeviceEntity(UsbDevice device) {
        // The USB device name serves as the address, which the detach check and the disconnect
        // message rely on; every USB pen is typed as DeviceType.P1.
        return new DeviceEntity(device.getProductName(), device.getDeviceName(), DeviceType.P1);
    }

    /**
     * @return the pen's interface: the first one with a bulk or interrupt IN endpoint
     */
    private UsbInterface findInterface(UsbDevice device) {
        // Used both to decide whether a device counts as a pen and to pick the interface
        // openDevice claims, so the two always agree.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (findEndpointIn(device.getInterface(i)) != null) {
                return device.getInterface(i);
            }
        }
        return null;
    }

    private UsbEndpoint findEndpointIn(UsbInterface usbInterface) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            // Interrupt endpoints are accepted as well as bulk ones; the reader reads either one
            // with bulkTransfer.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN
                    && (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    || endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)) {
                return endpoint;
            }
        }
        return null;
    }

    /**
     * Synchronized because both checkDeviceConnect and the permission receiver can call it; the
     * second caller finds mConnection set and returns CONNECTED.
     */
    private synchronized ConnectState openDevice(UsbDevice device) {
        if (mConnection != null) {
            return ConnectState.CONNECTED;
        }
        UsbInterface usbInterface = findInterface(device);
        // claimInterface with force set to true detaches any kernel driver bound to the interface;
        // if opening or claiming fails, a connection that did open is closed before CONNECT_FAIL
        // is reported.
        UsbDeviceConnection connection = mUsbManager.openDevice(device);
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            if (connection != null) {
                connection.close();
            }
            sendStateMessage(1009, device.getDeviceName());
            return ConnectState.CONNECT_FAIL;
        }
        mConnection = connection;
        mInterface = usbInterface;
        mEndpointIn = findEndpointIn(usbInterface);
        mConnectDevice = newDeviceEntity(device);
        LogUtil.show(TAG, "open " + device.getDeviceName());
        // CONNECTED is announced before the buffers exist. PEN_INIT_COMPLETE (1010) follows only
        // when initPenDataBuffer succeeds and both threads are started; otherwise the method still
        // returns CONNECTED, with no reader running.
        sendStateMessage(1005, device.getDeviceName());
        isReadData = initPenDataBuffer();
        if (isReadData) {
            mReadThread = new Thread(new ReadPenDataRunnable(connection, mEndpointIn));
            mReadThread.start();
            new Thread(new SendPenDataRunnable()).start();
            sendStateMessage(1010, device.getDeviceName());
        }
        return ConnectState.CONNECTED;
    }

    /**
     * Moves every bulk IN read into the pen data buffer while isReadData is true
     */
    private class ReadPenDataRunnable implements Runnable {
        private final UsbDeviceConnection connection;
        private final UsbEndpoint endpoint;

        ReadPenDataRunnable(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.connection = connection;
            this.endpoint = endpoint;
        }

        @Override
        public void run() {
            // One packet fits the buffer, which is reused for every read; each accepted read is
            // copied to its exact length before it is queued.
            byte[] buffer = new byte[endpoint.getMaxPacketSize()];
            while (isReadData) {
                // bulkTransfer returns after at most READ_TIMEOUT ms, with a negative length on
                // timeout or error. Such results and reads shorter than DATA_IN_LEN are dropped,
                // and the loop checks isReadData again.
                int len = connection.bulkTransfer(endpoint, buffer, buffer.length, READ_TIMEOUT);
                if (len >= DATA_IN_LEN) {
                    putPenDataBuffer(Arrays.copyOf(buffer, len));
                }
            }
        }
    }
}
