/*
 * Uploads local files to Qiniu storage one at a time on a background AsyncTask and reports each
 * result through UploadStatusCallback. For each queued path, the task keeps only extensions
 * allowed for the bucket, builds a key, gets a token from QiniuConfig and starts the upload. It
 * then polls until complete() clears isWait. complete() and the task loop share mTaskPath,
 * mCurrPath and isWait. On status 614 the local file is renamed and put back at the head of the
 * queue, so it is uploaded next under a new key.
 */
package cn.renrador.file.qiniu;

import android.os.AsyncTask;
import android.util.Log;

import cn.renrador.file.model.FileInfo;
import cn.renrador.file.symbol.FileType;
import cn.renrador.utils.FileUtils;
import cn.renrador.utils.MD5Util;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpResourcesPort {
    public static final String TAG = UpResourcesPort.class.getSimpleName();

    /**
     * Status values passed to UploadStatusCallback.complete.
     */
    public static final int UPLOAD_SUCCESS = 3;
    public static final int UPLOAD_ERROR = 4;

    /**
     * isUploadMimeType reads only column 0, the extension, of each row.
     */
    private String [][] MIME_FILE_MapTable={
            {"doc", "application/msword"},
            {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {"ppt", "application/vnd.ms-powerpoint"},
            {"pdf", "application/pdf"},
            {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"}};
    private String [][] MIME_PHOTO_MapTable={
            {"jpg", "image/jpeg"},
            {"png", "image/png"}};

    //注册监听回调
    private UploadStatusCallback mUploadCallBackResult;

    /**
     * 上传回调
     * */
    public interface UploadStatusCallback{
        /**
         * 提交上传结果
         *
         * @param key 句柄
         * @param status 结果
         * */
        void complete(String key, int status);

        /**
         * 进度回调
         *
         * @param path 当前进行路径（或名称）
         * @param currentProgress 当前文件进度
         * @param remain 剩余文件
         * */
        void progress(String path, int currentProgress, int remain);

        /**
         * 任务结束
         * */
        void taskEnd();
    }

    /**
     * One UploadManager is shared by every task this instance starts.
     */
    private UploadManager mUploadManager;

    /**
     * First segment of every upload key.
     */
    private String  mUserFolderKey;

    private volatile boolean isCancelled = false;

    /**
     * @param userFolderKey 字符串，用户路径，用于识别个人网盘
     * @param callback 注册上传回调
     * */
    public UpResourcesPort(String userFolderKey, UploadStatusCallback callback){
        mUserFolderKey = userFolderKey;
        mUploadCallBackResult = callback;

        mUploadManager = new UploadManager();
    }

    /**
     * fileType is an extension without its dot, as FileInfo.getType returns it. For example,
     * "a.jpg" gives "jpg", which passes for "renrador-photo". A null or empty type returns false
     * before bucket is read.
     */
    public boolean isUploadMimeType(String fileType, String bucket){
        if(fileType==null || fileType.isEmpty())
            return false;

        // bucket must not be null. An unknown bucket or an extension that differs in case never
        // matches.
        if(bucket.equals("renrador-file")){
            for (int i = 0; i <MIME_FILE_MapTable.length; i++) {
                if(fileType.equals(MIME_FILE_MapTable[i][0]))
                    return true;
            }
        }else if(bucket.equals("renrador-photo")){
            for (int i = 0; i <MIME_PHOTO_MapTable.length; i++) {
                if(fileType.equals(MIME_PHOTO_MapTable[i][0]))
                    return true;
            }
        }
        return false;
    }
    /**
     * Each call starts its own task on the shared thread pool, so two calls can upload at the same
     * time through the same manager and callback.
     */
    public void  uploadFile(String bucket, List<String> taskPath) {
        UploadFilesTask task = new UploadFilesTask(bucket, taskPath);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 上传任务，依次上传list中储存的文件路径(或名称)
     * */
    private class UploadFilesTask extends AsyncTask<Void, Integer, Void> implements UpCompletionHandler{
        /**
         * This is the caller's own list, emptied from the front; complete() may insert a renamed
         * path at index 0.
         */
        private List<String> mTaskPath;
        private String mCurrPath;       //当前路径
        private String mBucket;

        /**
         * Volatile because complete() clears it from outside the background loop that polls it.
         */
        private volatile boolean isWait;

        public UploadFilesTask(String bucket, List<String> taskPath) {
            mBucket=bucket;
            mTaskPath = taskPath;
        }

        @Override
        protected Void doInBackground(Void... arg) {
            if(mTaskPath != null){
                while (mTaskPath.size()>0){
                    // A skipped path gets no progress or complete callback.
                    mCurrPath = mTaskPath.remove(0);

                    //判断是否为合法文件名称，是否可上传
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setPath(mCurrPath);
                    if(!isUploadMimeType(fileInfo.getType(), mBucket))
                        continue;

                    // Set before put so that a completion arriving quickly is not overwritten,
                    // which would leave the loop waiting forever.
                    isWait = true;
                    //生成key
                    String key = mUserFolderKey +"/"+FileType.getType(fileInfo.getType()).toString()+"/"+fileInfo.getName();

                    String uploadToken = QiniuConfig.uploadToken(mBucket, key);

                    mUploadManager.put(mCurrPath, key, uploadToken, this,
                            new UploadOptions(null, null, false, new UpProgressHandler() {
                                @Override
                                public void progress(String key, double percent) {
                                    // Converts the fraction to a whole percent; 0.425 becomes 42
                                    // because the cast truncates.
                                    publishProgress((int) (100*percent));
                                }
                            }, null));
                    //等待当前文件上传完成
                    while (isWait) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progresses) {
            Log.v(TAG, "onProgressUpdate path:" + mCurrPath + ",progresses:" + progresses[0]);
            if (mUploadCallBackResult != null) {
                // remain counts the current file plus those still queued; with three paths, the
                // first upload reports 3.
                mUploadCallBackResult.progress(mCurrPath, progresses[0], mTaskPath.size()+1);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mUploadCallBackResult != null) {
                // Runs after the loop ends, that is, after the last file's complete() has cleared
                // isWait.
                mUploadCallBackResult.taskEnd();
            }
        }

        @Override
        public void complete(String resultKey, ResponseInfo responseInfo, JSONObject jsonObject) {
            if (mUploadCallBackResult != null) {
                if (responseInfo.isOK()) {
                    String key=null;
                    try {
                        // If the body has no "key", success is still reported, with a null key.
                        key = jsonObject.getString("key");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mUploadCallBackResult.complete(key, UPLOAD_SUCCESS);
                }else if(responseInfo.statusCode==614){
                    //-------已存在file------------
                    //1、生成合法路径：文件名-时间戳MD5后5位.后缀,重命名file
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setPath(mCurrPath);
                    // substring(27) keeps the characters from index 27 on, which is five for a
                    // 32-character string.
                    String hashSuffix = MD5Util.getMD5String(String.valueOf(System.currentTimeMillis())).substring(27);
                    String extension = fileInfo.getType();
                    String newName = fileInfo.getName();
                    // For example, "a.pdf" becomes "a-" plus the five characters plus ".pdf".
                    newName = newName.replace("."+extension, "-"+hashSuffix+"."+extension);
                    // The new path is built by replacing the old name with the new one inside the
                    // full local path.
                    String newPath = mCurrPath.replace(fileInfo.getName(), newName);
                    //2、重命名为正确路径
                    if(FileUtils.fileRename(mCurrPath, newPath)){
                        //3、将正确路径插入mTaskPath第一个
                        mTaskPath.add(0, newPath);
                    } else {
                        // A file that cannot be renamed is reported as failed, with its local path.
                        mUploadCallBackResult.complete(mCurrPath, UPLOAD_ERROR);
                    }
                } else {
                    mUploadCallBackResult.complete(mCurrPath, UPLOAD_ERROR);
                }
            }
            // Cleared last, after any re-insert, so the loop finds the renamed path at the head.
            // It is also cleared when no callback is registered.
            isWait = false;
        }


    }
}
