/*
 * Abstract bound service base that collects raw pen bytes, turns them into points, scales them for
 * the current scene and hands them to listeners. Subclasses feed packets through putPenDataBuffer.
 * A SendPenDataRunnable loop, running while isReadData is true, drains the buffer about every 5 ms
 * through getPenDataBuffer. It parses the bytes with PenDataUtil.getPointList, and
 * handlerPointList stamps each point with the device type and scene before sendPointInfo passes it
 * on. The buffer methods are synchronized on the service, so the feeding thread and the drain
 * thread share mPenBuffer under one lock. mHandler routes scan, version, upload and button
 * messages to listeners and passes every other code to the subclass's handleMessage.
 */
package cn.renrador.core.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import cn.renrador.core.module.PenDataUtil;
import cn.renrador.model.PointObject;
import cn.renrador.model.entity.DeviceEntity;
import cn.renrador.model.interfaces.Listeners;
import cn.renrador.model.symbol.ConnectState;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.model.symbol.ResultState;
import cn.renrador.model.symbol.SceneType;
import cn.renrador.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * Subclasses supply the transport: connecting, scanning, version queries and any message codes the
 * shared handler does not route itself.
 */
public abstract class PenService extends Service {

    public static final String TAG = PenService.class.getSimpleName();

    /**
     * Capacity of the pen data buffer. putPenDataBuffer stops accepting packets once the next
     * packet would not fit.
     */
    private final int DATA_BUFFER_LEN = 0x800;//2048

    /**
     * Returned by every onBind call, so all bound clients reach this same service instance through
     * LocalBinder.getService.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * 扫描笔回调
     */
    protected OnScanDeviceListener onScanDeviceListener = null;
    /**
     * 笔连接监听
     */
    protected OnConnectStateListener onConnectStateListener = null;
    /**
     * 点座标变换监听
     */
    protected OnPointChangeListener onPointChangeListener = null;
    /**
     * 接收数据回调
     */
    protected Listeners.OnReceiveDataListener onReceiveDataListener = null;
    /**
     * 上传固件回调
     */
    protected Listeners.OnUploadCallback onUploadFirmwareCallback = null;

    /**
     * Tracks only the latest onBind or onUnbind call, not how many clients are bound.
     */
    private boolean isBind = false;
    /**
     * 上次设置的设备
     */
    protected DeviceEntity mLastDevice;
    /**
     * 是否已经开启扫描笔
     */
    protected boolean isScanning;
    /**
     * 是否开启连接笔
     */
    protected boolean isStartConnect;

    /**
     * Read by getStorageNoteNum only when the connected type is ELITE or ELITE_PLUS; for any other
     * type 0 is reported, whatever this holds.
     */
    protected int mStorageNoteNum = 0;
    /**
     * 座标转换对象
     */
    protected PointObject mScenePointObject = new PointObject();
    /**
     * Created lazily by initPenDataBuffer and set to null by clearPenDataBuffer; its position is
     * the count of bytes waiting to be drained.
     */
    private ByteBuffer mPenBuffer;
    /**
     * Minimum number of waiting bytes before getPenDataBuffer returns anything. Subclasses may
     * change it.
     */
    protected int DATA_IN_LEN = 8;

    /**
     * 是否读取数据
     */
    protected volatile boolean isReadData;

    /**
     * 处理返回消息
     */
    @SuppressLint("HandlerLeak")
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Created with no looper argument, so messages run on the thread that constructed the
            // service. 1013 is consumed with no action, and codes not listed go to the subclass.
            switch (msg.what) {
                case 1001://自动扫描
                    // Asks the subclass to scan with a 5000 timeout, passing null as the listener
                    // argument.
                    scanDevice(null, 5000);
                    break;
                case 1022://设备版本
                    // arg1 carries the hardware version and arg2 the software version, matching
                    // sendDeviceVersion's parameters.
                    sendDeviceVersion(msg.arg1, msg.arg2);
                    break;
                case 1013:
                    break;
                case 1023://上传进度
                    if (onUploadFirmwareCallback != null) {
                        onUploadFirmwareCallback.progress(msg.arg1);
                    }
                    break;
                case 1024://上传完成
                    if (onUploadFirmwareCallback != null) {
                        // obj must be a ResultState, or the cast throws ClassCastException on the
                        // handler thread.
                        onUploadFirmwareCallback.complete((ResultState) msg.obj);
                    }
                    break;
                case 1025:{//设备按键点击
                    // Button codes posted by receiveButClickListener arrive here, so onButClick
                    // runs on the handler thread rather than the reading thread.
                    sendDeviceButClick(msg.arg1);
                    break;
                }
                default:
                    PenService.this.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     *  断开设备
     * @return
     */
    public abstract ConnectState disconnectDevice();

    /**
     * 检查当前蓝牙是否已经连接
     *
     * @return ConnectState 连接状态
     */
    public abstract ConnectState checkDeviceConnect();

    /**
     * 获取当前服务的Tag
     *
     * @return 服务Tag
     */
    public abstract String getSvrTag();

    /**
     * 得到已连接的设备
     *
     * @return
     */
    public abstract DeviceEntity getConnectDevice();

    /**
     * 扫描笔
     *
     * @param onScanDeviceListener 扫描监听
     * @param time                 扫描超时
     */
    public abstract void scanDevice(OnScanDeviceListener onScanDeviceListener, int time);

    /**
     * 停止扫描笔
     */
    public abstract void stopScanDevice();
    /**
     * 设备版本
     * @return
     */
    public abstract boolean getDeviceVersion();
    /**
     * 处理消息
     * @param msg
     */
    public abstract void handleMessage(Message msg);
    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(PenService.TAG, "onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(PenService.TAG, "onBind");
        isBind = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(PenService.TAG, "onUnbind");
        isBind = false;
        return super.onUnbind(intent);
    }

    /**
     * @return 返回当前服务是否已经绑定
     */
    public boolean getIsBind() {
        return isBind;
    }

    public void setSceneObject(PointObject obj) {
        // Null falls back to a fresh default PointObject, so handlerPointList can always read the
        // scene settings.
        this.mScenePointObject = obj != null ? obj : new PointObject();
    }

    /**
     * Returns true when the stored device changed. That is the first call with any value, null
     * included, or a device that DeviceEntity.equals reports as different. Passing an equal device
     * leaves the field as it is and returns false.
     */
    public boolean setLastDevice(DeviceEntity lastDevice) {
        if (this.mLastDevice == null) {
            this.mLastDevice = lastDevice;
            return true;
        } else if (!this.mLastDevice.equals(lastDevice)) {
            this.mLastDevice = lastDevice;
            return true;
        }
        return false;
    }

    /**
     * 是否已经开启扫描笔
     *
     * @return
     */
    public boolean getIsScanning() {
        return isScanning;
    }

    /**
     * 是否开始连接
     *
     * @return
     */
    public boolean getIsStartConnect() {
        return isStartConnect;
    }

    /**
     * 得到当前连接设备类型
     *
     * @return
     */
    public DeviceType getConnectDeviceType() {
        // A connected device's own type wins. With none connected, the type falls back on the
        // concrete service class: P7 for SmartPenService, P1 for UsbPenService, and TOUCH for any
        // other subclass.
        DeviceEntity obj = getConnectDevice();
        if (obj != null) {
            return obj.getDeviceType();
        } else if (this instanceof SmartPenService) {
            return DeviceType.P7;
        } else if (this instanceof UsbPenService) {
            return DeviceType.P1;
        }
        return DeviceType.TOUCH;
    }

    /**
     * 设备离线存储数量
     * @return
     */
    public int getStorageNoteNum() {
        DeviceType type = getConnectDeviceType();
        if (type == DeviceType.ELITE || type == DeviceType.ELITE_PLUS) {
            return mStorageNoteNum;
        }
        return 0;
    }

    /**
     * 扫描监听
     */
    public interface OnScanDeviceListener {
        /**
         * 扫描状态
         *
         * @param state 状态
         */
        void status(int state);

        /**
         * 扫描到一个设备
         *
         * @param device
         */
        void find(DeviceEntity device);

        /**
         * 扫描完成
         * @param devices
         */
        void complete(HashMap<String, DeviceEntity> devices);
    }

    /**
     * 连接状态监听
     */
    public interface OnConnectStateListener {
        /**
         * @param address
         * @param state
         */
        void stateChange(String address, ConnectState state);
    }

    /**
     * 点座标变换
     */
    public interface OnPointChangeListener {
        /**
         * 座标变换
         *
         * @param point
         */
        void change(PointObject point);

        /**
         * 按钮点击
         * @param tag
         */
        void onButClick(int tag);
    }

    /**
     * 设置扫描监听
     *
     * @param listener
     */
    public void setOnScanDeviceListener(OnScanDeviceListener listener) {
        this.onScanDeviceListener = listener;
    }

    /**
     * 设置连接监听
     *
     * @param listener
     */
    public void setOnConnectStateListener(OnConnectStateListener listener) {
        this.onConnectStateListener = listener;
    }

    /**
     * 座标改变监听
     *
     * @param listener
     */
    public void setOnPointChangeListener(OnPointChangeListener listener) {
        this.onPointChangeListener = listener;
    }

    /**
     * 设置接收数据回调
     *
     * @param listener
     */
    public void setOnReceiveDataListener(Listeners.OnReceiveDataListener listener) {
        this.onReceiveDataListener = listener;
    }

    /**
     * 设置上传固件回调
     *
     * @param callback
     */
    public void setOnUploadFirmwareCallback(Listeners.OnUploadCallback callback) {
        this.onUploadFirmwareCallback = callback;
    }

    /**
     * 发送连接信息
     *
     * @param address 设备地址
     * @param result  连接状态
     */
    public void sendConnectState(String address, ConnectState result) {
        if (onConnectStateListener != null) {
            onConnectStateListener.stateChange(address, result);
        }
    }

    /**
     * 清除所以监听
     */
    public void clearAllListener() {
        // The scan listener is not cleared here; it stays until setOnScanDeviceListener replaces
        // it.
        setOnConnectStateListener(null);
        setOnUploadFirmwareCallback(null);
        setOnReceiveDataListener(null);
        setOnPointChangeListener(null);
    }

    /**
     * 初始化设备数据缓存
     * @return
     */
    protected synchronized boolean initPenDataBuffer() {
        // Returns true whenever a buffer exists after the call, whether it was just created or
        // already there. Native byte order affects only multi-byte reads and writes, and this
        // class moves single bytes only.
        boolean result = false;
        if (mPenBuffer == null) {
            try {
                mPenBuffer = ByteBuffer.allocate(DATA_BUFFER_LEN);
                mPenBuffer.order(ByteOrder.nativeOrder());
                result = true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * 清除笔数据
     */
    protected synchronized void clearPenDataBuffer() {
        if (mPenBuffer != null) {
            mPenBuffer.clear();
            // Nulling the buffer, not just clearing it, makes the next put or get allocate a new
            // empty buffer through initPenDataBuffer.
            mPenBuffer = null;
        }
    }

    /**
     * 取得有效数据
     *
     * @return
     */
    protected synchronized byte[] getPenDataBuffer() {
        // Returns every waiting byte once at least DATA_IN_LEN are buffered, and null otherwise.
        // Example with DATA_IN_LEN 8: one 6-byte packet gives null; after a second one the
        // position is 12, so 12 bytes come back and the position resets to 0.
        if (initPenDataBuffer() && mPenBuffer.position() >= DATA_IN_LEN) {
            byte[] buf = new byte[mPenBuffer.position()];
            // clear() sets the position back to 0 and returns the same buffer, so array() exposes
            // the heap backing array. The copied range is exactly the bytes written since the last
            // drain, and later puts overwrite them.
            System.arraycopy(mPenBuffer.clear().array(), 0, buf, 0, buf.length);
            return buf;
        }
        return null;
    }

    /**
     * 接收笔数据
     *
     * @param buffer
     */
    protected synchronized void putPenDataBuffer(byte[] buffer) {
        // The caller must pass at least two bytes, and six when they start 0x02 0x00, or the
        // indexing throws. One exact six-byte prefix is dropped; any other packet with that start
        // is logged and still buffered below.
        if (buffer[0] == (byte) 0x02 && buffer[1] == (byte) 0x00) {
            if (buffer[2] == (byte) 0xFF && buffer[3] == (byte) 0x21 && buffer[4] == (byte) 0xFF && buffer[5] == 0x14) {
                //忽略该数据包
                return;
            } else {
                LogUtil.show(TAG, "笔离开板子");
            }
        }
        // Room is checked for the whole packet, buffer.length bytes. A packet arriving without
        // that room is dropped without notice. Example: at 8 bytes per packet, 256 packets fit
        // before drops begin until the buffer is drained.
        if (initPenDataBuffer() && mPenBuffer.position() + buffer.length <= DATA_BUFFER_LEN) {
            mPenBuffer.put(buffer);
        }
    }

    /**
     * 发送扫描状态
     *
     * @param state
     */
    protected void sendScanState(int state) {
        if (onScanDeviceListener != null) {
            onScanDeviceListener.status(state);
        }
    }

    /**
     * 发送扫描完成设备信息
     */
    protected void sendScanComplete(HashMap<String, DeviceEntity> devices) {
        if (onScanDeviceListener != null) {
            onScanDeviceListener.complete(devices);
        }
    }

    /**
     * 发送设备版本
     *
     * @param hw 硬件版本
     * @param sw 软件版本
     */
    protected void sendDeviceVersion(int hw, int sw) {
        // The entity is updated before the listener runs, so a listener that calls
        // getConnectDevice already sees the new versions.
        DeviceEntity entity = getConnectDevice();
        if (entity != null) {
            entity.setHardwareVer(hw);
            entity.setFirmwareVer(sw);
            // Only the low 8 bits of hw select the type; for example hw 0x0103 is looked up as
            // 0x03.
            entity.setDeviceType(DeviceType.getBleType((byte) (0xff & hw)));
        }
        if (onReceiveDataListener != null) {
            onReceiveDataListener.version(hw, sw);
        }
    }

    /**
     * 发送转换后点座标
     * @param point
     */
    protected void sendPointInfo(PointObject point){
        // The key is overwritten on every point with the current device type's ident, whatever the
        // parser put there.
        point.key = getConnectDeviceType().getDeviceIdent();
        if (onPointChangeListener != null) {
            onPointChangeListener.change(point);
        }
    }
    /**
     * 发送设备按键点击
     * @param buttonType
     */
    public void sendDeviceButClick(int buttonType){
        if (onPointChangeListener!=null){
            onPointChangeListener.onButClick(buttonType);
        }
    }
    /**
     * 设备按键点击
     * @param type
     */
    protected void receiveButClickListener(int type){
        // Posting through mHandler lets the reading thread report a button press; case 1025 then
        // calls sendDeviceButClick on the handler thread.
        Message msg = Message.obtain(mHandler, 1025);
        msg.arg1 = type;
        msg.sendToTarget();
    }
    /**
     * 点座标处理（转换，发送）
     *
     * @param pointList       点座标集合
     */
    protected void handlerPointList( PointObject[] pointList) {
        // A null or empty array is ignored and null entries are skipped; every other point is
        // stamped and forwarded in array order.
        if (pointList != null && pointList.length > 0) {
            for (PointObject point : pointList) {
                if (point != null) {
                    point.setDeviceType(getConnectDeviceType());//回写设备类型
                    // A CUSTOM scene copies width, height and offsets from mScenePointObject. Any
                    // other scene passes only its type and offsets, leaving the sizing to
                    // PointObject.
                    if (mScenePointObject.getSceneType() == SceneType.CUSTOM) {
                        //自定义比例
                        point.setCustomScene(mScenePointObject.getWidth(), mScenePointObject.getHeight(), mScenePointObject.getOffsetX(), mScenePointObject.getOffsetY());
                    } else {
                        //场景比例
                        point.setSceneType(mScenePointObject.getSceneType());
                        point.setOffset(mScenePointObject.getOffsetX(), mScenePointObject.getOffsetY());
                    }
                    sendPointInfo(point);
                }
            }
        }
    }


    /**
     * Drain loop for a worker thread. Because isReadData is volatile, a false written from another
     * thread ends the loop after the current pass. An interrupt during the sleep is only logged
     * and does not stop the loop.
     */
    protected class SendPenDataRunnable implements Runnable {
        @Override
        public void run() {
            LogUtil.show(PenService.TAG, "SendData start isReadData:" + isReadData);
            while (isReadData) {
                byte[] bufferData = getPenDataBuffer();
                if (bufferData != null) {
                    // getPenDataBuffer returns a copy, so parsing and listener calls run outside
                    // the buffer lock while new packets keep arriving.
                    handlerPointList(PenDataUtil.getPointList(bufferData));
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            LogUtil.show(PenService.TAG, "SendData end");
        }
    }

    /**
     * In-process binder: clients cast the IBinder from onBind and call getService to reach the
     * service directly.
     */
    public class LocalBinder extends Binder {
        public PenService getService() {
            return PenService.this;
        }
    }
}
