/*
 * Keeps a scaled bitmap of the whiteboard's drawing area up to date while a recording runs, so
 * that the record module can read frames from it, and passes the module's callbacks on to a host
 * listener, which must be the view's Context. Redraw triggers such as pen routing and photo
 * changes queue a rebuild on a single worker thread. That thread posts the real rebuild to the UI
 * thread and then sleeps for the rest of the module's refresh interval, which limits how often
 * rebuilds happen. initViews must run first, because it creates the module and the worker, and
 * dispose releases them. When encoding finishes, a dialog asks the user for a name, and the video
 * is stored as a row in a local database.
 */
package cn.renrador.core.widget;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.renrador.core.R;
import cn.renrador.core.module.RecordModule;
import cn.renrador.model.db.DaoMaster;
import cn.renrador.model.entity.VideoEntity;
import cn.renrador.model.symbol.RecordState;
import cn.renrador.utils.BitmapUtil;
import cn.renrador.utils.FileUtils;
import cn.renrador.utils.LogUtil;
import cn.renrador.utils.StringUtil;

import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 同步录制视频的白板View
 */

public class RecordBoardView extends WhiteBoardView implements RecordModule.ImageRecordInterface {
    /**
     * Passed to onRecordButClick when the extra confirm button in the completion dialog is
     * pressed.
     */
    public static final int EVENT_CONFIRM_EXT_CLICK = 1;
    /**
     * Request code used by startRecord when it asks for storage and audio permission; the host
     * Activity gets it back in its permission result.
     */
    public static final int REQUEST_PERMISSION_RECORD = 32;
    /**
     * Created in initViews, then released and set to null in dispose; after that, the public
     * record methods return their failure value.
     */
    private RecordModule mRecordModule;
    /**
     * Written on the UI thread by updateViewBitmapCache and handed out through
     * getRecordViewBitmap; volatile so that a reader on another thread sees the latest reference.
     */
    private volatile Bitmap mViewBitmapCache;
    private RecordManageListener mRecordManageListener;
    /**
     * One thread with a queue of one and a discard policy: at most one rebuild runs and one waits,
     * and any further execute call is dropped silently.
     */
    private ThreadPoolExecutor mBuildViewCacheThread;
    /**
     * When true, the completion dialog gets a second button, which also notifies the listener with
     * EVENT_CONFIRM_EXT_CLICK.
     */
    private boolean isShowConfirmExtBut;

    public RecordBoardView(Context context) {
        super(context);
    }

    public RecordBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordBoardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The host must implement RecordManageListener or construction fails. The record level is
        // read from preferences once here, so later calls to setRecordLevel only affect views
        // initialized after them.
        if (getContext() instanceof RecordManageListener) {
            mRecordManageListener = (RecordManageListener) getContext();
            mRecordModule = new RecordModule(this);
            mRecordModule.setRecordLevel(RecordBoardView.getRecordLevel(getContext()));
            // Core and maximum pool size are both 1 and keep-alive is 0 ms, so the same worker
            // thread serves every rebuild until shutdown.
            mBuildViewCacheThread = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1), new ThreadPoolExecutor.DiscardPolicy());
        } else {
            throw new RuntimeException(getContext().toString() + " must implement RecordManageListener");
        }
    }

    static {
        // Native libraries are loaded in this order once, when the class is initialized; if one is
        // missing, System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("avutil-55");
        System.loadLibrary("postproc-54");
        System.loadLibrary("swscale-4");
        System.loadLibrary("swresample-2");
        System.loadLibrary("avresample-3");
        System.loadLibrary("avfilter-6");
        System.loadLibrary("avformat-57");
        System.loadLibrary("avcodec-57");
        System.loadLibrary("RecordImageUtil");
    }

    /**
     * 告知画板View大小改变
     *
     * @param w
     * @param h
     * @param oldw
     * @param oldh
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The video size follows the drawing area, not the w and h of the whole view.
        mRecordModule.initVideoSize(getDrawAreaWidth(), getDrawAreaHeight());
    }

    /**
     * 报告画笔路由状态
     *
     * @param isRoute 是否路由
     */
    @Override
    protected void reportPenRouteStatus(boolean isRoute) {
        super.reportPenRouteStatus(isRoute);
        // Only a transition to routing asks for a new frame; a report of false changes nothing
        // here.
        if (isRoute) {
            refreshViewBitmapCache();
        }
    }

    /**
     * 报告照片集发生了变化
     */
    @Override
    protected void reportPhotoChange() {
        super.reportPhotoChange();
        refreshViewBitmapCache();
    }

    //==================== View 生命周期回调 =============================
    @Override
    public Parcelable onSaveInstanceState() {
        // Only the parent state is wrapped; the extra fields of RecordSavedState keep their
        // defaults (0, null, 0) and are still written to the parcel.
        return new RecordSavedState(super.onSaveInstanceState());
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast expects the object created by onSaveInstanceState above; its extra fields are
        // not read back.
        RecordSavedState restoredState = (RecordSavedState) state;
        super.onRestoreInstanceState(restoredState.getSuperState());
    }

    /**
     * 释放资源
     */
    @Override
    public void dispose() {
        super.dispose();
        if (getDrawAreaView() != null) {
            getDrawAreaView().setDrawingCacheEnabled(false);
        }
        if (mRecordModule != null) {
            mRecordModule.release();
            mRecordModule = null;
        }
        // shutdown lets a running or queued rebuild finish but refuses new ones; later execute
        // calls are discarded by the policy.
        mBuildViewCacheThread.shutdown();
    }

    /**
     * 保存截图
     *
     * @return 返回文件保存路径
     */
    @Override
    public String saveSnapshot() {
        // During a recording that has a cached frame, the snapshot is taken from the scaled frame
        // at video size; in every other case the parent's snapshot is used.
        if (getIsRecording() && mViewBitmapCache != null) {
            String snapshotFilePath = null;
            // Without storage permission the request is started and null is returned, so the
            // caller must call again once permission is granted; the cast needs the Context to be
            // an Activity.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //没有保存权限
                if(ActivityCompat.shouldShowRequestPermissionRationale((Activity)getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(getContext(),R.string.renrador_permission_request,Toast.LENGTH_SHORT).show();
                }
                //申请授权
                ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_SNAPSHOT);
                return snapshotFilePath;
            }
            // mSaveSnapshotDir is joined to the file name as it is, so it must end with a path
            // separator; the default external path gets one added here.
            String savePath = null == mSaveSnapshotDir ? FileUtils.getExternalSdCardPath() + "/" : mSaveSnapshotDir;
            snapshotFilePath = savePath + FileUtils.getDateFormatName() + ".jpg";
            if (FileUtils.saveBitmap(mViewBitmapCache, snapshotFilePath)) {
                return snapshotFilePath;
            } else {
                return null;
            }
        } else {
            return super.saveSnapshot();
        }
    }

    /**
     * 获取录制中的画板缓存图片
     *
     * @return Bitmap
     */
    @Override
    public Bitmap getRecordViewBitmap() {
        // Null until the first successful rebuild after startRecord.
        return mViewBitmapCache;
    }

    /**
     * 录制时间改变回调
     */
    @Override
    public void onRecordTimeChange(int second) {
        if(mTimeShowDate != null) {
            // Seconds become milliseconds on the Date, which then holds a duration, not a calendar
            // time; 75 seconds gives 75000.
            mTimeShowDate.setTime(second * 1000);
        }
        // If the listener returns true it has shown the time itself; if it returns false or is
        // absent, the view's own top label is updated.
        if (!(null != mRecordManageListener && mRecordManageListener.onRecordTimeChange(mTimeShowDate))) {
            setTopRecordTime();
        }
    }

    /**
     * 录制视频编码状态回调
     */
    @Override
    public void onVideoCodeState(final int progress) {
        // Progress codes: above 100 means done, below 0 is an error code, exactly 100 means
        // saving, and 0 to 99 is the coding percentage.
        if (progress > 100) {
            // Encoding has finished: hide the progress label and ask for a display name for the
            // file.
            setTopInfoVisibility(GONE);
            final String fileName = mRecordModule.getVideoName();
            final String suffix = mRecordModule.getVideoSuffix();
            //LayoutInflater是用来找res/layout/下的xml布局文件，并且实例化
            final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View view = layoutInflater.inflate(R.layout.renrador_alert_rename, null);
            final EditText edit = view.findViewById(R.id.editText);
            final TextView msgText = view.findViewById(R.id.msgText);
            final TextView suffixText = view.findViewById(R.id.suffixText);
            // Every occurrence of the suffix is removed for editing: for a name such as abc.mp4
            // with suffix .mp4, the field shows abc and the suffix label shows .mp4.
            edit.setText(fileName.replace(suffix, ""));
            suffixText.setText(suffix);
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle(R.string.renrador_record_complete);
            alert.setView(view);
            // The standard positive button closes the dialog itself after this handler runs; an
            // empty entry falls back to the full file name, including its suffix.
            alert.setPositiveButton(R.string.renrador_but_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    msgText.setText("");
                    String videoName = edit.getText().toString();
                    if (StringUtil.isEmpty(videoName)) {
                        videoName = fileName;
                    }
                    // The entered name is only the stored display name; the file on disk keeps
                    // fileName.
                    addLocalVideo(videoName, fileName);
                }
            });
            if(isShowConfirmExtBut) {
                // Stores the video like the positive button, closes the dialog, sets the module's
                // video name to fileName, then tells the listener the extra button was pressed.
                alert.setNegativeButton(R.string.renrador_but_confirm_ext, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        msgText.setText("");
                        String videoName = edit.getText().toString();
                        if (StringUtil.isEmpty(videoName)) {
                            videoName = fileName;
                        }
                        addLocalVideo(videoName, fileName);
                        dialog.dismiss();
                        mRecordModule.setVideoName(fileName);
                        if (null != mRecordManageListener) {
                            mRecordManageListener.onRecordButClick(EVENT_CONFIRM_EXT_CLICK);
                        }
                    }
                });
            }
            // Not cancelable, so the dialog only closes through its buttons and each close stores
            // a database row.
            alert.setCancelable(false);
            alert.show();
            // The text is selected after show, so the first key typed replaces the suggested name.
            edit.selectAll();
            if (null != mRecordManageListener) {
                // COMPLETE is reported as soon as the dialog appears, before the user picks a
                // name.
                mRecordManageListener.onRecordState(RecordState.COMPLETE,null);
            }
        } else if (progress < 0) {
            setTopInfoVisibility(GONE);
            // endRecord itself reports END to the listener, so the listener sees END first and
            // then the error code.
            this.endRecord();
            if (null != mRecordManageListener) {
                mRecordManageListener.onRecordError(progress);
            }
        } else {
            // Progress values from 0 to 100 are ignored while the module still reports that it is
            // recording.
            if (mRecordModule.getIsRecording()) {
                return;
            } else {
                RecordState state;
                String msg;
                if (progress == 100) {
                    state = RecordState.SAVING;
                    msg = getContext().getString(R.string.renrador_saving);
                } else {
                    state = RecordState.CODING;
                    msg = String.format(getContext().getString(R.string.renrador_coding), progress);
                }
                // As with the time, a listener that returns true replaces the default top label
                // text.
                if(!(null != mRecordManageListener && mRecordManageListener.onRecordState(state,msg))) {
                    setTopInfo(msg);
                }
            }
        }
    }

    /**
     * 录制警告回调
     *
     * @param state 警告的类型
     */
    @Override
    public void onRecordWarning(RecordState state) {
        // Only RESISTANCE is acted on: the recording is paused, which reports PAUSE, and then
        // RESISTANCE is reported with its message; other states are ignored.
        if(state == RecordState.RESISTANCE) {
            this.setIsPause(true);
            if(null != mRecordManageListener) {
                mRecordManageListener.onRecordState(state, getContext().getString(R.string.renrador_record_resistance));
            }
        }
    }

    /**
     * 获取录制等级
     * @param context Context
     * @return 返回录制等级
     */
    public static int getRecordLevel(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "ROBOT_PEN_RECORD_SETTING_KEY", Context.MODE_PRIVATE);
        // Reads the same file and key that setRecordLevel writes, with 12 as the level when
        // nothing is stored.
        return sharedPref.getInt("RECORD_LEVEL_KEY", 12);//默认录制等级
    }

    /**
     * 设置录制等级
     * @param context Context
     * @param value 录制等级
     */
    public static boolean setRecordLevel(Context context, int value) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "ROBOT_PEN_RECORD_SETTING_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("RECORD_LEVEL_KEY", value);
        // commit writes synchronously and returns whether the value was saved.
        return editor.commit();
    }

    /**
     * 设置保存视频的路径
     * @param path 保存路径
     */
    public void setSaveVideoDir(String path) {
        // Forwards to the module, which must still exist, so this must be called between initViews
        // and dispose.
        mRecordModule.setSaveVideoDir(path);
    }

    /**
     * 设置是否显示 继续录课按钮
     * @param value
     */
    public void setShowConfirmExtBut(boolean value) {
        // Read when the completion dialog is built, so a change applies to the next dialog that
        // opens.
        isShowConfirmExtBut = value;
    }

    /**
     * 开始录制
     */
    public RecordState startRecord() {
        // Runtime permission checks only run on API 23 and above; on older versions the
        // permissions are granted at install time.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                //没有保存权限
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale((Activity) getContext(), Manifest.permission.RECORD_AUDIO)) {
                    Toast.makeText(getContext(), R.string.renrador_permission_request, Toast.LENGTH_SHORT).show();
                }
                //申请授权
                ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_RECORD);
                // No recording is started here: RESISTANCE is reported and returned, and the
                // caller has to call startRecord again after the REQUEST_PERMISSION_RECORD result.
                mRecordManageListener.onRecordState(RecordState.RESISTANCE,null);
                //没有保存权限
                return RecordState.RESISTANCE;
            }
        }
        if (null != mRecordModule) {
            // The drawing cache must be on for getDrawingCache to return a bitmap, and the first
            // frame is built before the module starts its record thread, so a frame exists from
            // the start.
            this.getDrawAreaView().setDrawingCacheEnabled(true);
            updateViewBitmapCache();
            int flag = mRecordModule.startRecord();//录制开始,创建录制线程
            RecordState state = RecordState.START;
            String msg = null;
            // Only a flag of 1 means the module started. On any other value the drawing cache is
            // turned off again, unless a recording that is already running still reads it.
            if(flag != 1) {
                this.getDrawAreaView().setDrawingCacheEnabled(mRecordModule.getIsRecording());
                state = RecordState.ERROR;
                msg = getContext().getString(R.string.renrador_record_start_error);
            }
            // The listener gets START or ERROR here, matching the returned value.
            mRecordManageListener.onRecordState(state,msg);
            return state;
        } else {
            // With no module nothing is reported to the listener; only ERROR is returned.
            return RecordState.ERROR;
        }
    }

    /**
     * 设置录制暂停和恢复
     * @param value
     */
    public boolean setIsPause(boolean value) {
        if (null != mRecordModule) {
            mRecordModule.setIsPause(value);
            // true pauses and reports PAUSE, false resumes and reports CONTINUE.
            mRecordManageListener.onRecordState(value?RecordState.PAUSE:RecordState.CONTINUE,null);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 结束录制
     */
    public boolean endRecord() {
        if (null != mRecordModule) {
            mRecordModule.endRecord();
            // The drawing cache is turned off after the module stops, so the view no longer keeps
            // a cache bitmap for recording.
            this.getDrawAreaView().setDrawingCacheEnabled(false);
            mRecordManageListener.onRecordState(RecordState.END,null);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取是否正在录制视频
     */
    public boolean getIsRecording() {
        if (null != mRecordModule) {
            // false when the module has been disposed or was never created.
            return mRecordModule.getIsRecording();
        } else {
            return false;
        }
    }

    /**
     * 获取是否停止录制
     */
    public boolean getIsStopped() {
        if (null != mRecordModule) {
            // false when no module exists, the same as a stopped state being unknown.
            return mRecordModule.getIsStopped();
        } else {
            return false;
        }
    }

    /**
     * The path is the module's save directory joined to fileName, so that directory must end with
     * a separator. The length comes from getRecordTime in milliseconds divided by 1000 (75500
     * gives 75), and the creation time is stored in epoch seconds. The database helper is opened
     * and closed on every call, on the thread that handles the dialog click.
     */
    private void addLocalVideo(String videoName, String fileName) {
        VideoEntity videoEntity = new VideoEntity();
        videoEntity.setName(videoName);
        videoEntity.setPath(mRecordModule.getSaveVideoDir() + fileName);
        videoEntity.setSize(FileUtils.getFileSize(videoEntity.getPath()));
        videoEntity.setWidth(mRecordModule.getVideoWidth());
        videoEntity.setHeight(mRecordModule.getVideoHeight());
        videoEntity.setLength(getRecordTime() / 1000);
        videoEntity.setCreatedTime(System.currentTimeMillis() / 1000);
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(getContext(), "defaut.db");
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        daoMaster.newSession().getVideoEntityDao().insert(videoEntity);
        helper.close();
    }

    private void refreshViewBitmapCache() {
        // A rebuild is only requested during a recording, and only when the module asks for
        // refreshed images.
        if(mRecordModule.getIsRecording() && mRecordModule.isRefreshImage()) {
            // This may be dropped if one rebuild is already running and another is queued.
            mBuildViewCacheThread.execute(new BuildViewCacheRunnable());
        }
    }

    /**
     * Runs on the single worker. It does not draw: it posts the rebuild to the UI thread and then
     * waits for the rest of the refresh interval before the next queued rebuild can start.
     */
    class BuildViewCacheRunnable implements Runnable {
        @Override
        public void run() {
            LogUtil.show(TAG,"BuildViewCache start");
            long startTime = System.currentTimeMillis();
            // Drop the old drawing cache so the next getDrawingCache call builds it from the
            // current content. Both run on the UI thread, which also draws the view.
            post(new Runnable() {
                @Override
                public void run() {
                    RecordBoardView.this.getDrawAreaView().destroyDrawingCache();
                    updateViewBitmapCache();
                }
            });
            LogUtil.show(TAG,"BuildViewCache end");
            long time = System.currentTimeMillis() - startTime;
            // Time left in the refresh interval after posting this rebuild. For example, an
            // interval of 100 ms and 1 ms spent here gives a gap of 99 ms. Sleeping holds the only
            // worker, so a queued rebuild waits and extra requests are discarded.
            // dispose sets the module to null; a rebuild running after it then skips the sleep.
            RecordModule module = mRecordModule;
            long gap = (null != module ? module.getRecordRefIntervals() : 0) - time;
            // Gaps of 10 ms or less, including negative ones, skip the sleep.
            if(gap > 10) {
                try {
                    Thread.sleep(gap);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            LogUtil.show(TAG,"BuildViewCache exit gap:" + gap);
        }
    }

    private void updateViewBitmapCache() {
        // getDrawingCache returns null when the cache is disabled or cannot be built; then the
        // previous frame stays in place.
        Bitmap bmp = getDrawAreaView().getDrawingCache();
        if (bmp != null) {
            // The frame is scaled to the module's video size so every frame matches the encoder
            // dimensions.
            mViewBitmapCache = BitmapUtil.zoomBitmap(bmp, mRecordModule.getVideoWidth(), mRecordModule.getVideoHeight());
            // 缩放未生成新图时复制一份，避免直接引用绘图缓存
            if(mViewBitmapCache.equals(bmp)){
                mViewBitmapCache =  Bitmap.createBitmap(bmp);
            }
        }
    }

    /**
     * The order read in the Parcel constructor must match the order in writeToParcel: byte, then
     * String, then int.
     */
    static class RecordSavedState extends BaseSavedState {
        // 我所添加所需要的数据
        byte recordState;
        String videoName;
        int timerNum;

        RecordSavedState(Parcelable superState) {
            super(superState);
        }

        RecordSavedState(Parcel in) {
            super(in);
            recordState = in.readByte();
            videoName = in.readString();
            timerNum = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeByte(recordState);
            out.writeString(videoName);
            out.writeInt(timerNum);
        }

        // Getter
        public byte getRecordState() {
            return recordState;
        }

        public String getVideoName() {
            return videoName;
        }

        public int getTimerNum() {
            return timerNum;
        }

        // Setter
        public void setRecordState(byte value) {
            recordState = value;
        }

        public void setVideoName(String value) {
            videoName = value;
        }

        public void setTimerNum(int value) {
            timerNum = value;
        }

        /**
         * Parcelable requires this static CREATOR so the framework can rebuild the state object
         * from a parcel.
         */
        public static final Creator<RecordSavedState> CREATOR = new Creator<RecordSavedState>() {
            @Override
            public RecordSavedState createFromParcel(Parcel in) {
                return new RecordSavedState(in);
            }

            @Override
            public RecordSavedState[] newArray(int size) {
                return new RecordSavedState[size];
            }
        };
    }


    /**
     * The view's Context must implement this. Methods that return boolean return true when the
     * host has handled the display itself, and false to let the view show its default text.
     */
    public interface RecordManageListener {
        /**
         * 按钮点击事件回调
         */
        void onRecordButClick(int button);

        /**
         * 录制状态改变
         * @param state 录制状态
         * @return true 使用回调内处理 false 使用默认处理
         */
        boolean onRecordState(RecordState state, String msg);

        /**
         * 计数时间改变
         * @param date
         * @return true 使用回调内处理 false 使用默认处理
         */
        boolean onRecordTimeChange(Date date);

        /**
         * 录制出错回调
         * @param errorNo 错误码
         */
        void onRecordError(int errorNo);
    }
}
