/*
 * Keeps a whiteboard in step with other users through a RemoteAdapter. Local edits run the
 * WhiteBoardView version first, then send the TrailsEntity it returns. Pictures are first uploaded
 * through the IFileManager, and only their storage key is sent once the upload succeeds. Incoming
 * data arrives through onTrailsChangeListener and is applied with the methods ending in Self or
 * with the base-class methods, so nothing received is sent out again. Numeric trail types also act
 * as commands: page changes, clears, control requests and grants, and a room refresh. Grants
 * update the local admin flags. Call setFileManager and setRemoteManageListener before inserting
 * photos or starting live, since both are used without null checks.
 */
package cn.renrador.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import cn.renrador.core.R;
import cn.renrador.core.module.TrailsManageModule;
import cn.renrador.filepersistent.IFileManager;
import cn.renrador.filepersistent.UpLoadCallback;
import cn.renrador.model.entity.TrailEntity;
import cn.renrador.model.entity.TrailPhotoEntity;
import cn.renrador.model.entity.TrailsEntity;
import cn.renrador.model.symbol.RemoteState;
import cn.renrador.remote.RemoteAdapter;
import cn.renrador.utils.LogUtil;

import com.qiniu.android.http.ResponseInfo;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * 云电子白板.
 */
@SuppressWarnings("unused")
public class RemoteBoardView extends WhiteBoardView implements TrailsManageModule.OnReportTrailsListener {

    public static final String TAG = RemoteBoardView.class.getSimpleName();


    /**
     * Created once in the constructor and used for every send, so it is never null.
     */
    private final RemoteAdapter mRemoteAdapter;
    private IFileManager mFileManage;

    /**
     * Set by the setters below or by a received grant that carries the admin flag for this user.
     * It decides whether sendGrantSpeakControl may grant plain speak control.
     */
    private boolean isAudioAdmin = false;
    private boolean isWriteAdmin = false;


    private String mRemoteAccessKey;
    private String mRemoteSecretKey;
    private String mAudioAccessKey;
    private String mAudioSecretKey;
    private String mFileAccessKey;
    private String mFileSecretKey;
    private RemoteManageListener mRemoteManageListener;

    /**
     * Only a successful upload sends the background key. A failed upload sends nothing, so other
     * boards are not told of the change.
     */
    private UpLoadCallback onUploadBgCallback = new UpLoadCallback() {

        @Override
        public void complete(String key, ResponseInfo info, JSONObject response) {
            if (info.isOK()) {
                sendBgPhoto(key);
            }
        }

    };

    private UpLoadCallback onUploadPhotoCallback = new UpLoadCallback() {
        @Override
        public boolean isCancelled() {
            setTopInfoVisibility(GONE);
            return super.isCancelled();
        }

        @Override
        public void progress(String key, double percent) {
            // The uploader reports a fraction, so 0.456 shows as 45 after truncation.
            int progresses = (int) (percent * 100);
            String  msg = String.format(getContext().getString(R.string.renrador_coding), progresses);
            msg = getContext().getString(R.string.renrador_remote_upload_image) + msg;
            setTopInfo(msg);
        }

        @Override
        public void complete(String key, ResponseInfo info, JSONObject response) {
            LogUtil.show(TAG,"upload complete:" + key );
            if (info.isOK()) {
                // mPage is read when the upload completes, so the photo is sent for the page shown
                // at that moment.
                sendPhoto(mPage, key);
            }
            // Hidden on success and on failure alike, once the upload ends.
            setTopInfoVisibility(GONE);
        }
    };

    public RemoteBoardView(Context context, long userId, long targetId) {
        super(context);
        // This constructor pairs the user with one target id. The one below joins a group id
        // instead.
        mRemoteAdapter = new RemoteAdapter(context, userId, targetId);
        mRemoteAdapter.setOnTrailsChangeListener(onTrailsChangeListener);
    }

    public RemoteBoardView(Context context, long userId, String groupId) {
        super(context);
        mRemoteAdapter = new RemoteAdapter(context, userId, groupId);
        mRemoteAdapter.setOnTrailsChangeListener(onTrailsChangeListener);
    }

    /******************************** 白板远程接口 *****************************************/

    public interface RemoteManageListener {
        void onRequestControl(long userId, int canvasType,int action);
        void onGrantControl(long userId, int canvasType,int action);
        void onRemoteState(RemoteState remoteState);
        void onNeedRefreshRoomInfo();
        void changeRemoteState(RemoteState state);
    }


    @Override
    public void dispose() {
        super.dispose();
        // The base board is disposed before the adapter.
        mRemoteAdapter.dispose();
    }

    @Override
    public void sendTrails(TrailsEntity trailsEntity) {
        // Every trail set handed to this method goes straight to the adapter. The adapter's
        // isStart is not checked here.
        mRemoteAdapter.sendTrails(trailsEntity);
    }

    @Override
    public void refresh() {
        super.refresh();
        // Registered after super.refresh() returns, so the registration applies to the trails
        // module as it stands after the refresh.
        mTrailsManageModule.setOnReportTrailsListener(this);
    }

    /*********************************操作笔迹+远程传输*************************************/

    @Override
    public TrailsEntity toPage(int page) {
        // Like the clear methods below, this sends whatever the base class returned and hands it
        // back unchanged to the caller.
        TrailsEntity trails = super.toPage(page);
        mRemoteAdapter.sendTrails(trails);
        return trails;
    }

    @Override
    public TrailsEntity cleanScreen() {
        TrailsEntity trails = super.cleanScreen();
        mRemoteAdapter.sendTrails(trails);
        return trails;

    }

    @Override
    public TrailsEntity cleanShape() {
        TrailsEntity trails = super.cleanShape();
        mRemoteAdapter.sendTrails(trails);
        return trails;
    }

    @Override
    public TrailsEntity cleanPhoto() {
        TrailsEntity trails = super.cleanPhoto();
        mRemoteAdapter.sendTrails(trails);
        return trails;
    }

    @Override
    public TrailsEntity cleanTrail() {
        TrailsEntity trails = super.cleanTrail();
        mRemoteAdapter.sendTrails(trails);
        return trails;
    }

    @Override
    public boolean insertPhoto(String url, int page) {
        boolean flag = super.insertPhoto(url, page);
        // Only while live, and only when the URL maps back to a storage key. With an empty key the
        // photo stays on the local board only.
        if (flag && mRemoteAdapter.isStart()) {
            String key = this.mFileManage.accessUrl2FileKey(url);
            if (!TextUtils.isEmpty(key)) {
                sendPhoto(page, key);
            }
        }
        return flag;
    }

    @Override
    public File insertPhoto(Uri uri) {
        File file = super.insertPhoto(uri);
        // The base saves the picture to a file. uploadFile sends it only when the file exists and
        // live is on, and the key goes out in onUploadPhotoCallback.
        uploadFile(file);
        return file;
    }

    @Override
    public File insertPhoto(Bitmap bitmap) {
        File file = super.insertPhoto(bitmap);
        uploadFile(file);
        return file;
    }

    @Override
    public TrailsEntity setBgColor(int color) {
        TrailsEntity trails = super.setBgColor(color);
        // Sent only when the base returns an entity and live is on.
        if (trails != null && mRemoteAdapter.isStart()) {
            this.sendTrails(trails);
        }
        return trails;
    }

    @Override
    public File setBgPhoto(Uri uri) {
        File file = super.setBgPhoto(uri);
        if (mRemoteAdapter.isStart()) {
            // Without a file, a null key is sent. receiveBg on the other side reads a bucket with
            // an empty key as a request to clear the background photo.
            if (file != null && file.exists()) {
                this.mFileManage.uploadPhoto(file,true, onUploadBgCallback);
            } else {
                this.sendBgPhoto(null);
            }
        }
        return file;

    }

    /**********************************远程管理*****************************************/

    /**
     * 设置文件服务Key.
     * ＠Param accessKey accessKey
     * ＠Param accessSecret accessSecret
     */
    public void setFileKey(String accessKey, String accessSecret) {
        this.mFileAccessKey = accessKey;
        this.mFileSecretKey = accessSecret;
    }

    /**
     * 设置远程服务Key.
     * ＠Param accessKey accessKey
     * ＠Param accessSecret accessSecret
     */
    public void setRemoteKey(String accessKey, String accessSecret) {
        this.mRemoteAccessKey = accessKey;
        this.mRemoteSecretKey = accessSecret;
    }

    public void setFileManager(IFileManager fileManage) {
        this.mFileManage = fileManage;
    }

    /**
     * 设置远程监听监听.
     */
    public void setRemoteManageListener(RemoteManageListener value) {
        this.mRemoteManageListener = value;
    }

    /**
     * 标记用户是否具有管理权限.
     */
    public void setIsAudioAdmin(boolean value) {
        isAudioAdmin = value;
    }
    /**
     * 标记用户是否具有管理权限.
     * @param value 用户是否具有管理权限.
     */
    public void setIsWriteAdmin(boolean value) {
        isWriteAdmin = value;
    }

    public boolean startLive() {
        return startLive(null);
    }

    public boolean startLive(RemoteAdapter.OnRemoteConnectListener remoteConnectListener) {
        if (!mRemoteAdapter.isStart()) {
            mRemoteAdapter.setOnRemoteConnectListener(remoteConnectListener);
            mRemoteAdapter.start();
            // Called without a null check, so setRemoteManageListener must come before startLive.
            // The connect listener is set before start() so the adapter holds it before
            // connecting.
            mRemoteManageListener.onRemoteState(RemoteState.START);
            return true;
        }
        return false;
    }

    public void stopLive() {
        // START and STOP reach the listener only on a real change of state, so a second stopLive
        // reports nothing.
        if (mRemoteAdapter.isStart()) {
            mRemoteAdapter.stop();
            mRemoteManageListener.onRemoteState(RemoteState.STOP);
        }

    }

    /**
     * 查看直播状态
     */
    public boolean getIsStart() {
        return mRemoteAdapter.isStart();
    }


    public long getClientSession() {
        return mRemoteAdapter.getClientSession();
    }

    public void setClientSession(long value) {
        mRemoteAdapter.setClientSession(value);
    }

    /**
     * 设置是否可写
     */
    public void allowLocalWrite(boolean isWrite) {
        // Only changes the inherited flag. Nothing is sent to the other users.
        this.mIsWrite = isWrite;
    }

    /**
     * 拒绝推送音频流
     */
    public int muteLocalAudio(boolean muted) {
        // The adapter's return code is passed on unchanged.
        return mRemoteAdapter.muteLocalAudio(muted);
    }

    /**
     * 开启/关闭扬声器
     */
    public int setSpeakerphone(boolean enabled) {
        return mRemoteAdapter.setSpeakerphone(enabled);
    }


    private void uploadFile(File file) {
        // A null or missing file, or live being off, makes this do nothing, so no progress bar
        // appears.
        if (file != null && file.exists() && mRemoteAdapter.isStart()) {
            this.mFileManage.uploadPhoto(file,true, onUploadPhotoCallback);
        }
    }

    /**
     * 发送Photo
     */
    private void sendPhoto(int page, String fileKey) {
        // An empty key sends nothing.
        if(!TextUtils.isEmpty(fileKey)){
            TrailsEntity trails = new TrailsEntity();
            trails.setUserId(mCanvasManageInterface.getCurrUserId());
            trails.setPage(page);
            // The photo travels as a one-entry trail list under type 1 with only bucket and key.
            // The receiving board rebuilds the URL through its own IFileManager in receivePhoto.
            trails.setTrailType(1);
            TrailPhotoEntity trailPhoto = new TrailPhotoEntity();
            trailPhoto.setBucket("renrador-photo");
            trailPhoto.setKey(fileKey);
            trails.setTrails(Arrays.asList((TrailEntity) trailPhoto));
            mRemoteAdapter.sendTrails(trails);
        }
    }

    /**
     * 发送BgPhoto
     */
    private void sendBgPhoto(String fileKey) {
        TrailsEntity trails = new TrailsEntity();
        trails.setUserId(mCanvasManageInterface.getCurrUserId());
        // No page is set for the background. A null key stands for removing the photo.
        trails.setTrailType(3);
        TrailPhotoEntity trailPhoto = new TrailPhotoEntity();
        trailPhoto.setBucket("renrador-photo");
        trailPhoto.setKey(fileKey);
        trails.setTrails(Arrays.asList((TrailEntity) trailPhoto));
        mRemoteAdapter.sendTrails(trails);
    }

    /**
     * 发送白板command(不带page).
     *
     * @param command 指令类型
     */
    private void sendCommand(int command) {
        // The overloads fill in page 0, value 0 and the current user id, in that order of nesting.
        sendCommand(command, 0);
    }

    /**
     * 发送白板command.
     *
     * @param command 指令类型
     * @param page    页码
     */
    private void sendCommand(int command, int page) {
        sendCommand(command, 0, page);
    }

    /**
     * 发送白板command.
     *
     * @param command 指令类型
     * @param value   value.
     * @param page    页码
     */
    private void sendCommand(int command, int value, int page) {
        sendCommand(command, mCanvasManageInterface.getCurrUserId(), value, page);
    }

    /**
     * 发送白板command.
     *
     * @param command 指令类型
     * @param userId  使用者ID
     * @param value   value.
     * @param page    页码
     */
    private void sendCommand(int command, long userId, int value, int page) {
        TrailsEntity trailsEntity = new TrailsEntity();
        trailsEntity.setUserId(userId);
        // The command's value is carried in the color field. The grant methods use the page field
        // for the admin flag instead of a page number.
        trailsEntity.setColor(value);
        trailsEntity.setPage(page);
        trailsEntity.setTrailType(command);
        this.mRemoteAdapter.sendTrails(trailsEntity);
    }

    /**
     * 发送白板command.
     *
     * @param trailType     指令类型
     * @param targetId      目标ID
     * @param targetSession 目标session
     */
    private void sendCommand2target(int trailType, long targetId, long targetSession) {
        sendCommand2target(trailType, targetId, targetSession, 0);
    }

    /**
     * 发送白板command.
     *
     * @param trailType     指令类型
     * @param targetId      目标ID
     * @param targetSession 目标session
     * @param value         value
     */
    private void sendCommand2target(int trailType, long targetId, long targetSession, int value) {
        TrailsEntity trailsEntity = new TrailsEntity();
        trailsEntity.setUserId(mCanvasManageInterface.getCurrUserId());
        trailsEntity.setColor(value);
        trailsEntity.setTrailType(trailType);
        // Goes only to the given user and session, without a page.
        this.mRemoteAdapter.sendTrails2target(trailsEntity, targetId, targetSession);
    }

    /**
     * 请求语音权限
     */
    public void sendRequestSpeakControl(long masterId, long masterSession) {
        // On the receiving board, type 101 reaches onRequestControl with this user's id.
        sendCommand2target(101, masterId, masterSession);
    }


    /**
     * 请求书写权限
     */
    public void sendRequestWriteControl(long masterId, long masterSession) {
        sendCommand2target(100, masterId, masterSession);
    }

    /**
     * 授权书写权限.
     * 管理权限标记通过page字段传递.
     * @param masterId      masterId
     * @param grant         是否授权
     * @param isAdmin       是否授予管理权限
     * @return 是否已发送
     */
    public boolean sendGrantWriteControl( long masterId, boolean grant, boolean isAdmin) {
        // Returns false only when granting plain write control while this user lacks write admin.
        // Revokes, and calls with isAdmin true, are always sent.
        if(grant && !isAdmin && !isWriteAdmin){
            return false;
        }

        // For example, sendGrantWriteControl(42, true, true) sends user 42, color 1, page 1. On
        // the board whose current user is 42, case 200 then sets isWriteAdmin to true.
        sendCommand(200, masterId, grant ? 1 : 0, isAdmin ? 1 : 0);
        return true;
    }

    /**
     * 授权语音权限.
     * 管理权限标记通过page字段传递.
     * @param masterId      masterId
     * @param grant         是否授权
     * @param isAdmin       是否授予管理权限
     * @return 是否已发送
     */
    public boolean sendGrantSpeakControl( long masterId, boolean grant, boolean isAdmin) {
        // Same rule as sendGrantWriteControl, checked against isAudioAdmin.
        if(grant && !isAdmin && !isAudioAdmin){
            return false;
        }
        sendCommand(201, masterId, grant ? 1 : 0, isAdmin ? 1 : 0);
        return true;
    }

    /**
     * 触发全员刷新roomInfo
     */
    public void sendRefreshAll() {
        // Sent with page 0 and value 0. Every receiver calls onNeedRefreshRoomInfo.
        sendCommand(1000);
    }


    /***********************************回调相关*****************************/

    /**
     * 外部笔迹回调
     */
    private RemoteAdapter.OnTrailsChangeListener onTrailsChangeListener = new RemoteAdapter.OnTrailsChangeListener() {

        @Override
        public void receiveTrail(TrailEntity trail, int page) {
            // The page argument is not used. The trail is drawn as it arrives.
            drawLine(trail);
        }

        @Override
        public void receivePhoto(TrailPhotoEntity photo, int page) {

            // A photo missing its bucket or key is dropped.
            if (photo != null && photo.getKey() != null && photo.getBucket() != null) {
                String url = mFileManage.getAccessUrl(photo.getBucket(), photo.getKey());
                insertPhotoSelf(url, page);
            }
        }

        @Override
        public void receiveBg(TrailPhotoEntity bg) {
            if (bg != null) {
                // A bucket means a photo update: with a key it sets the photo, without one it
                // clears it. No bucket means a color update, where 0 changes nothing.
                if (bg.getBucket() != null) {
                    if (!TextUtils.isEmpty(bg.getKey())) {
                        String url = mFileManage.getAccessUrl(bg.getBucket(), bg.getKey());
                        setBgPhotoSelf(url);
                    } else {
                        setBgPhotoSelf((Bitmap) null);
                    }
                } else {
                    if (bg.getColor() != 0) {
                        setBgColorSelf(bg.getColor());
                    }
                }
            }
        }

        @Override
        public void receiveCommand(int page, int type, int value, long userId) {
            // Types not listed here are ignored.
            switch (type) {

                case 11:
                    // The base-class method is called directly, skipping this class's override,
                    // which would send the clear back out through mRemoteAdapter.
                    RemoteBoardView.super.cleanPhoto();
                    break;
                case 12:
                    RemoteBoardView.super.cleanShape();
                    break;
                case 13:
                    RemoteBoardView.super.cleanTrail();
                    break;
                case 2:
                    toPageSelf(page);
                    break;
                case 10:
                    RemoteBoardView.super.cleanScreen();
                    break;
                case 101:
                    // The command type is passed as canvasType and the value as action, so the
                    // listener can tell write requests from speak requests.
                    mRemoteManageListener.onRequestControl(userId, type, value);
                    break;
                case 100:
                    mRemoteManageListener.onRequestControl(userId, type, value);
                    break;
                case 200:
                    // page为1时表示授予管理权限
                    if (userId == mCanvasManageInterface.getCurrUserId() && page == 1) {
                        // Only a grant aimed at this user with the admin flag changes it. A value
                        // of 0 with the flag clears write admin.
                        isWriteAdmin = (value == 1);
                    }
                    // The listener hears every grant, including grants meant for other users.
                    mRemoteManageListener.onGrantControl(userId, type, value);
                    break;
                case 201:
                    // page为1时表示授予管理权限
                    if (userId == mCanvasManageInterface.getCurrUserId() && page == 1) {
                        // Any nonzero value turns audio admin on.
                        isAudioAdmin = (value != 0);
                    }
                    mRemoteManageListener.onGrantControl(userId, type, value);
                    break;
                case 1000:
                    mRemoteManageListener.onNeedRefreshRoomInfo();
                    break;
            }

        }


        // Received trail sets are tagged with this board's note key before storing, so they are
        // saved under the note shown here. Nothing is stored while mTrailsManageModule is null.
        public void receiveTrails(TrailsEntity trails) {
            //上报笔迹
            if (trails != null) {

                //为其笔迹获取当前白板的noteKey
                trails.setNoteKey(mCanvasManageInterface.getNoteKey());

                if(mTrailsManageModule != null){
                    mTrailsManageModule.addTrailsToDB(trails);
                }
            }
        }
    };

}
