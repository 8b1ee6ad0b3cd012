/*
 * Drives a Bluetooth LE pen as an Android service: it scans and filters advertisements, connects
 * over GATT, enables notifications on a data characteristic, and sends framed commands through a
 * single write characteristic. GATT callbacks mostly post numbered messages to mHandler.
 * handleMessage then moves the connection forward (connected, services ready, notifications
 * enabled, pen data buffer started) and reports each state to listeners. Incoming notifications
 * are parsed in checkReceiveData, which dispatches live pen data, version replies, offline note
 * sync and firmware upgrade requests. Note sync and firmware upgrade both use mFirmwareData and
 * mFirmwareOffset, so running both at once would mix their state. A completely synced note is
 * written to the database.
 */
package cn.renrador.core.services;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.renrador.core.module.BlePenUtil;
import cn.renrador.core.module.PenDataUtil;
import cn.renrador.model.db.DaoMaster;
import cn.renrador.model.db.DaoSession;
import cn.renrador.model.entity.DeviceEntity;
import cn.renrador.model.entity.NoteEntity;
import cn.renrador.model.entity.TrailsEntity;
import cn.renrador.model.symbol.ConnectState;
import cn.renrador.model.symbol.ResultState;
import cn.renrador.utils.FileUtils;
import cn.renrador.utils.LogUtil;
import cn.renrador.utils.StringUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Per-connection state lives in the fields below. connectDevice and closeBluetoothGatt reset it
 * before and after each connection.
 */
@SuppressLint("NewApi")
public class SmartPenService extends PenService {
	public static final String TAG = SmartPenService.class.getSimpleName();
	/**
	 * 固件文件后缀名称
	 */
	public static final String VERSION_SUFFIX = ".bin";
	/**
	 * firmware upgrade host
	 */
	public static final String VERSION_INFO_HOST = "https://upgrade.example/";
	/**
	 * default init data buffer ready number
	 */
	public static final int INIT_READ_DATA_NUM = 10;
	/**
	 * Standard Client Characteristic Configuration descriptor. Writing ENABLE_NOTIFICATION_VALUE
	 * to it turns on notifications for the pen data characteristic.
	 */
	private static final UUID NOTIFICATION_DESCRIPTOR_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Service that holds both pen characteristics; onServicesDiscovered looks it up among the
	 * discovered services.
	 */
	private static final UUID SERVICE_UUID = UUID
			.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	/**
	 * Characteristic the pen notifies on; every notification value goes to checkReceiveData.
	 */
	private static final UUID PEN_DATA_UUID = UUID
			.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	/**
	 * Characteristic every outgoing command is written to through writeData.
	 */
	private static final UUID PEN_WRITE_UUID = UUID
			.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");

	/**
	 * Every command packet in either direction is framed as marker, key, payload length, payload.
	 * An incoming notification that does not start with this marker is treated as raw note data.
	 */
	private static final byte KEY_PEN_DATA_ID = (byte) 0xAA;
	private static final byte KEY_PEN_STATUS = (byte) 0x80;
	private static final byte KEY_PEN_DATA = (byte) 0x81;
	private static final byte KEY_GET_VERSION = (byte) 0x84;
	private static final byte KEY_SYNC_DATE = (byte) 0x87;
	private static final byte KEY_BUT_CLICK_LISTENER = (byte) 0x88;
	/**
	 * Keys B0 to B5 drive the firmware upgrade. B1 to B4 arrive as requests from the pen and are
	 * answered with a packet carrying the same key.
	 */
	private static final byte KEY_SWITCH_OTA = (byte) 0xB0;
	private static final byte KEY_SWITCH_DEVICE = (byte) 0xB5;
	private static final byte KEY_GET_FILE_INFO = (byte) 0xB1;
	private static final byte KEY_GET_FILE_DATA = (byte) 0xB2;
	private static final byte KEY_GET_CHECKSUM = (byte) 0xB3;
	private static final byte KEY_GET_RESULT = (byte) 0xB4;
	/**
	 * Keys A0 to A5 drive offline note sync: A0/A1 enter and leave sync mode, A2 carries the note
	 * header, A3 requests content, A4 opens the raw byte stream, and A5 ends it and is sent back
	 * as the acknowledgement.
	 */
	private static final byte KEY_SYNC_IN = (byte) 0xA0;
	private static final byte KEY_SYNC_OUT = (byte) 0xA1;
	private static final byte KEY_SYNC_HEAD = (byte) 0xA2;
	private static final byte KEY_SYNC_NOTE = (byte) 0xA3;
	private static final byte KEY_SYNC_NOTE_START = (byte) 0xA4;
	private static final byte KEY_SYNC_NOTE_END = (byte) 0xA5;
	private static final byte KEY_SYNC_NOTE_STOP = (byte) 0xA6;
	/**
	 * Firmware file data
	 */
	private byte[] mFirmwareData = null;
	/**
	 * New firmware version
	 */
	private int mNewFirmwareVer = 0;
	/**
	 * sync data number
	 */
	private int mFirmwareNumber = 0;
	/**
	 * Bluetooth data receive offset
	 */
	private int mFirmwareOffset = 0;
	/**
	 * Running sum of the unsigned firmware bytes sent so far, with each block counted once. It is
	 * sent to the pen as a 32-bit little-endian value when the pen asks for KEY_GET_CHECKSUM.
	 */
	private int mFirmwareChecksum = 0;
	/**
	 * Offset of the last firmware block added to mFirmwareChecksum
	 */
	private int mFirmwareCheckOffset = -1;

	/**
	 * *default Ready Number
	 */
	private int mReadyNumber = INIT_READ_DATA_NUM;

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothDevice mBluetoothDevice;
	/**
	 * Non-null from connectGatt until closeBluetoothGatt. checkDeviceConnect treats any non-null
	 * value as connected, even before the link is up.
	 */
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Set in onServicesDiscovered; it is null before that and is reset to null at the start of
	 * each discovery.
	 */
	private BluetoothGattCharacteristic mPenDataCharacteristic;
	private BluetoothGattCharacteristic mPenWriteCharacteristic;
	private BluetoothGattCallback mBluetoothGattCallback;
	private ScanDeviceCallback mScanDeviceCallback;
	/**
	 * To synchronize the TempNote
	 */
	private NoteEntity mSyncNoteEntity;
	/**
	 * define flag to synchronize the book data, or stop sync
	 */
	private boolean isSyncNote;
	/**
	 * Devices accepted by the current scan, keyed by address. The map is cleared when a scan
	 * starts, so connectDevice only accepts addresses from the latest scan.
	 */
	private HashMap<String, DeviceEntity> mBufferDevices = new HashMap<>();

	/**
	 * Builds host + device ident + localName + VERSION_SUFFIX; for ident "A" and name "B" the
	 * result is VERSION_INFO_HOST + "AB.bin". Returns null when no device is connected or its
	 * ident is empty.
	 */
	public String getFirmwareUrl(String localName) {
		String ident = getDeviceIdent();
		if (!TextUtils.isEmpty(ident)) {
			return VERSION_INFO_HOST + ident + localName + VERSION_SUFFIX;
		}
		return null;
	}

	/**
	 * Uses the same prefix as getFirmwareUrl, followed by a fixed info file name; null under the
	 * same conditions.
	 */
	public String getFirmwareInfoUrl() {
		String ident = getDeviceIdent();
		if (!TextUtils.isEmpty(ident)) {
			return VERSION_INFO_HOST + ident + "svrupdate.txt";
		}
		return null;
	}

	/**
	 * 获取当前连接设备的类型
	 *
	 * @return
	 */
	public String getDeviceIdent() {
		// Null whenever checkDeviceConnect reports anything other than CONNECTED.
		DeviceEntity deviceEntity = getConnectDevice();
		if (deviceEntity != null) {
			return deviceEntity.getDeviceType().getDeviceIdent();
		}
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "onCreate");
		// LE scanning and these GATT callbacks need API 18; below it both callbacks stay null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return;
		}
		mBluetoothGattCallback = new DeviceGattCallback();
		mScanDeviceCallback = new ScanDeviceCallback();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public String getSvrTag() {
		return TAG;
	}

	@Override
	public void clearAllListener() {
		super.clearAllListener();
	}

	@Override
	public DeviceEntity getConnectDevice() {
		ConnectState connState = checkDeviceConnect();
		DeviceEntity connectDevice = null;
		if (connState == ConnectState.CONNECTED) {
			// Looks up the scan entry by the GATT device's address, so a connected device missing
			// from the current mBufferDevices yields null.
			connectDevice = mBufferDevices.get(mBluetoothGatt.getDevice().getAddress());
		}
		return connectDevice;
	}

	@Override
	public boolean getDeviceVersion() {
		// Request packet with an empty payload; the pen's reply is handled under KEY_GET_VERSION
		// in checkReceiveData.
		byte[] data = new byte[3];
		data[0] = KEY_PEN_DATA_ID;
		data[1] = KEY_GET_VERSION;
		data[2] = 0x00;
		return writeData(data);
	}

	/**
	 * Check the device is connected
	 *
	 * @return ConnectState
	 */
	@Override
	public ConnectState checkDeviceConnect() {
		// Only the GATT reference is checked, so the result is CONNECTED from the moment
		// connectGatt returns until closeBluetoothGatt runs.
		ConnectState result = ConnectState.NOTHING;
		if (mBluetoothGatt != null) {
			result = ConnectState.CONNECTED;
		}
		return result;
	}

	@Override
	public ConnectState disconnectDevice() {
		if (mBluetoothGatt != null) {
			// Cleanup is left to onConnectionStateChange, which closes the GATT and posts the
			// disconnected state when the link drops.
			mBluetoothGatt.disconnect();
			return ConnectState.DISCONNECTING;
		}
		return ConnectState.DISCONNECTED;
	}

	/**
	 * check bluetooth adapter is regular
	 *
	 * @return true or false
	 */
	public boolean isBluetoothAdapterNormal() {
		boolean result = true;
		// The adapter is fetched lazily and cached; the result is false only when the device has
		// no Bluetooth adapter.
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Check bluetooth switch state
	 *
	 * @return true is bluetooth is enabled , otherwise not enabled
	 */
	public boolean isBluetoothAdapterEnabled() {
		if (isBluetoothAdapterNormal()) {
			return mBluetoothAdapter.isEnabled();
		}
		//mBluetoothAdapter don't is normal
		return false;
	}

	@Override
	public void scanDevice(PenService.OnScanDeviceListener listener, int timeoutMillisecond) {
		scanDevice(listener, timeoutMillisecond, null);
	}

	/**
	 * Scan devices
	 *
	 * @param listener
	 * @param millisecond
	 * @param prefixName
	 */
	public void scanDevice(PenService.OnScanDeviceListener listener, int millisecond, String prefixName) {
		onScanDeviceListener = listener;
		if (!isBluetoothAdapterNormal()) {
			// scan state: no bluetooth adapter
			Message msg = Message.obtain(mHandler, 1026);
			msg.arg1 = 2000;
			msg.sendToTarget();
			return;
		}
		if (!isBluetoothAdapterEnabled()) {
			// scan state: bluetooth not enabled
			Message msg = Message.obtain(mHandler, 1026);
			msg.arg1 = 2001;
			msg.sendToTarget();
			return;
		}
		// Ends any scan still running, which also posts its completion, before the buffer of found
		// devices is emptied.
		stopScanDevice();
		isStartConnect = false;
		mBufferDevices.clear();
		// No service filter is passed; devices are filtered by their scan record in
		// ScanDeviceCallback instead.
		UUID[] serviceUuids = null;
		mScanDeviceCallback.prefixName = prefixName;
		isScanning = mBluetoothAdapter.startLeScan(serviceUuids, mScanDeviceCallback);
		// The delayed 1003 makes handleMessage call stopScanDevice when the timeout expires.
		mHandler.sendEmptyMessageDelayed(1003, millisecond);
	}

	/**
	 * Stop device scan
	 */
	@Override
	public void stopScanDevice() {
		if (isScanning) {
			// Removes the pending timeout so that an early stop does not fire a second stop later.
			// The 1027 message then reports the buffered devices as the scan result.
			mHandler.removeMessages(1003);
			mBluetoothAdapter.stopLeScan(mScanDeviceCallback);
			Message.obtain(mHandler, 1027).sendToTarget();
			isScanning = false;
		}
	}


	/**
	 * Returns null for addresses not accepted in the current scan.
	 */
	public DeviceEntity getBufferDevice(String address) {
		return mBufferDevices.get(address);
	}

	/**
	 * Replaces the connection listener, then connects.
	 */
	public void connectDevice(PenService.OnConnectStateListener listener, String address) {
		onConnectStateListener = listener;
		connectDevice(address);
	}

	/**
	 * Connect to a device found by the last scan
	 *
	 * @param address device address
	 */
	public void connectDevice(String address) {
		boolean result = false;
		Log.v(TAG, "connectDevice:" + address);
		// Only addresses found by the last scan are accepted; any other address leads to message
		// 1009, reported as CONNECT_FAIL.
		if (mBufferDevices.containsKey(address)) {
			isStartConnect = true;
			mReadyNumber = INIT_READ_DATA_NUM;
			mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
			if (mBluetoothDevice != null && !mBluetoothDevice.getAddress().isEmpty()) {
				// Any previous GATT is closed first, so only one connection is held. autoConnect
				// false makes this a direct, one-time attempt.
				closeBluetoothGatt();
				mBluetoothGatt = mBluetoothDevice.connectGatt(this, false, mBluetoothGattCallback);
				//剩下的就是连接状态的回调
				result = true;
			}
		}
		Message msg;
		if (result) {
			// 1004 only reports CONNECTING; the real outcome arrives later through
			// DeviceGattCallback.
			msg = Message.obtain(mHandler, 1004);
		} else {
			msg = Message.obtain(mHandler, 1009);
		}
		msg.obj = address;
		msg.sendToTarget();
	}

	/**
	 * 开始初始化 手写笔数据
	 */
	public void startInitPenData() {
		// Clears the sync flag so a later book-mode status can start a note sync. Message 1000
		// then enables notifications on the handler thread.
		isSyncNote = false;
		Message msg = Message.obtain(mHandler, 1000);
		msg.obj = mBluetoothDevice.getAddress();
		msg.sendToTarget();
	}

	/**
	 * find this device service (once)
	 *
	 * @return SERVICES_START if discovery started, otherwise SERVICES_FAIL
	 */
	private ConnectState servicesDiscovered() {
		// Returns at once; the discovered services arrive in onServicesDiscovered.
		if (mBluetoothGatt.discoverServices()) {
			return ConnectState.SERVICES_START;
		} else {
			return ConnectState.SERVICES_FAIL;
		}
	}


	/**
	 * Synchronous note switches to sync mode
	 */
	public boolean startSyncNote() {
		LogUtil.show(TAG, "startSyncNote");
		byte[] data = new byte[3];
		data[0] = KEY_PEN_DATA_ID;
		data[1] = KEY_SYNC_IN;
		data[2] = 0x00;
		return writeData(data);
	}

	/**
	 * Synchronous note end sync mode
	 */
	public boolean endSyncNote() {
		LogUtil.show(TAG, "endSyncNote");
		// Resets the shared buffer and the count of notes left, so the next sync starts clean.
		isSyncNote = false;
		mFirmwareData = null;
		mStorageNoteNum = 0;
		byte[] data = new byte[3];
		data[0] = KEY_PEN_DATA_ID;
		data[1] = KEY_SYNC_OUT;
		data[2] = 0x00;
		return writeData(data);
	}

	/**
	 * Synchronization hardware device time
	 */
	public boolean syncDeviceDate() {
		Calendar calendar = Calendar.getInstance();
		byte[] data = new byte[8];
		data[0] = KEY_PEN_DATA_ID;
		data[1] = KEY_SYNC_DATE;
		data[2] = 0x05;
		// Payload of 5 bytes: year minus 2000, month moved from Calendar's zero-based value to
		// 1–12, then day, hour and minute. January is sent as 1.
		data[3] = (byte) (calendar.get(Calendar.YEAR) - 2000);
		data[4] = (byte) (calendar.get(Calendar.MONTH) + 1);
		data[5] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
		data[6] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
		data[7] = (byte) calendar.get(Calendar.MINUTE);
		return writeData(data);
	}

	public boolean startOTA(String filePath) {
		boolean result = false;
		if (StringUtil.isNotEmpty(filePath)) {
			byte[] fileData = FileUtils.getFileData(filePath);
			int newVer = 0;
			if (fileData != null && fileData.length > 0) {
				String[] pathParts = filePath.split("/");
				String value = pathParts[pathParts.length - 1].replace(VERSION_SUFFIX, "");
				String[] ver = value.split("_")[1].split("\\.");
				if (ver.length == 4) {
					StringBuilder builder = new StringBuilder();
					for (int i = 0; i < ver.length; i++) {
						builder.append(ver[i]);
					}
					newVer = Integer.parseInt(builder.toString());
				}
			}
			// Called even when the file is empty or unreadable; the overload then returns false.
			result = startOTA(fileData, newVer);
		}
		return result;
	}

	/**
	 * CMD switches to firmware upgrade mode
	 */
	public boolean startOTA(byte[] fileData, int newVer) {
		LogUtil.show(TAG, "startOTA");
		// Resets all upgrade counters before the pen starts asking for blocks. A check offset of
		// -1 lets block 0 be added to the checksum.
		mFirmwareNumber = 0;
		mFirmwareOffset = 0;
		mFirmwareChecksum = 0;
		mFirmwareCheckOffset = -1;
		mFirmwareData = fileData;
		if (mFirmwareData != null && mFirmwareData.length > 0) {
			mNewFirmwareVer = newVer;
			byte[] data = new byte[3];
			data[0] = KEY_PEN_DATA_ID;
			data[1] = KEY_SWITCH_OTA;
			data[2] = 0x00;
			// Only asks the pen to enter upgrade mode. The pen then drives the transfer by sending
			// KEY_GET_FILE_INFO, KEY_GET_FILE_DATA and KEY_GET_CHECKSUM requests.
			return writeData(data);
		}
		return false;
	}

	public boolean endOTA() {
		LogUtil.show(TAG, "endOTA");
		byte[] data = new byte[3];
		data[0] = KEY_PEN_DATA_ID;
		data[1] = KEY_SWITCH_DEVICE;
		data[2] = 0x00;
		// The pen echoes KEY_SWITCH_DEVICE, which checkReceiveData reports as a finished upgrade
		// with ResultState.OK.
		return writeData(data);
	}

	/**
	 * Read pen data
	 *
	 * @return true is success, otherwise is failure
	 */
	public boolean readPenData() {
		return readData(mPenDataCharacteristic);
	}

	/**
	 * Read Characteristic Data
	 *
	 * @param characteristic
	 * @return true is success, otherwise is failure
	 */
	private boolean readData(BluetoothGattCharacteristic characteristic) {
		boolean result = false;
		try {
			// Waits 50 ms on the calling thread before each read.
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (mBluetoothGatt != null && characteristic != null) {
			result = mBluetoothGatt.readCharacteristic(characteristic);
		}
		return result;
	}

	private boolean writeData(byte[] data) {
		// All commands share one characteristic. The return value says whether the stack accepted
		// the write, not whether the pen received it.
		mPenWriteCharacteristic.setValue(data);
		return mBluetoothGatt.writeCharacteristic(mPenWriteCharacteristic);
	}


	/**
	 * set Characteristic Notification
	 *
	 * @return success is true or failure is false
	 */
	public boolean setCharacteristicNotification() {
		return setCharacteristicNotification(mPenDataCharacteristic, true);
	}

	/**
	 * set Characteristic Notification
	 *
	 * @param characteristic BluetoothGattCharacteristic
	 * @param enabled
	 * @return success is true or failure is false
	 */
	private boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
												  boolean enabled) {
		boolean result = false;
		// Enables delivery locally first; the pen only sends notifications after the descriptor
		// write below.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(NOTIFICATION_DESCRIPTOR_UUID);
		int i = 0;
		// Polls for the descriptor up to 20 times at 10 ms intervals, about 200 ms in all, before
		// giving up.
		while (descriptor == null && i < 20) {
			i++;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			descriptor = characteristic.getDescriptor(NOTIFICATION_DESCRIPTOR_UUID);
		}
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			// Completion arrives in onDescriptorWrite, which moves on to message 1010 on success.
			result = mBluetoothGatt.writeDescriptor(descriptor);
		} else {
			Log.e(TAG, "setCharacteristicNotification descriptor is null");
		}
		return result;
	}

	/**
	 * send discovery device message
	 *
	 * @param deviceEntity
	 */
	public void sendDiscoveryDevice(DeviceEntity deviceEntity) {
		// Runs on the handler thread for message 1002 and does nothing without a listener.
		if (onScanDeviceListener != null) {
			onScanDeviceListener.find(deviceEntity);
		}
	}

	/**
	 * check ReceiveData
	 *
	 * @param data
	 */
	private void checkReceiveData(byte[] data) {
		if (data != null && data.length > 0) {
			//Resolve data
			if (data.length >= 3 && data[0] == KEY_PEN_DATA_ID) {
				if (onReceiveDataListener != null) {
					// Listeners see every framed packet as hex, before it is dispatched.
					String hexData = StringUtil.byte2String(data).replace(" ", "");
					onReceiveDataListener.receive(hexData);
					LogUtil.show(TAG, "ReceiveData: " + hexData);
				}
				Message msg = null;
				switch (data[1]) {
					case KEY_BUT_CLICK_LISTENER:
						if (data.length > 3) {
							// The click state is the first payload byte, read unsigned.
							int clickState = (data[3] & 0xFF);
							receiveButClickListener(clickState);
						}
						break;
					case KEY_PEN_STATUS:
						// pen status
						receivePenStatus(copyPayload(data));
						break;
					case KEY_PEN_DATA:
						//pen data
						byte[] penData = copyPayload(data);
						if (penData != null) {
							putPenDataBuffer(penData);
						}
						break;
					case KEY_GET_VERSION:
						// The hardware version is decoded from offset 3 and the firmware version
						// from offset 5 of the whole packet. Both are posted as 1022 in arg1/arg2,
						// and the device clock is set in the same step.
						int hardVer = PenDataUtil.byteToHardwareVersion(data,
								3);
						int softVer = PenDataUtil.byteToFirmwareVersion(data,
								5);
						// send version message
						msg = Message.obtain(mHandler, 1022);
						msg.arg1 = hardVer;
						msg.arg2 = softVer;
						syncDeviceDate();
						break;
					case KEY_SYNC_HEAD:
						// Sync the start of this booklet, receive booklet start address and other data
						receiveNoteHead(copyPayload(data));
						break;
					case KEY_SYNC_NOTE_START:
						//VERY IMPORTANT,otherwise is error
						if (mSyncNoteEntity != null && mSyncNoteEntity.getCount() >= 0) {
							// Sizes the buffer to the byte count from the note header and restarts
							// the byte offset. If the header is missing, the buffer stays null and
							// the raw-data branch drops every chunk.
							mFirmwareData = new byte[mSyncNoteEntity.getCount()];
						} else {
							mFirmwareData = null;
						}
						mFirmwareOffset = 0;
						break;
					case KEY_SYNC_NOTE_END:
						if (data.length <= 3) {
							break;
						}
						// 1 means the note stream is complete and is checked against its size; 2
						// means move to the next stored note; other values are ignored.
						int syncNoteEndFlag = (data[3] & 0xFF);
						if (syncNoteEndFlag == 1) {
							//Book synchronization succeeded
							checkNoteData();
						} else if (syncNoteEndFlag == 2) {
							checkNoteNext();//sync next StorageNote
						}
						break;
					case KEY_GET_FILE_INFO:
						sendFirmwareInfo();
						break;
					case KEY_GET_FILE_DATA:
						if (data.length > 3) {
							// The block index is a single unsigned byte, so it wraps from 255 to
							// 0; sendFirmwareData treats that wrap as a new block.
							int sendDataIndex = (data[3] & 0xFF);
							sendFirmwareData(sendDataIndex);
						}
						break;
					case KEY_GET_CHECKSUM:
						sendFirmwareChecksum();
						break;
					case KEY_GET_RESULT:
						if (data.length > 3) {
							int result = (data[3] & 0xFF);
							checkFirmwareResult(result);
						}
						break;
					case KEY_SWITCH_DEVICE:
						// OTA end message
						msg = Message.obtain(mHandler, 1024);
						msg.obj = ResultState.OK;
						break;
					default:
						break;
				}
				// Only the version and upgrade-end cases build a message, which is sent after the
				// switch.
				if (msg != null) {
					msg.sendToTarget();
				}
			} else {
				// If you are synchronizing notes, backup their data
				if (mFirmwareData != null && mSyncNoteEntity != null
						&& (mFirmwareOffset + data.length <= mSyncNoteEntity.getCount())
						&& (mFirmwareOffset + data.length <= mFirmwareData.length)) {
					// Here mFirmwareOffset counts bytes, whereas during an upgrade it counts
					// blocks. A chunk is kept only if it fits both the announced count and the
					// buffer. With count 100 and offset 96, a 20-byte chunk is dropped whole and
					// the offset stays 96, so checkNoteData later sees a mismatch.
					System.arraycopy(data, 0, mFirmwareData, mFirmwareOffset, data.length);
					mFirmwareOffset += data.length;
				}
			}
		}
	}

	/**
	 * copy the payload that follows the length byte
	 *
	 * @param data received packet
	 * @return payload, or null if the packet is shorter than its length byte says
	 */
	private static byte[] copyPayload(byte[] data) {
		// Length is the unsigned third byte. For a packet with key 80, length 03 and bytes x y z,
		// the payload is x y z; if only two bytes follow the header, null is returned.
		int len = (data[2] & 0xFF);
		if (data.length - 3 < len) {
			return null;
		}
		byte[] payload = new byte[len];
		System.arraycopy(data, 3, payload, 0, len);
		return payload;
	}

	/**
	 * receive pen status data
	 *
	 * @param data
	 */
	private void receivePenStatus(byte[] data) {
		// Needs 3 payload bytes: byte 0 is the mode and byte 2 the number of stored notes.
		if (data != null && data.length >= 3) {
			switch (data[0]) {
				case 0x0A:
					// Book Mode
					// Synchronize notebooks
					if (isSyncNote) {
						// Returning here keeps mStorageNoteNum unchanged while a sync is counting
						// notes down.
						return;
					}
					isSyncNote = true;
					Message.obtain(mHandler, 1011).sendToTarget();
					break;
				default:
					break;
			}
			// Stored for checkNoteNext, which counts it down after each note.
			mStorageNoteNum = (data[2] & 0xFF);
		}
	}

	/**
	 * Loading notebook data
	 *
	 * @return success is true or failure is false
	 */
	private boolean sendGetNoteHead() {
		// Clears the previous note so a stale header is never reused; receiveNoteHead sets the new
		// one when the pen answers.
		mSyncNoteEntity = null;
		byte[] data = new byte[3];
		data[0] = KEY_PEN_DATA_ID;
		data[1] = KEY_SYNC_HEAD;
		data[2] = 0x00;
		return writeData(data);
	}

	/**
	 * sync note data
	 *
	 * @return success is true or failure is false
	 */
	private boolean sendGetNoteContent() {
		byte[] data = new byte[3];
		data[0] = KEY_PEN_DATA_ID;
		data[1] = KEY_SYNC_NOTE;
		data[2] = 0x00;
		return writeData(data);
	}

	private void receiveNoteHead(byte[] data) {
		// The header payload must have 15 bytes. The byte count is read from offset 6, and the
		// creation time from bytes 10–14 as years after 2000, month 1–12, day, hour and minute.
		if (data != null && data.length >= 15) {
			int year = (data[10] & 0xFF) + 2000;
			int month = (data[11] & 0xFF);
			int day = (data[12] & 0xFF);
			int hour = (data[13] & 0xFF);
			int minute = (data[14] & 0xFF);
			Calendar calendar = Calendar.getInstance();
			// Calendar months are zero-based, so the pen's month is reduced by one. Seconds are
			// set to 0, and the later division by 1000 keeps whole seconds.
			calendar.set(year, month - 1, day, hour, minute, 0);
			mSyncNoteEntity = new NoteEntity();
			//记录这个本子的创建时间
			mSyncNoteEntity.setCreateTime((int) (calendar.getTimeInMillis() / 1000));
			mSyncNoteEntity.setUpdateTime(mSyncNoteEntity.getCreateTime());
			//标题为设备标识加创建时间
			mSyncNoteEntity.setTitle(getDeviceIdent() + FileUtils.getDateFormatName("yyyyMMdd_HHmmss", calendar.getTimeInMillis()));
			mSyncNoteEntity.setNoteKey(NoteEntity.newNoteKey());
			mSyncNoteEntity.setDeviceType(this.getConnectDeviceType().getValue());
			// Expected size of the note's raw stream. KEY_SYNC_NOTE_START sizes the buffer from
			// it, and checkNoteData compares the received bytes against it.
			mSyncNoteEntity.setCount(PenDataUtil.byteToInteger(data, 6));
			LogUtil.show(TAG, "Note data name:" + mSyncNoteEntity.getTitle());
			LogUtil.show(TAG, "Note data len:" + mSyncNoteEntity.getCount());
			// Requests the note content right away; the pen then sends KEY_SYNC_NOTE_START
			// followed by the raw bytes.
			sendGetNoteContent();
		}
	}

	private void checkNoteNext() {
		// Counts down from the value last set by receivePenStatus. With 3 stored notes, the third
		// call reaches 0 and ends the sync with message 1012.
		mStorageNoteNum--;
		LogUtil.show(TAG, "sync note size:" + mStorageNoteNum);
		Message msg;
		if (mStorageNoteNum > 0) {
			// begin sync next note
			msg = Message.obtain(mHandler, 1011);
		} else {
			// end note sync
			msg = Message.obtain(mHandler, 1012);
		}
		msg.sendToTarget();
	}

	private void checkNoteData() {
		LogUtil.show(TAG, "saveNoteData offset:" + mFirmwareOffset);
		// Saves only when every announced byte has arrived. Otherwise 1011 asks for the note
		// header again and the note is synced anew.
		if (mSyncNoteEntity.getCount() == mFirmwareOffset) {
			byte[] data = new byte[3];
			data[0] = KEY_PEN_DATA_ID;
			data[1] = KEY_SYNC_NOTE_END;
			data[2] = 0x00;
			// The pen is acknowledged with KEY_SYNC_NOTE_END before saving, and the note is saved
			// only when that write was accepted.
			if (writeData(data)) {
				saveNoteData();
			} else {
				//resend write data in 100 ms on the handler's thread, so the callback thread is not
				//held; a link closed meanwhile ends the retries
				mHandler.postDelayed(() -> {
					if (mBluetoothGatt != null) {
						checkNoteData();
					}
				}, 100);
			}
		} else {
			Message.obtain(mHandler, 1011).sendToTarget();
		}
	}

	/**
	 * save the synced note and its trails to the database
	 */
	private void saveNoteData() {
		if (mSyncNoteEntity != null && mFirmwareData != null) {
			LogUtil.show(TAG, "saveNoteData");
			// Opens its own database helper for each note and closes the database after both
			// inserts.
			SQLiteDatabase db = new DaoMaster.DevOpenHelper(this, "defaut.db").getWritableDatabase();
			DaoSession daoSession = new DaoMaster(db).newSession();
			daoSession.getNoteEntityDao().insert(mSyncNoteEntity);
			// Trails are parsed from the raw note bytes together with the note entity; insertInTx
			// writes them all in one transaction.
			List<TrailsEntity> trailsEntityList = PenDataUtil.getTrailList(mFirmwareData, mSyncNoteEntity);
			daoSession.getTrailsEntityDao().insertInTx(trailsEntityList);
			db.close();
			// Dropping the buffer makes a repeated call skip saving the same note twice.
			mFirmwareData = null;
		}
	}


	private boolean sendFirmwareInfo() {
		boolean result = false;
		if (mFirmwareData != null && mFirmwareData.length > 0) {
			// Payload of 8 bytes: the new version, then the file length, each 32-bit
			// little-endian. A 40-byte file length is sent as 28 00 00 00.
			byte[] data = new byte[11];
			data[0] = KEY_PEN_DATA_ID;
			data[1] = KEY_GET_FILE_INFO;
			data[2] = 0x08;
			data[3] = (byte) (0xFF & mNewFirmwareVer);
			data[4] = (byte) ((0xFF00 & mNewFirmwareVer) >> 8);
			data[5] = (byte) ((0xFF0000 & mNewFirmwareVer) >> 16);
			data[6] = (byte) ((0xFF000000 & mNewFirmwareVer) >> 24);
			data[7] = (byte) (0xFF & mFirmwareData.length);
			data[8] = (byte) ((0xFF00 & mFirmwareData.length) >> 8);
			data[9] = (byte) ((0xFF0000 & mFirmwareData.length) >> 16);
			data[10] = (byte) ((0xFF000000 & mFirmwareData.length) >> 24);
			result = writeData(data);
		}
		return result;
	}

	private boolean sendFirmwareData(int sendDataIndex) {
		boolean result = false;
		if (mFirmwareData != null && mFirmwareData.length > 0) {
			// mFirmwareOffset here counts 16-byte blocks. It advances only when the pen asks for a
			// higher index, or for 0 right after 255; a repeated index resends the same block. A
			// first request with index 0 gets block 0.
			if (sendDataIndex > mFirmwareNumber || (mFirmwareNumber == 255 && sendDataIndex == 0)) {
				mFirmwareNumber = sendDataIndex;
				mFirmwareOffset++;
			}
			LogUtil.show(TAG, "mFirmwareOffset:" + mFirmwareOffset);
			int dataLen = 16;
			int offset = mFirmwareOffset * dataLen;
			// The last block may be short. In a 40-byte file, block 2 starts at 32 and carries 8
			// bytes, while block 3 would start at 48 and give a negative length.
			dataLen = (mFirmwareData.length - offset) >= dataLen ? dataLen : (mFirmwareData.length - offset);
			// Progress is the block's start as a share of the file; block 2 of a 40-byte file
			// reports 80.
			int progress = (int) (((float) offset / mFirmwareData.length) * 100);
			// OTA progress message
			Message msg = Message.obtain(mHandler, 1023);
			msg.arg1 = progress;
			msg.sendToTarget();
			// The packet is header, index byte and data, and the length byte also counts the
			// index. A full block therefore has length 17, and a request past the end sends length
			// 1 with no data.
			byte[] data = new byte[4 + Math.max(dataLen, 0)];
			data[0] = KEY_PEN_DATA_ID;
			data[1] = KEY_GET_FILE_DATA;
			data[3] = (byte) sendDataIndex;
			LogUtil.show(TAG, "dataLen:" + dataLen);
			if (dataLen <= 0) {
				data[2] = 0x01;
			} else {
				data[2] = (byte) (dataLen + 1);
				for (int i = 0; i < dataLen; i++) {
					byte value = mFirmwareData[offset + i];
					data[i + 4] = value;
					// a block asked for again is sent again, but summed only once
					if (mFirmwareOffset > mFirmwareCheckOffset) {
						mFirmwareChecksum += (value & 0xFF);
					}
				}
				// Records the block just summed, so a resend of it leaves the checksum unchanged.
				mFirmwareCheckOffset = mFirmwareOffset;
			}
			result = writeData(data);
		}
		return result;
	}

	private boolean sendFirmwareChecksum() {
		boolean result = false;
		if (mFirmwareData != null && mFirmwareData.length > 0) {
			byte[] data = new byte[7];
			data[0] = KEY_PEN_DATA_ID;
			data[1] = KEY_GET_CHECKSUM;
			data[2] = 0x04;
			// The sum is sent as 32-bit little-endian; a sum of 300 goes out as 2C 01 00 00.
			data[3] = (byte) (0xFF & mFirmwareChecksum);
			data[4] = (byte) ((0xFF00 & mFirmwareChecksum) >> 8);
			data[5] = (byte) ((0xFF0000 & mFirmwareChecksum) >> 16);
			data[6] = (byte) ((0xFF000000 & mFirmwareChecksum) >> 24);
			Log.v(TAG, "mFirmwareChecksum:" + mFirmwareChecksum);
			Log.v(TAG, "mFirmwareOffset:" + mFirmwareOffset);
			result = writeData(data);
		}
		return result;
	}

	private void checkFirmwareResult(int resultFlag) {
		// 0 from the pen means the checksum matched, and endOTA switches the pen back. Any other
		// value reports ERROR_CHECKSUM.
		if (resultFlag == 0x00) {
			endOTA();
		} else {
			Message msg = Message.obtain(mHandler, 1024);
			msg.obj = ResultState.ERROR_CHECKSUM;
			msg.sendToTarget();
		}
	}

	/**
	 * message handle
	 *
	 * @param msg
	 */
	@Override
	public void handleMessage(Message msg) {
		// Runs on mHandler's thread. Callbacks and packet parsing post these codes, so listener
		// calls and connection steps happen here one at a time.
		switch (msg.what) {
			case 1003:
				// stop scan
				stopScanDevice();
				break;
			case 1002:
				// discovery device
				sendDiscoveryDevice(mBufferDevices.get(msg.obj));
				break;
			case 1004:
				sendConnectState((String) msg.obj, ConnectState.CONNECTING);
				break;
			case 1005:
				sendConnectState((String) msg.obj, ConnectState.CONNECTED);
				break;
			case 1006:
				//rest pen data buffer
				BlePenUtil.clearDataBuffer();
				sendConnectState((String) msg.obj, ConnectState.DISCONNECTED);
				break;
			case 1007:
				// Services are ready: the pen buffer is cleared and startInitPenData posts 1000 to
				// enable notifications.
				sendConnectState((String) msg.obj, ConnectState.SERVICES_READY);
				//rest uart data buffer
				BlePenUtil.clearDataBuffer();
				startInitPenData();
				break;
			case 1008:
				sendConnectState((String) msg.obj, ConnectState.SERVICES_FAIL);
				break;
			case 1009:
				sendConnectState((String) msg.obj, ConnectState.CONNECT_FAIL);
				break;
			case 1000:
				//obtain pen data
				BlePenUtil.clearDataBuffer();
				sendConnectState((String) msg.obj, ConnectState.PEN_READY);
				// Success leads to onDescriptorWrite and then to message 1010.
				setCharacteristicNotification(mPenDataCharacteristic, true);
				break;
			case 1010:
				sendConnectState((String) msg.obj, ConnectState.PEN_INIT_COMPLETE);
				// initPenDataBuffer decides whether live pen data is read. If so,
				// SendPenDataRunnable runs on a new thread; otherwise 1013 is posted.
				isReadData = initPenDataBuffer();
				if (isReadData) {
					new Thread(new SendPenDataRunnable()).start();
				} else {
					Message.obtain(mHandler, 1013).sendToTarget();
				}
				break;
			case 1011:
				// begin sync note
				sendGetNoteHead();
				break;
			case 1012:
				// end sync note
				endSyncNote();
				// The broadcast is sent after the sync-out command has been written.
				sendBroadcast(new Intent("cn.renrador.core.services.Send_SyncNote_Complete"));
				break;
			case 1026:
				sendScanState(msg.arg1);
				break;
			case 1027:
				sendScanComplete(mBufferDevices);
				break;
			default:
				break;
		}
	}

	/**
	 * Close the bluetooth device connection and reset some configuration information
	 */
	private void closeBluetoothGatt() {
		LogUtil.show(TAG, "closeBluetoothGatt");
		// Resets pen data state so a new connection starts with empty buffers. Nulling
		// mBluetoothGatt makes checkDeviceConnect report NOTHING.
		mReadyNumber = INIT_READ_DATA_NUM;
		BlePenUtil.clearDataBuffer();
		isReadData = false;
		clearPenDataBuffer();
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		System.gc();
	}

	/**
	 * These callbacks run on the Bluetooth stack's thread, not mHandler's. Connection steps are
	 * passed on as messages, while notifications are parsed directly.
	 */
	private class DeviceGattCallback extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
											int newState) {
			Log.v(TAG, "onConnectionStateChange status:" + status);
			String address = gatt.getDevice().getAddress();
			Message msg = null;
			// Status 133 is treated as a failed connection whatever newState is: the GATT is
			// closed and CONNECT_FAIL is reported.
			if (status == 133) {
				closeBluetoothGatt();
				msg = Message.obtain(mHandler, 1009);
			} else if (newState == BluetoothProfile.STATE_CONNECTED) {
				msg = Message.obtain(mHandler, 1005);
				// Service discovery starts as soon as the link is up. If it cannot start, 1008
				// replaces the connected message.
				if (servicesDiscovered() != ConnectState.SERVICES_START) {
					msg = Message.obtain(mHandler, 1008);
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				closeBluetoothGatt();
				msg = Message.obtain(mHandler, 1006);
			}
			if (msg != null) {
				msg.obj = address;
				msg.sendToTarget();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			String address = gatt.getDevice().getAddress();
			Message msg = null;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				msg = Message.obtain(mHandler, 1007);
				// Cleared first, so a failed lookup cannot leave characteristics from an earlier
				// connection.
				mPenDataCharacteristic = null;
				mPenWriteCharacteristic = null;
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				for (BluetoothGattService service : mBluetoothGatt.getServices()) {
					if (service.getUuid().equals(SERVICE_UUID)) {
						mPenDataCharacteristic = service.getCharacteristic(PEN_DATA_UUID);
						mPenWriteCharacteristic = service.getCharacteristic(PEN_WRITE_UUID);
						break;
					}
				}
				// Both characteristics are required; if either is missing, services are reported
				// as failed instead of ready.
				if (mPenDataCharacteristic == null || mPenWriteCharacteristic == null) {
					msg = Message.obtain(mHandler, 1008);
				}
			} else {
				msg = Message.obtain(mHandler, 1008);
			}
			msg.obj = address;
			msg.sendToTarget();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
									  BluetoothGattDescriptor descriptor, int status) {
			String address = gatt.getDevice().getAddress();
			Log.v(TAG, "onDescriptorWrite status:" + status);
			Message msg;
			// Success means notifications are on, so 1010 starts the pen data buffer; a failure is
			// reported as CONNECT_FAIL.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				//init data
				msg = Message.obtain(mHandler, 1010);
				//跳转到收笔模式，需要延时
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				msg = Message.obtain(mHandler, 1009);
			}
			msg.obj = address;
			msg.sendToTarget();
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic characteristic, int status) {
			// Every read outcome except status 133 restarts pen initialisation through
			// startInitPenData.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.v(TAG, "onCharacteristicRead status:" + status + ",readyNumber:" + mReadyNumber);
				startInitPenData();
			} else if (status == 133) {
				Message msg = Message.obtain(mHandler, 1009);
				msg.obj = gatt.getDevice().getAddress();
				msg.sendToTarget();
			} else {
				startInitPenData();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
											BluetoothGattCharacteristic characteristic) {
			// Packet parsing, replies to the pen and note buffering all run here on the callback
			// thread, not on mHandler.
			checkReceiveData(characteristic.getValue());
		}

	}

	/**
	 * Accepts a device once per scan, but only when its scan record carries the pen signature, it
	 * passes the paired-only marker and it matches the name prefix. Accepted devices are buffered
	 * and announced through message 1002.
	 */
	private class ScanDeviceCallback implements BluetoothAdapter.LeScanCallback {

		/**
		 * device prefixName
		 */
		public String prefixName = null;

		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			boolean isDevice = false, isShow = true, isPair = false;
			String address = device.getAddress();
			// Addresses already buffered are skipped, so each device is reported once per scan.
			if (mBufferDevices.containsKey(address)) {
				return;
			}
			byte[] versionData = {110, 64, 0, 1};
			// Searches backwards for the four signature bytes, matched in reverse order ending at
			// index i. Stopping at 4 keeps i - 3 inside the record.
			for (int i = scanRecord.length - 1; i >= 4; i--) {
				if (scanRecord[i] == versionData[0] && scanRecord[i - 1] == versionData[1]
						&& scanRecord[i - 2] == versionData[2] && scanRecord[i - 3] == versionData[3]) {
					isDevice = true;
					break;
				}
			}
			//Not is device protocol
			if (!isDevice) {
				return;
			}
			// 带 0x61 ... 0x06 标记的设备只在是上次配对的设备时显示
			for (int i = 0; i < scanRecord.length - 3; i++) {
				// The loop stops at length - 3 so i + 2 stays in range, and only the first marker
				// found decides.
				if (scanRecord[i] == 0x61 && scanRecord[i + 2] == 0x06) {
					isShow = false;
					if (mLastDevice != null) {
						String pairAddress = mLastDevice.getAddress();
						if (!TextUtils.isEmpty(pairAddress) && pairAddress.equals(address)) {
							isPair = true;
						}
					}
					break;
				}
			}
			LogUtil.show(TAG, "onLeScan address:" + address + ",isShow:" + isShow);
			if (isShow || isPair) {
				// With a prefix set, unnamed devices are dropped as well as those whose name does
				// not start with it.
				if (!TextUtils.isEmpty(prefixName)) {
					String bleName = device.getName();
					if (TextUtils.isEmpty(bleName)) {
						return;
					}
					if (!bleName.startsWith(prefixName)) {
						return;
					}
				}
				DeviceEntity deviceEntity = new DeviceEntity(device);
				if (isPair) {
					// A paired device takes the type recorded for mLastDevice.
					deviceEntity.setDeviceType(mLastDevice.getDeviceType());
				}
				mBufferDevices.put(address, deviceEntity);
				Message msg = Message.obtain(mHandler, 1002);
				msg.obj = deviceEntity.getAddress();
				msg.sendToTarget();
			}
		}
	}

}
