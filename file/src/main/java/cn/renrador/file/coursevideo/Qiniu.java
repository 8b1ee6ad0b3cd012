/*
 * Uploads course videos to Qiniu storage and builds viewing and share links for them. upload names
 * the object userKey/courseVideo/fileName and starts an asynchronous put backed by a resume record
 * file. It reports progress, completion, failure and cancellation only through local broadcasts
 * that carry the file's absolute path. getVideoUrl rebuilds that same object key to sign a share
 * link, and getVideoImageUrl appends an expiry time ten minutes ahead.
 */
package cn.renrador.file.coursevideo;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import cn.renrador.file.qiniu.QiniuConfig;
import cn.renrador.utils.MD5Util;
import cn.renrador.utils.StringUtil;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.KeyGenerator;
import com.qiniu.android.storage.Recorder;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.storage.persistent.FileRecorder;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Qiniu {
    private static final String TAG = Qiniu.class.getName();
    public static final String COURSE_VIDEO_DIR = "courseVideo";

    /**
     * Receivers filter on this action and read the TYPE extra to tell apart the four broadcast
     * kinds below.
     */
    public static final String BROADCAST_COURSE_VIDEO_UPLOAD_ACTION = "BROADCAST_COURSE_VIDEO_UPLOAD_ACTION";
    public static final String BROADCAST_COURSE_VIDEO_UPLOAD_TYPE = "BROADCAST_COURSE_VIDEO_UPLOAD_TYPE";
    /**
     * 上传中
     */
    public static final int BROADCAST_COURSE_VIDEO_UPLOADING = 0;
    /**
     * 上传完成
     */
    public static final int BROADCAST_COURSE_VIDEO_UPLOAD_COMPLETED = 1;
    /**
     * 上传失败
     */
    public static final int BROADCAST_COURSE_VIDEO_UPLOAD_FAILED = -1;
    /**
     * 取消上传
     */
    public static final int BROADCAST_COURSE_VIDEO_UPLOAD_CANCELLED = -2;
    public static final String BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_FILE = "BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_FILE";
    public static final String BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_PROGRESS = "BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_PROGRESS";

    public interface CancelUploadListener {
        boolean isCancelled();
    }
    public static void upload(final Context context, final File file, String bucket, final CancelUploadListener cancelUploadListener) throws Exception {
        // Upload records are kept in one file under the app's private files directory, which lets
        // the SDK resume an interrupted upload of the same file.
        Recorder recorder = new FileRecorder(context.getFilesDir() + "/qiniu.recorder");
        KeyGenerator keyGen = new KeyGenerator() {
            public String gen(String key, File file) {
                // The record key is the upload key, a fixed separator and the reversed absolute
                // path: key "k/courseVideo/a.mp4" and path "/v/a.mp4" give
                // "k/courseVideo/a.mp4_._4pm.a/v/".
                return key + "_._" + new StringBuffer(file.getAbsolutePath()).reverse();

            }
        };

        Configuration config = new Configuration.Builder()
                .recorder(recorder, keyGen)
                .build();
        UploadManager uploadManager = new UploadManager(config);
        String userKey = MockUser.getUserKey(context);
        // For user key "k" and file "a.mp4" the object key is "k/courseVideo/a.mp4"; getVideoUrl
        // must build the same string.
        String upKey = userKey + "/" + COURSE_VIDEO_DIR + "/" + file.getName();
        String uploadToken = QiniuConfig.uploadToken2(bucket, upKey);
        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        // put returns before the upload ends, so upload gives no result itself; callers learn the
        // outcome only from the broadcasts.
        uploadManager.put(file, upKey, uploadToken,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String s, ResponseInfo responseInfo, JSONObject jsonObject) {
                        // Any response that is not OK is reported as a failure with the file path,
                        // and no error detail is passed on.
                        if (responseInfo.isOK()) {
                            Log.d(TAG, file + "上传成功。");
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_COURSE_VIDEO_UPLOAD_ACTION);
                            intent.putExtra(BROADCAST_COURSE_VIDEO_UPLOAD_TYPE, BROADCAST_COURSE_VIDEO_UPLOAD_COMPLETED);
                            intent.putExtra(BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_FILE, file.getAbsolutePath());
                            lbm.sendBroadcast(intent);
                        } else {
                            Log.d(TAG, file + "上传失败。");
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_COURSE_VIDEO_UPLOAD_ACTION);
                            intent.putExtra(BROADCAST_COURSE_VIDEO_UPLOAD_TYPE, BROADCAST_COURSE_VIDEO_UPLOAD_FAILED);
                            intent.putExtra(BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_FILE, file.getAbsolutePath());
                            lbm.sendBroadcast(intent);
                        }
                    }
                }, new UploadOptions(null, null, false,
                new UpProgressHandler() {
                    // Every progress callback sends an UPLOADING broadcast with percent as a
                    // double extra, exactly as the SDK passes it.
                    public void progress(String key, double percent) {
                        Log.d(TAG, file + "正在上传：" + percent + "%");
                        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_COURSE_VIDEO_UPLOAD_ACTION);
                        intent.putExtra(BROADCAST_COURSE_VIDEO_UPLOAD_TYPE, BROADCAST_COURSE_VIDEO_UPLOADING);
                        intent.putExtra(BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_FILE, file.getAbsolutePath());
                        intent.putExtra(BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_PROGRESS, percent);
                        lbm.sendBroadcast(intent);
                    }
                }, new UpCancellationSignal() {
            // The SDK polls this; each poll that finds the listener cancelled sends another
            // CANCELLED broadcast, so a receiver may get more than one.
            public boolean isCancelled() {
                boolean isCancelled = cancelUploadListener.isCancelled();
                if (isCancelled) {
                    Log.d(TAG, "取消上传。。。");
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_COURSE_VIDEO_UPLOAD_ACTION);
                    intent.putExtra(BROADCAST_COURSE_VIDEO_UPLOAD_TYPE, BROADCAST_COURSE_VIDEO_UPLOAD_CANCELLED);
                    intent.putExtra(BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_FILE, file.getAbsolutePath());
                    lbm.sendBroadcast(intent);
                }
                return isCancelled;
            }
        }));
    }

    /**
     * 获取视频截图的 URI
     *
     * @param context
     * @param bucket
     * @param userKey
     * @param fileName
     * @return
     */
    public static String getVideoImageUrl(Context context, String bucket, String userKey, String fileName) {
        String qiniuHost = "http://video-cdn.example";
        // The path order here is userKey then bucket, unlike the upload key, which has no bucket
        // in it.
        String url = qiniuHost + "/" + userKey + "/" + bucket + "/" + fileName;
        // The expiry is now plus ten minutes in epoch milliseconds: at 1,000,000 ms the suffix is
        // ?e=1600000.
        url += "?e=" + (new Date().getTime() + 60 * 1000 * 10);
        return url;
    }

    /**
     * @param context
     * @param bucket        七牛云存储空间。
     * @param userKey       用户标识。
     * @param fileName      文件的名称。
     * @param createdTime   文件创建时间。
     * @return
     * @throws Exception
     */
    public static String getVideoUrl(Context context, String bucket, String userKey, String fileName, String createdTime) throws Exception {
        String url = "http://share.example/?t=video";
        // Same object key as in upload, then URL-safe Base64 so the slashes survive as one query
        // value.
        String key = userKey + "/" + COURSE_VIDEO_DIR + "/" + fileName;
        key = StringUtil.base64_urlsafe_encode(key.getBytes());

        // The pattern uses the device's default time zone, so the millisecond value in data
        // depends on it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date created = null;
        try {
            created = sdf.parse(createdTime);
        } catch (ParseException e) {
            e.printStackTrace();
            // A malformed createdTime surfaces as a plain Exception, and no link is built.
            throw new Exception("时间解析错误。");
        }
        // data is the encoded file name, a comma and the creation time in milliseconds, such as
        // "<encoded name>,1000".
        String data = StringUtil.base64_urlsafe_encode(fileName.getBytes()) + "," + created.getTime();
        String pwd = key + "_" + data + "_" + QiniuConfig.VIDEO_SHARE_KEY;
        // pwd is the MD5 of key, data and VIDEO_SHARE_KEY joined by underscores, so any change to
        // key or data changes pwd.
        pwd = MD5Util.getMD5String(pwd);

        url = url + "&key=" + key + "&data=" + data + "&pwd=" + pwd;
        return url;
    }
}
