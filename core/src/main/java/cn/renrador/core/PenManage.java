package cn.renrador.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;

import cn.renrador.core.services.PenService;
import cn.renrador.core.services.SmartPenService;
import cn.renrador.core.services.UsbPenService;
import cn.renrador.model.PointObject;
import cn.renrador.model.entity.DeviceEntity;
import cn.renrador.model.interfaces.Listeners;
import cn.renrador.model.symbol.ConnectState;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.model.symbol.SceneType;
import cn.renrador.utils.LogUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 画笔管理器
 *
 */
public class PenManage implements Listeners.OnReceiveDataListener {
    public static final String TAG = PenManage.class.getSimpleName();
    //方法标识
    private final int CMD_SET_LISTENER_SCAN_DEVICE = 1001;
    private final int CMD_SET_LISTENER_CONNECT_STATE = 1002;
    private final int CMD_SET_LISTENER_POINT_CHANGE = 1003;
    private final int CMD_SET_LISTENER_RECEIVE = 1004;
    private final int CMD_SET_LISTENER_UPLOAD = 1005;
    private final int CMD_SET_SCENE_OBJECT = 1010;
    private final int CMD_SCAN_DEVICE = 3001;
    private final int CMD_CONNECT_DEVICE_BLE = 3002;
    private final int CMD_CHECK_CONNECT_STATE = 3003;
    private final int CMD_SYNC_NOTE_START = 3004;

    private final String mSvrTag;
    private Context mContext;
    private volatile PenService mPenService;
    private ExecutorService mExecutorService;
    private int mScanTime = 2000;
    private boolean isBindService;

    private Listeners.OnReceiveDataListener onReceiveDataListener;

    /**
     * 多参数缓存类
     */
    private class ExecCommandRunnable implements Runnable {
        int cmd;
        Object[] params;

        ExecCommandRunnable(int cmd, Object... params) {
            this.cmd = cmd;
            // The varargs array is copied (shallowly), so a caller reusing its array cannot change
            // the parameters of a queued command.
            this.params = params.clone();
        }

        @Override
        public void run() {
            // Commands wait here, polling every 10 ms, until the service is bound. The executor
            // has one thread, so later commands queue behind this one and run in the order they
            // were submitted. shutdown() interrupts a waiting command, which then is dropped.
            while (!startService()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }

            execCommand(cmd, params);
            LogUtil.show(TAG, "exec cmd over");
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            LogUtil.show(TAG, "onServiceConnected");
            // The cast assumes a local binder, so the service must run in this process.
            mPenService = ((PenService.LocalBinder) rawBinder).getService();
            // The field is set before the saved state is restored, so a waiting command may run
            // before serviceConnected finishes.
            serviceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            LogUtil.show(TAG, "onServiceDisconnected");
            // isBindService stays true, so startService does not bind again. Queued commands poll
            // until the auto-created binding reconnects.
            mPenService = null;
        }
    };

    public PenManage(Context context) {
        mContext = context;
        mSvrTag = getServiceType(mContext);
        // A single worker keeps service commands strictly sequential.
        mExecutorService = Executors.newFixedThreadPool(1);
    }

    public PenManage(Context context, String svrTag) {
        mContext = context;
        mSvrTag = svrTag;
        mExecutorService = Executors.newFixedThreadPool(1);
    }

    /**
     * 获取保存记事点对象
     *
     * @param context 上下文
     */
    public static PointObject getSceneObject(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ROBOT_PEN_DEFAULT_SETTING_KEY", Context.MODE_PRIVATE);
        // A stored NOTHING, or no stored scene, yields null.
        SceneType sceneType = SceneType.toSceneType(sp.getInt("DEFAULT_SCENE_KEY", SceneType.NOTHING.getValue()));
        if (sceneType != SceneType.NOTHING) {
            PointObject sceneObject = new PointObject();
            sceneObject.setSceneType(sceneType);
            // Values are stored as int but narrowed to short. For example, 40000 becomes -25536.
            short offsetX = (short) sp.getInt("DEFAULT_SCENE_OFFSET_X_KEY", 0);
            short offsetY = (short) sp.getInt("DEFAULT_SCENE_OFFSET_Y_KEY", 0);
            // Width and height are only applied to CUSTOM scenes. Other types use only the offset.
            if (sceneType == SceneType.CUSTOM) {
                short width = (short) sp.getInt("DEFAULT_SCENE_WIDTH_KEY", 0);
                short height = (short) sp.getInt("DEFAULT_SCENE_HEIGHT_KEY", 0);
                sceneObject.setCustomScene(width, height, offsetX, offsetY);
            } else {
                sceneObject.setOffset(offsetX, offsetY);
            }
            return sceneObject;
        } else {
            return null;
        }
    }

    public static DeviceEntity getLastDevice(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ROBOT_PEN_DEFAULT_SETTING_KEY", Context.MODE_PRIVATE);
        String obj = sp.getString("DEFAULT_LAST_DEVICE_KEY", null);
        DeviceEntity device = null;
        // A missing, empty or unparseable entry yields null.
        if (!TextUtils.isEmpty(obj)) {
            Type type = new TypeToken<DeviceEntity>() {
            }.getType();
            Gson gson = new Gson();
            try {
                device = gson.fromJson(obj, type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return device;
    }

    public static void saveLastDevice(Context context, DeviceEntity device) {
        SharedPreferences sp = context.getSharedPreferences("ROBOT_PEN_DEFAULT_SETTING_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // A null device clears the saved entry instead of storing "null".
        if (device == null) {
            edit.remove("DEFAULT_LAST_DEVICE_KEY");
        } else {
            Gson gson = new Gson();
            edit.putString("DEFAULT_LAST_DEVICE_KEY", gson.toJson(device));
        }
        edit.commit();
    }

    public static boolean setServiceType(Context context, String tag) {
        LogUtil.show(TAG, "setServiceType:" + tag);
        SharedPreferences sp = context.getSharedPreferences("ROBOT_PEN_DEFAULT_SETTING_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("CONNECT_DEVICE_TYPE_KEY", tag);
        return edit.commit();
    }

    public static String getServiceType(Context context) {
        LogUtil.show(TAG, "getServiceType");
        SharedPreferences sp = context.getSharedPreferences("ROBOT_PEN_DEFAULT_SETTING_KEY", Context.MODE_PRIVATE);
        // Without a saved type, the USB service is used.
        return sp.getString("CONNECT_DEVICE_TYPE_KEY", UsbPenService.TAG);
    }

    @Override
    public void receive(String data) {
        if (onReceiveDataListener != null) {
            onReceiveDataListener.receive(data);
        }
    }

    @Override
    public void version(int hardwareVersion, int softwareVersion) {
        // The connected device is persisted only once the pen has reported its version, and only
        // when the service accepts it as the last device.
        if (mPenService != null) {
            DeviceEntity device = mPenService.getConnectDevice();
            if (mPenService.setLastDevice(device)) {
                saveLastDevice(mContext, device);
            }
        }
        if (onReceiveDataListener != null) {
            onReceiveDataListener.version(hardwareVersion, softwareVersion);
        }
    }

    /**
     * 关闭并销毁实例
     */
    public synchronized void shutdown() {
        // Queued commands are dropped first, so none of them binds the service again during
        // teardown.
        mExecutorService.shutdownNow();
        if (mPenService != null) {
            // Listeners are cleared before disconnecting, so disconnect events are not delivered
            // to callers.
            mPenService.clearAllListener();
            mPenService.disconnectDevice();
            // stopScanDevice needs mPenService, so it must run before the field is nulled.
            stopScanDevice();
            mPenService = null;
        }
        // A bind still waiting for its connection, or whose service disconnected, is released too.
        if (isBindService) {
            mContext.unbindService(mServiceConnection);
        }
        isBindService = false;
    }

    /**
     * 获取当前所使用的业务暗号
     */
    public String getSvrTag() {
        return mSvrTag;
    }

    /**
     * 设置保存记事点
     *
     * @param value 记事点类型
     */
    public boolean setSceneObject(SceneType value) {
        return setSceneObject(value, 0, 0);
    }

    /**
     * 设置保存记事点
     *
     * @param value 记事点类型
     */
    public boolean setSceneObject(SceneType value, int width, int height) {
        return setSceneObject(value, width, height, 0, 0);
    }

    /**
     * 设置保存记事点
     *
     * @param value   记事点类型
     * @param width   横向长度
     * @param height  纵向长度
     * @param offsetX 横向坐标偏移
     * @param offsetY 纵向坐标偏移
     */
    public boolean setSceneObject(SceneType value, int width, int height, int offsetX, int offsetY) {
        SharedPreferences sp = mContext.getSharedPreferences("ROBOT_PEN_DEFAULT_SETTING_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // All five values are stored even for non-CUSTOM types, so old width and height are
        // overwritten.
        edit.putInt("DEFAULT_SCENE_KEY", value.getValue());
        edit.putInt("DEFAULT_SCENE_WIDTH_KEY", width);
        edit.putInt("DEFAULT_SCENE_HEIGHT_KEY", height);
        edit.putInt("DEFAULT_SCENE_OFFSET_X_KEY", offsetX);
        edit.putInt("DEFAULT_SCENE_OFFSET_Y_KEY", offsetY);
        boolean isSuc = edit.commit();
        // The service is updated only if the preferences were written. The update itself is queued
        // and runs after binding.
        if (isSuc) {
            PointObject sceneObject = new PointObject();
            sceneObject.setSceneType(value);
            if (value == SceneType.CUSTOM) {
                sceneObject.setCustomScene((short) width, (short) height, (short) offsetX, (short) offsetY);
            } else {
                sceneObject.setOffset((short) offsetX, (short) offsetY);
            }
            setSceneObjectToService(sceneObject);
        }
        return isSuc;
    }

    /**
     * Set the listener that will receive notifications when the connection state changes.
     *
     * @param listener Listener that will receive connection state change notifications
     */
    public void setOnConnectStateListener(final PenService.OnConnectStateListener listener) {
        mExecutorService.execute(new ExecCommandRunnable(CMD_SET_LISTENER_CONNECT_STATE, listener));
    }

    /**
     * Set the listener that will receive notifications when the Point change state.
     *
     * @param listener Listener that will receive touchpoint notifications
     */
    public void setOnPointChangeListener(PenService.OnPointChangeListener listener) {
        mExecutorService.execute(new ExecCommandRunnable(CMD_SET_LISTENER_POINT_CHANGE, listener));
    }

    /**
     * Set the callback to receive the data of the returned pen
     *
     * @param listener The return data callback
     */
    public void setOnReceiveDataListener(Listeners.OnReceiveDataListener listener) {
        // The caller's listener is kept here. The service is given this manager instead, so
        // version() can save the last device before forwarding.
        onReceiveDataListener = listener;
        mExecutorService.execute(new ExecCommandRunnable(CMD_SET_LISTENER_RECEIVE));
    }

    /**
     * Set the callback to receive the firmware upload callback
     *
     * @param listener The upload progress callback
     */
    public void setOnUploadFirmwareCallback(Listeners.OnUploadCallback listener) {
        mExecutorService.execute(new ExecCommandRunnable(CMD_SET_LISTENER_UPLOAD, listener));
    }

    /**
     * Set the point scaling property
     *
     * @param value the scene object passed to the service
     */
    public void setSceneObjectToService(PointObject value) {
        mExecutorService.execute(new ExecCommandRunnable(CMD_SET_SCENE_OBJECT, value));
    }

    /**
     * Should be check device connect
     */
    public void checkDeviceConnect() {
        mExecutorService.execute(new ExecCommandRunnable(CMD_CHECK_CONNECT_STATE));
    }

    /**
     * Scan for devices
     *
     * @param listener Scan the data callback for the device
     */
    public void scanDevice(PenService.OnScanDeviceListener listener) {
        mExecutorService.execute(new ExecCommandRunnable(CMD_SCAN_DEVICE, listener));
    }

    /**
     * Connect BLE Device
     *
     * @param listener Connect the state callback to the device
     * @param address  The device address want to connect to
     */
    public void connectDevice(PenService.OnConnectStateListener listener, String address) {
        // For any other service tag this call is ignored and the listener is never called.
        if (SmartPenService.TAG.equals(mSvrTag))
            mExecutorService.execute(new ExecCommandRunnable(CMD_CONNECT_DEVICE_BLE, listener, address));
    }

    /**
     * Sync note
     */
    public void startSyncNote() {
        mExecutorService.execute(new ExecCommandRunnable(CMD_SYNC_NOTE_START));
    }

    /**
     * Returns the number of notes stored on the device
     */
    public int getStorageNoteNum() {
        // This returns 0 both when no notes are stored and when the service is not bound yet.
        if (mPenService != null) {
            return mPenService.getStorageNoteNum();
        }
        return 0;
    }

    /**
     * 设置搜索设备时长
     *
     * @param millisecond 毫秒
     */
    public void setScanTime(int millisecond) {
        // The value is read when the scan command runs, not when it is queued.
        mScanTime = millisecond;
    }

    /**
     * 停止扫描设备
     *
     * @return true：停止成功
     */
    public boolean stopScanDevice() {
        if (mPenService != null) {
            mPenService.stopScanDevice();
            return true;
        }
        return false;
    }

    /**
     * 获取是否已开始连接
     */
    public boolean getIsStartConnect() {
        if (mPenService != null) {
            return mPenService.getIsStartConnect();
        }
        return false;
    }

    /**
     * Returns the current connection device object
     */
    public DeviceEntity getConnectDevice() {
        if (mPenService != null) {
            return mPenService.getConnectDevice();
        }
        return null;
    }

    /**
     * Returns the current connection device type
     */
    public DeviceType getConnectDeviceType() {
        if (mPenService != null) {
            return mPenService.getConnectDeviceType();
        } else {
            // When the service is not bound, the type is inferred from the saved service tag, then
            // from the last saved device, and finally defaults to TOUCH.
            String tag = getServiceType(mContext);
            if (UsbPenService.TAG.equals(tag)) {
                return DeviceType.P1;
            } else if (SmartPenService.TAG.equals(tag)) {
                return DeviceType.P7;
            } else {
                DeviceEntity device = getLastDevice(mContext);
                if (device != null) {
                    return device.getDeviceType();
                } else {
                    return DeviceType.TOUCH;
                }
            }
        }
    }

    /**
     * Gets the scanned device entity object
     *
     * @param address The address of the device you want to get
     * @return null-no device information was matched
     */
    public DeviceEntity getBufferDevice(String address) {
        if (mPenService != null && mPenService instanceof SmartPenService) {
            return ((SmartPenService) mPenService).getBufferDevice(address);
        }
        return null;
    }

    //function -----------------------------------------------------------------------

    /**
     * Disconnect from the currently connected device
     */
    public ConnectState disconnectDevice() {
        // This returns NOTHING without calling the service when nothing is bound or connected.
        if (mPenService == null || mPenService.getConnectDevice() == null) {
            return ConnectState.NOTHING;
        }
        return mPenService.disconnectDevice();
    }

    public boolean getDeviceVersion() {
        if (mPenService != null) {
            return mPenService.getDeviceVersion();
        }
        return false;
    }

    //ota -----------------------------------------------------------------------

    /**
     * Gets the new firmware URL of the specified device model
     *
     * @param model Device model name
     * @return null-not available from the current service
     */
    public String getFirmwareUrl(String model) {
        if (mPenService != null && mPenService instanceof SmartPenService) {
            return ((SmartPenService) mPenService).getFirmwareUrl(model);
        }
        return null;
    }

    /**
     * Gets the URL firmware upgrade information
     */
    public String getFirmwareInfoUrl() {
        if (mPenService != null && mPenService instanceof SmartPenService) {
            return ((SmartPenService) mPenService).getFirmwareInfoUrl();
        }
        return null;
    }

    /**
     * 开始空中升级
     *
     * @param bytes   固件包
     * @param version 固件包版本
     * @return 无错误返回true
     */
    public boolean startOTA(byte[] bytes, int version) {
        if (mPenService != null && mPenService instanceof SmartPenService) {
            return ((SmartPenService) mPenService).startOTA(bytes, version);
        } else {
            return false;
        }
    }

    /**
     * 根据命令标识执行不同Service操作
     *
     * @param cmd    方法关联标识
     * @param params 参数数组组装
     */
    private void execCommand(int cmd, Object[] params) {
        LogUtil.show(TAG, "execCommand:" + cmd);
        // This only runs after startService has returned true, but the service may disconnect, or
        // shutdown() run, on the main thread meanwhile: the field is read once, and without a
        // service the command is dropped. Unknown command ids are ignored.
        PenService mPenService = this.mPenService;
        if (mPenService == null) {
            return;
        }
        switch (cmd) {
            case CMD_SET_LISTENER_SCAN_DEVICE:   //扫描设备回调
                mPenService.setOnScanDeviceListener((PenService.OnScanDeviceListener) params[0]);
                break;
            case CMD_SET_LISTENER_CONNECT_STATE:  //连接状态回调
                mPenService.setOnConnectStateListener((PenService.OnConnectStateListener) params[0]);
                break;
            case CMD_SET_LISTENER_POINT_CHANGE:   //触点物理状态回调
                mPenService.setOnPointChangeListener((PenService.OnPointChangeListener) params[0]);
                break;
            case CMD_SET_LISTENER_RECEIVE:   //设备接收数据返回
                mPenService.setOnReceiveDataListener(this);
                break;
            case CMD_SET_LISTENER_UPLOAD:   //固件升级进度返回
                mPenService.setOnUploadFirmwareCallback((Listeners.OnUploadCallback) params[0]);
                break;
            case CMD_SET_SCENE_OBJECT:      //记事面板自定义缩放
                mPenService.setSceneObject((PointObject) params[0]);
                break;
            case CMD_SCAN_DEVICE:    //扫描设备
                mPenService.scanDevice((PenService.OnScanDeviceListener) params[0], mScanTime);
                break;
            case CMD_CONNECT_DEVICE_BLE:   //连接设备
                // Connecting and note sync exist only on SmartPenService. On other services these
                // commands do nothing.
                if (mPenService instanceof SmartPenService) {
                    ((SmartPenService) mPenService).connectDevice((PenService.OnConnectStateListener) params[0], (String) params[1]);
                }
                break;
            case CMD_CHECK_CONNECT_STATE:   //检查连接状态
                mPenService.checkDeviceConnect();
                break;
            case CMD_SYNC_NOTE_START:   //同步离线笔记
                if (mPenService instanceof SmartPenService) {
                    ((SmartPenService) mPenService).startSyncNote();
                }
                break;
        }
    }

    /**
     * 绑定Service服务
     */
    private synchronized boolean startService() {
        // The method is synchronized, so concurrent callers bind at most once, and never after
        // shutdown(). It returns true only once onServiceConnected has set the service.
        if (mPenService == null) {
            if (!isBindService && !mExecutorService.isShutdown()) {
                // Only the SmartPenService tag selects that service. Every other tag binds
                // UsbPenService.
                Intent intent = new Intent(mContext, SmartPenService.TAG.equals(mSvrTag) ? SmartPenService.class : UsbPenService.class);
                // If bindService fails, isBindService stays false and the next poll tries again.
                isBindService = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Service绑定成功时的配置初始化
     */
    private void serviceConnected() {
        // Saved settings are pushed on every connection. The scene may be null when NOTHING is
        // stored; the service then applies none.
        mPenService.setLastDevice(PenManage.getLastDevice(mContext));
        mPenService.setSceneObject(PenManage.getSceneObject(mContext));
    }
}
