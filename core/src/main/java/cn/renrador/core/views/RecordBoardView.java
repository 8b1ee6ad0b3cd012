/*
 * Adds screen recording to a whiteboard view: a RecordModule pulls frames through
 * getRecordViewBitmap, which returns a copy of the draw area's drawing cache scaled to the video
 * size. That copy is rebuilt on pen route reports and photo changes, but only while recording,
 * through a one-thread executor that posts the rebuild to the UI thread. RecordModule calls back
 * with elapsed time, encoding progress and warnings, and when encoding finishes a rename dialog
 * stores the video in VideoDB. On Android M and above, startRecord checks storage and audio
 * permissions first, and endRecord and dispose switch the drawing cache off again.
 */
package cn.renrador.core.views;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.renrador.core.R;
import cn.renrador.core.module.RecordModule;
import cn.renrador.db.VideoDB;
import cn.renrador.model.VideoObject;
import cn.renrador.model.symbol.RecordState;
import cn.renrador.utils.BitmapUtil;
import cn.renrador.utils.FileUtils;
import cn.renrador.utils.LogUtil;
import cn.renrador.utils.StringUtil;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordBoardView extends WhiteBoardView implements RecordModule.ImageRecordInterface {
    private RecordModule mRecordModule;
    private RecordManageListener mRecordManageListener;

    private boolean isShowConfirmExtBut;

    /**
     * One worker and a one-slot queue with DiscardPolicy: while one rebuild runs and another
     * waits, further requests are dropped silently.
     */
    private ThreadPoolExecutor mBuildViewCacheThread;
    /**
     * Written on the UI thread and handed out by getRecordViewBitmap; volatile makes each new
     * reference visible to any reading thread.
     */
    private volatile Bitmap mViewBitmapCache;

    public static final int REQUEST_PERMISSION_RECORD = 0x20;
    public static final int EVENT_CONFIRM_EXT_CLICK = 0x01;

    public RecordBoardView(Context context, CanvasManageInterface canvasManageInterface
            , RecordManageListener recordManageListener) {
        super(context, canvasManageInterface);

        mRecordManageListener = recordManageListener;
        mRecordModule = new RecordModule(this);
        // The level is read once here, so a later setRecordLevel affects only views built
        // afterwards.
        mRecordModule.setRecordLevel(getRecordLevel(context));

        mBuildViewCacheThread = new ThreadPoolExecutor(1, 1,
                0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(1),
                new ThreadPoolExecutor.DiscardPolicy());
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The video size follows the draw area, not the whole view, and is recomputed on each
        // resize.
        mRecordModule.initVideoSize(getDrawAreaWidth(), getDrawAreaHeight());
    }

    @Override
    protected void reportPenRouteStatus(boolean isRoute) {
        super.reportPenRouteStatus(isRoute);

        // Only route reports trigger a rebuild; a report with isRoute false does not.
        if (isRoute) {
            refreshViewBitmapCache();
        }
    }

    @Override
    protected void reportPhotoChange() {
        super.reportPhotoChange();

        refreshViewBitmapCache();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Only the parent state is filled in; the record fields stay at 0, null and 0 when
        // parceled.
        return new RecordSavedState(super.onSaveInstanceState());
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast needs a state produced by this class's onSaveInstanceState; any other
        // Parcelable throws ClassCastException.
        RecordSavedState ss = (RecordSavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
    }

    @Override
    public void dispose() {
        super.dispose();
        getDrawAreaView().setDrawingCacheEnabled(false);
        if (mRecordModule != null) {
            mRecordModule.release();
            mRecordModule = null;
        }
        // After shutdown the DiscardPolicy also silently drops any later execute call.
        mBuildViewCacheThread.shutdown();
    }

    /***************
     * interface
     *****************/

    @Override
    public Bitmap getRecordViewBitmap() {
        // Null until startRecord builds the first cache.
        return mViewBitmapCache;
    }

    @Override
    public void onRecordTimeChange(int second) {
        setTopRecordTime(second);
    }

    /**
     * Progress above 100 means encoding finished, 0 or below is an error code, 100 means saving
     * and 1 to 99 is the encoding percentage.
     */
    @Override
    public void onVideoCodeState(final int progress) {
        if (progress > 100) {
            setTopInfoVisibility(GONE);

            final String fileName = mRecordModule.getVideoName();
            final String suffix = mRecordModule.getVideoSuffix();

            View view = LayoutInflater.from(getContext()).inflate(R.layout.renrador_alert_rename, null);
            final EditText edit = view.findViewById(R.id.editText);
            final TextView msgText = view.findViewById(R.id.msgText);
            TextView suffixText = view.findViewById(R.id.suffixText);

            // replace removes every occurrence of the suffix, not only the trailing one, so the
            // edit box shows the name without it.
            edit.setText(fileName.replace(suffix, ""));
            suffixText.setText(suffix);

            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle(R.string.renrador_record_complete);
            alert.setView(view);
            alert.setPositiveButton(R.string.renrador_but_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    msgText.setText("");

                    String videoName = edit.getText().toString();
                    // An empty entry falls back to the generated file name. The entered name is
                    // stored only as the record's Name; the file on disk keeps fileName.
                    if (StringUtil.isEmpty(videoName))
                        videoName = fileName;
                    addLocalVideo(videoName, fileName);
                }
            });
            // The extra button saves the same way as confirm and then tells the listener
            // EVENT_CONFIRM_EXT_CLICK.
            if (isShowConfirmExtBut) {
                alert.setNegativeButton(R.string.renrador_but_confirm_ext, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        msgText.setText("");

                        String videoName = edit.getText().toString();
                        if (StringUtil.isEmpty(videoName))
                            videoName = fileName;
                        addLocalVideo(videoName, fileName);

                        dialog.dismiss();

                        if (mRecordManageListener != null) {
                            mRecordManageListener.onRecordButClick(EVENT_CONFIRM_EXT_CLICK);
                        }
                    }
                });
            }
            // Not cancelable, so back or an outside tap cannot close the dialog without choosing a
            // button.
            alert.setCancelable(false);
            alert.show();
            // Runs after show so the name is highlighted, ready to be typed over.
            edit.selectAll();
        } else if (progress <= 0) {
            setTopInfoVisibility(GONE);
            // endRecord reports END to the listener before the error code goes out.
            endRecord();
            if (mRecordManageListener != null) {
                mRecordManageListener.onRecordError(progress);
            }
        } else {
            // Progress reports that arrive while recording is still running are ignored.
            if (mRecordModule.getIsRecording()) {
                return;
            }

            RecordState state;
            String msg;
            if (progress == 100) {
                state = RecordState.SAVING;
                msg = getContext().getString(R.string.renrador_saving);
            } else {
                state = RecordState.CODING;
                // The percentage is formatted into the coding string, for example 42 for 42
                // percent.
                msg = String.format(getContext().getString(R.string.renrador_coding), progress);
            }
            setTopInfo(msg);
            if (mRecordManageListener != null) {
                mRecordManageListener.onRecordState(state, msg);
            }
        }
    }

    @Override
    public void onRecordWarning(RecordState state) {
        // Only RESISTANCE is handled: setIsPause reports PAUSE first, then RESISTANCE is reported
        // with its message.
        if (state == RecordState.RESISTANCE) {
            setIsPause(true);
            if (mRecordManageListener != null) {
                mRecordManageListener.onRecordState(state, getContext().getString(R.string.renrador_record_resistance));
            }
        }
    }

    /***************
     * setting
     *****************/

    public static int getRecordLevel(Context context) {
        // Same file and key as setRecordLevel; 12 is used when no level has been stored.
        SharedPreferences sp = context.getSharedPreferences("ROBOT_PEN_RECORD_SETTING_KEY", Context.MODE_PRIVATE);
        return sp.getInt("RECORD_LEVEL_KEY", 12);
    }

    public static boolean setRecordLevel(Context context, int value) {
        SharedPreferences sp = context.getSharedPreferences("ROBOT_PEN_RECORD_SETTING_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("RECORD_LEVEL_KEY", value);
        // commit writes synchronously and returns whether the write succeeded.
        return edit.commit();
    }

    public void setSaveVideoDir(String value) {
        mRecordModule.setSaveVideoDir(value);
    }

    public void setShowConfirmExtBut(boolean value) {
        isShowConfirmExtBut = value;
    }

    /***************
     * Method
     *****************/
    public RecordState startRecord() {
        // Below M no runtime permission check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // Both calls cast the context to Activity, so the view must be created with an
                // Activity context. The toast appears only when the system says a rationale should
                // be shown.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || ActivityCompat.shouldShowRequestPermissionRationale((Activity) getContext(), Manifest.permission.RECORD_AUDIO)) {
                    Toast.makeText(getContext(), R.string.renrador_permission_request, Toast.LENGTH_SHORT).show();
                }
                // The result goes to the Activity with code REQUEST_PERMISSION_RECORD; recording
                // does not start here, even if the user grants access.
                ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                        REQUEST_PERMISSION_RECORD);

                // Returned without notifying the listener.
                return RecordState.RESISTANCE;
            }
        }

        if (mRecordModule != null) {
            // The cache is enabled and built before recording starts, so the first frame request
            // already finds a bitmap.
            getDrawAreaView().setDrawingCacheEnabled(true);
            getDrawAreaView().buildDrawingCache();
            updateViewBitmapCache();

            RecordState state = mRecordModule.startRecord();
            // Any result other than START switches the cache off again, so it stays on only during
            // recording.
            if (state != RecordState.START) {
                getDrawAreaView().setDrawingCacheEnabled(false);
            }

            if (mRecordManageListener != null) {
                mRecordManageListener.onRecordState(state, null);
            }
            return state;
        }

        return RecordState.ERROR;
    }

    public boolean setIsPause(boolean value) {
        if (mRecordModule != null) {
            mRecordModule.setIsPause(value);
            if (mRecordManageListener != null) {
                // The listener hears PAUSE or CONTINUE whatever state RecordModule is actually in.
                mRecordManageListener.onRecordState((value ? RecordState.PAUSE : RecordState.CONTINUE), null);
            }
            return true;
        }
        return false;
    }

    public boolean endRecord() {
        if (mRecordModule != null) {
            mRecordModule.endRecord();
            // mViewBitmapCache is kept; only the drawing cache is switched off.
            getDrawAreaView().setDrawingCacheEnabled(false);

            if (mRecordManageListener != null) {
                mRecordManageListener.onRecordState(RecordState.END, null);
            }
            return true;
        }
        return false;
    }

    public boolean getIsRecording() {
        if (mRecordModule != null) {
            return mRecordModule.getIsRecording();
        }
        return false;
    }

    public boolean getIsStopped() {
        if (mRecordModule != null) {
            return mRecordModule.getIsStopped();
        }
        return false;
    }

    /***************
     * video DB
     *****************/
    private void addLocalVideo(String videoName, String fileName) {
        VideoObject object = new VideoObject();
        object.Name = videoName;
        // The directory and file name are joined directly, so the directory string must end with a
        // separator.
        object.Path = mRecordModule.getSaveVideoDir() + fileName;
        object.Size = FileUtils.getFileSize(object.Path);
        object.Width = mRecordModule.getVideoWidth();
        object.Height = mRecordModule.getVideoHeight();
        // Both Length and CreateTime are divided by 1000; CreateTime is in seconds since the
        // epoch.
        object.Length = getRecordTime() / 1000;
        object.CreateTime = System.currentTimeMillis() / 1000;

        VideoDB.addLocalVideo(getContext(), object);
    }

    /***************
     * view cache
     *****************/
    private void updateViewBitmapCache() {
        Bitmap bmp = getDrawAreaView().getDrawingCache();
        if (bmp != null) {
            mViewBitmapCache = BitmapUtil.zoomBitmap(bmp, mRecordModule.getVideoWidth(), mRecordModule.getVideoHeight());
            // Bitmap does not override equals, so this checks whether zoomBitmap returned the
            // drawing-cache bitmap itself. A copy is then made so the cache doesn't share a bitmap
            // with destroyDrawingCache.
            if (mViewBitmapCache.equals(bmp)) {
                mViewBitmapCache = Bitmap.createBitmap(bmp);
            }
        }
    }

    private void refreshViewBitmapCache() {
        // Pen and photo events outside recording cause no rebuild.
        if (mRecordModule.getIsRecording()) {
            mBuildViewCacheThread.execute(new BuildViewCacheRunnable());
        }
    }

    class BuildViewCacheRunnable implements Runnable {
        @Override
        public void run() {
            LogUtil.show(TAG, "BuildViewCache start");
            // The cache is rebuilt on the UI thread, which also draws the view.
            post(new Runnable() {
                @Override
                public void run() {
                    // Destroying first makes getDrawingCache rebuild from the view's current
                    // content instead of returning the old bitmap.
                    getDrawAreaView().destroyDrawingCache();
                    updateViewBitmapCache();
                }
            });
            // Logged once the rebuild is posted, before it has run on the UI thread.
            LogUtil.show(TAG, "BuildViewCache end");
        }
    }

    /**
     * SavedState
     */
    static class RecordSavedState extends BaseSavedState {
        /**
         * writeToParcel and the Parcel constructor handle these in the same order: byte, string,
         * int. Changing one order without the other corrupts restored state.
         */
        byte recordState;
        String videoName;
        int timerNum;

        RecordSavedState(Parcelable superState) {
            super(superState);
        }

        RecordSavedState(Parcel in) {
            super(in);
            this.recordState = in.readByte();
            this.videoName = in.readString();
            this.timerNum = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeByte(this.recordState);
            out.writeString(this.videoName);
            out.writeInt(this.timerNum);
        }

        /**
         * Android uses this creator to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<RecordSavedState> CREATOR
                = new Parcelable.Creator<RecordSavedState>() {
            public RecordSavedState createFromParcel(Parcel in) {
                return new RecordSavedState(in);
            }

            public RecordSavedState[] newArray(int size) {
                return new RecordSavedState[size];
            }
        };

        /***
         * Access Method
         */

        public byte getRecordState() {
            return recordState;
        }

        public String getVideoName() {
            return videoName;
        }

        public int getTimerNum() {
            return timerNum;
        }

        public void setRecordState(byte recordState) {
            this.recordState = recordState;
        }

        public void setVideoName(String videoName) {
            this.videoName = videoName;
        }

        public void setTimerNum(int timerNum) {
            this.timerNum = timerNum;
        }
    }

    /***************
     * listener
     *****************/

    public interface RecordManageListener {
        void changeRecordState(RecordState state);

        void onRecordState(RecordState state, String msg);

        void onRecordButClick(int eventCode);

        void onRecordError(int errorCode);
    }
}
