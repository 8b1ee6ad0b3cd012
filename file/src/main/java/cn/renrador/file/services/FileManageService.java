/*
 * Holds one Qiniu UploadManager, created in onCreate, and serves two paths. In the batch path,
 * each start command with auto sync on reads the selected paths and splits them by file type into
 * photos and other files. It then runs one UpResourcesPort task per bucket, and that task's
 * UploadBroadcaster turns completions, progress and the task end into local broadcasts tagged with
 * the bucket. At task end, every path not reported as failed leaves the stored selection. The
 * direct path is the IFileManager methods, which sign upload tokens and access URLs through
 * QiniuConfig.
 */
package cn.renrador.file.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import cn.renrador.file.coursevideo.MockUser;
import cn.renrador.file.model.FileInfo;
import cn.renrador.file.qiniu.QiniuConfig;
import cn.renrador.file.qiniu.UpResourcesPort;
import cn.renrador.file.symbol.FileType;
import cn.renrador.file.symbol.Keys;
import cn.renrador.filepersistent.IFileManager;
import cn.renrador.filepersistent.UpLoadCallback;

import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * File service of FileApplication, started and bound in the same process. Its settings live in
 * the Keys.KEY_DEFAULT_SETTING preferences. It uploads the files selected for upload through
 * UpResourcesPort and re-sends each callback as a local broadcast (LocalBroadcastManager) with
 * the Keys actions and extras; KEY_IDENT carries the bucket of the task.
 */
public class FileManageService extends Service implements IFileManager {
    public static final String TAG = FileManageService.class.getSimpleName();

    public static final String BUCKET_FILE = "renrador-file";
    public static final String BUCKET_PHOTO = "renrador-photo";

    /**
     * For clients in the same process: getService hands back this service object itself.
     */
    public class LocalBinder extends Binder {
        public FileManageService getService() {
            return FileManageService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * Created in onCreate; uploadPhoto uses it, so uploads need the service to have been created
     * first.
     */
    private UploadManager mUploadManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mUploadManager = new UploadManager();
    }

    /**
     * Sticky: a restarted service uploads the pending selection when auto sync is on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, including a sticky restart that passes a null intent; the
        // intent is never read, so a null intent does no harm.
        if (isAutoSync()) {
            uploadSelectFiles();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private SharedPreferences getSetting() {
        return getSharedPreferences(Keys.KEY_DEFAULT_SETTING, MODE_PRIVATE);
    }

    /**
     * The user's folder, the first part of every uploaded key (kept under Keys.KEY_USER_FOLDER).
     */
    private String getUserFolderKey() {
        return MockUser.getUserKey(this);
    }

    private boolean isAutoSync() {
        return getSetting().getBoolean(Keys.KEY_SETTING_FILE_AUTO_SYNC, false);
    }

    /**
     * Local paths waiting for upload; an upload task removes the paths it has not failed.
     */
    private Set<String> getSelectUpFiles() {
        // Copied because the set getStringSet returns must not be modified; callers change the
        // copy and write it back.
        return new HashSet<>(getSetting().getStringSet(Keys.KEY_SELECT_UP_FILE, new HashSet<String>()));
    }

    /**
     * Uploads the selected photos to BUCKET_PHOTO and the other files to BUCKET_FILE, one task
     * per bucket.
     */
    private void uploadSelectFiles() {
        List<String> files = new ArrayList<>();
        List<String> photos = new ArrayList<>();
        for (String path : getSelectUpFiles()) {
            // Sorted by the FileType of what getInfoFromFilepath takes from the path at '.'; every
            // type other than PHOTO, unknown ones included, goes to the file bucket.
            if (FileType.getType(FileInfo.getInfoFromFilepath(path, '.')) == FileType.PHOTO) {
                photos.add(path);
            } else {
                files.add(path);
            }
        }
        // Each non-empty list starts its own task, so up to two TASK_END broadcasts follow, told
        // apart by KEY_IDENT.
        upload(BUCKET_FILE, files);
        upload(BUCKET_PHOTO, photos);
    }

    private void upload(String bucket, List<String> paths) {
        // An empty list starts no task, so that bucket sends no broadcasts at all.
        if (!paths.isEmpty()) {
            // uploadFile drains the list it gets, so it gets a copy.
            new UpResourcesPort(getUserFolderKey(), new UploadBroadcaster(bucket, paths))
                    .uploadFile(bucket, new ArrayList<>(paths));
        }
    }

    private class UploadBroadcaster implements UpResourcesPort.UploadStatusCallback {
        private final String mBucket;
        private final List<String> mPaths;
        /**
         * Keys reported with a non-success status; taskEnd keeps a path in the selection only when
         * it equals a key recorded here.
         */
        private final Set<String> mFailed = new HashSet<>();

        UploadBroadcaster(String bucket, List<String> paths) {
            mBucket = bucket;
            mPaths = paths;
        }

        /**
         * Success sends UPLOAD_COMPLETE with the key as KEY_VALUE. Any other status records the
         * key as failed and sends UPLOAD_ERROR with it as KEY_PATH. Both carry the status as
         * KEY_STATE.
         */
        @Override
        public void complete(String key, int status) {
            Intent intent;
            if (status == UpResourcesPort.UPLOAD_SUCCESS) {
                intent = new Intent(Keys.ACTION_SERVICE_SEND_UPLOAD_COMPLETE);
                intent.putExtra(Keys.KEY_VALUE, key);
            } else {
                mFailed.add(key);
                intent = new Intent(Keys.ACTION_SERVICE_SEND_UPLOAD_ERROR);
                intent.putExtra(Keys.KEY_PATH, key);
            }
            intent.putExtra(Keys.KEY_STATE, status);
            send(intent);
        }

        @Override
        public void progress(String path, int currentProgress, int remain) {
            Intent intent = new Intent(Keys.ACTION_SERVICE_SEND_UPLOAD_PROGRESS);
            intent.putExtra(Keys.KEY_PATH, path);
            intent.putExtra(Keys.KEY_PROGRESS, currentProgress);
            intent.putExtra(Keys.KEY_COUNT, remain);
            send(intent);
        }

        @Override
        public void taskEnd() {
            // The selection is read afresh rather than taken from when the task started, so paths
            // selected during the upload stay selected.
            Set<String> selected = getSelectUpFiles();
            for (String path : mPaths) {
                if (!mFailed.contains(path)) {
                    selected.remove(path);
                }
            }
            // commit writes synchronously before TASK_END goes out, so a receiver that reads the
            // preferences sees the updated selection.
            getSetting().edit().putStringSet(Keys.KEY_SELECT_UP_FILE, selected).commit();
            send(new Intent(Keys.ACTION_SERVICE_SEND_TASK_END));
        }

        private void send(Intent intent) {
            // Every broadcast of this task carries its bucket, so receivers can tell the photo
            // task from the file task.
            intent.putExtra(Keys.KEY_IDENT, mBucket);
            LocalBroadcastManager.getInstance(FileManageService.this).sendBroadcast(intent);
        }
    }

    /**
     * Uploads to BUCKET_PHOTO under userFolder/PHOTO/name.
     */
    @Override
    public void uploadPhoto(File file, boolean overwrite, UpLoadCallback callback) {
        // The key joins the user folder, the string form of FileType.PHOTO and the file name with
        // slashes; the bucket is not part of the key.
        String key = getUserFolderKey() + "/" + FileType.PHOTO + "/" + file.getName();
        // overwrite picks uploadToken2, whose policy lacks insertOnly; without it, an already
        // stored key makes the upload fail.
        String token = overwrite ? QiniuConfig.uploadToken2(BUCKET_PHOTO, key) : QiniuConfig.uploadToken(BUCKET_PHOTO, key);
        // callback is passed both as the completion handler and, inside UploadOptions, as the
        // progress handler and cancellation signal, since UpLoadCallback is all three.
        mUploadManager.put(file, key, token, callback, new UploadOptions(null, null, false, callback, callback));
    }

    @Override
    public String getAccessUrl(String bucket, String key) {
        // The arguments are swapped to match getTokenUrl's key-then-bucket order.
        return QiniuConfig.getTokenUrl(key, bucket);
    }

    @Override
    public String accessUrl2FileKey(String url) {
        return QiniuConfig.tokenUrl2FileKey(url);
    }
}
