/*
 * Shows a drawing canvas that is shared live with other participants: local edits are passed to a
 * RemoteAdapter as JSON, and trails, photos, backgrounds and commands it receives are replayed on
 * this canvas through the inherited "Self" drawing methods. Photos and backgrounds are uploaded
 * through the file service only while the adapter is started, and the upload callbacks then tell
 * mTrailsManageModule about the resulting file key. Control requests and grants are encoded as
 * TrailsObject commands whose Color and Page fields carry flags. The local isWriteAdmin and
 * isAudioAdmin flags decide whether this user may grant control, and remote grants can change
 * them.
 */
package cn.renrador.core.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import cn.renrador.core.module.TrailsManageModule;
import cn.renrador.file.qiniu.QiniuConfig;
import cn.renrador.file.qiniu.UpResourcesPort;
import cn.renrador.model.TrailObject;
import cn.renrador.model.TrailPhotoObject;
import cn.renrador.model.TrailsObject;
import cn.renrador.remote.RemoteAdapter;
import cn.renrador.utils.LogUtil;
import cn.renrador.utils.StringUtil;
import cn.renrador.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 远程画布
 */
public class RemoteCanvasView extends MultipleCanvasView implements TrailsManageModule.OnReportTrailsListener {
    public static final String TAG = RemoteCanvasView.class.getSimpleName();
    /**
     * Callbacks that remote commands raise. receiveCommand casts mCanvasManageInterface to this
     * type, so the constructors must be given an implementation of it, or a request, grant or
     * refresh command throws ClassCastException.
     */
    public interface RemoteCanvasManageInterface extends MultipleCanvasView.CanvasManageInterface {
        public void onRequestControl(long fromUserId,int page,int color);
        public void onGrantControl(long fromUserId,int page,int color);
        public void onNeedRefreshRoomInfo();
    }

    private RemoteAdapter mRemoteAdapter;
    /**
     * Set by setIsAudioAdmin, or by a received 201 grant aimed at this user with page 1. When
     * false, it stops sendGrantSpeakControl from granting unless the caller passes isAdmin.
     */
    private boolean isAudioAdmin = false;
    private boolean isWriteAdmin = false;

    /**
     * The adapter is bound to a room id here and to a group id in the other constructor.
     * onTrailsChangeListener is a field initializer, which runs before this body, so it is already
     * non-null when it is registered.
     */
    public RemoteCanvasView(Context context,CanvasManageInterface canvasManageInterface,long currUserId,long roomId) {
        super(context,canvasManageInterface);
        mRemoteAdapter = new RemoteAdapter(context,currUserId,roomId);
        mRemoteAdapter.setOnTrailsChangeListener(this.onTrailsChangeListener);
    }
    public RemoteCanvasView(Context context, CanvasManageInterface canvasManageInterface , long currUserId, String groupId) {
        super(context,canvasManageInterface);
        mRemoteAdapter = new RemoteAdapter(context,currUserId,groupId);
        mRemoteAdapter.setOnTrailsChangeListener(this.onTrailsChangeListener);
    }

    @Override
    public void dispose() {
        // The canvas is disposed before the adapter.
        super.dispose();
        mRemoteAdapter.dispose();
    }

    @Override
    public void sendTrails(String trailsJson) {
        mRemoteAdapter.sendTrails(trailsJson);
    }
    @Override
    public void sendTrails2target(String trailsJson,long targetUserId,long targetSrvSession) {
        mRemoteAdapter.sendTrails2target(trailsJson,targetUserId,targetSrvSession);
    }

    @Override
    public void refresh() {
        super.refresh();
        // Registers after super.refresh, so the listener goes on whatever module super.refresh
        // leaves in mTrailsManageModule.
        this.mTrailsManageModule.setOnReportTrailsListener(this);
    }

    /**
     * 远程插入图片功能，在图片插入后开始上传图片资源，并在上传完成后发送通讯数据到远端
     * @param photoUri 图片位置
     * @return true表示已处理 false表示存在错误，图片将不会插入
     */
    @Override
    public boolean insertPhoto(Uri photoUri) {
        boolean isSuccess = super.insertPhoto(photoUri);
        // A photo is uploaded only if the base class accepted it. When the adapter is not started,
        // the photo stays local and nothing is sent.
        if(isSuccess && mRemoteAdapter.isStart()) {//判断是否直播中，如直播中则开始上传照片到七牛
            List<String> paths = new ArrayList<String>();
            // Unlike setBgPhoto, this path is not checked for emptiness before upload.
            paths.add(SystemUtil.getRealFilePath(this.getContext(),photoUri));
            mCanvasManageInterface.getFileService().execUploadPhotoTask(paths,this.onUploadPhotoCallback);
        }
        return isSuccess;
    }

    /**
     * 同insertPhoto函数内容相同
     * @param photoUri 背景图片位置
     */
    @Override
    protected void setBgPhoto(Uri photoUri) {
        // The background is always applied locally. Only the upload depends on the live state.
        super.setBgPhoto(photoUri);
        if(mRemoteAdapter.isStart()) {//判断是否直播中，如直播中则开始上传照片到七牛
            String realFilePath = SystemUtil.getRealFilePath(this.getContext(),photoUri);
            if(StringUtil.isNotEmpty(realFilePath)) {
                List<String> paths = new ArrayList<String>();
                paths.add(realFilePath);
                mCanvasManageInterface.getFileService().execUploadPhotoTask(paths, this.onUploadBgCallback);
            }
        }
    }

    /**
     * 设置是否拥有书写管理权限
     * @param enable
     */
    public void setIsWriteAdmin(boolean enable) {
        this.isWriteAdmin = enable;
    }

    /**
     * 设置是否拥有语音管理权限
     * @param enable
     */
    public void setIsAudioAdmin(boolean enable) {
        this.isAudioAdmin = enable;
    }


    public boolean startLive(){
        return startLive(null);
    }
    /**
     * 开始直播
     * @return 状态,表示是否成功
     */
    public boolean startLive (RemoteAdapter.OnRemoteConnectListener onRemoteConnectListener) {
        // Returns false and leaves the existing listener in place if the adapter is already
        // started. The no-argument overload installs a null listener.
        if(!mRemoteAdapter.isStart()) {//如果之前已开启就不处理
            mRemoteAdapter.setOnRemoteConnectListener(onRemoteConnectListener);
            mRemoteAdapter.start();
            return true;
        }
        return false;
    }

    /**
     * 停止直播
     */
    public void stopLive(){
        if(mRemoteAdapter.isStart()) {//判断是否直播中，直播中就关闭
            mRemoteAdapter.stop();
        }
    }

    public boolean getIsStart() {
        return mRemoteAdapter.isStart();
    }

    public long getClientSession(){
        return mRemoteAdapter.getClientSession();
    }
    public void setClientSession(long clientSession) {
        mRemoteAdapter.setClientSession(clientSession);
    }

    /**
     * 是否允许本地书写
     * @param enable
     */
    public void allowLocalWrite(boolean enable) {
        // Sets the inherited mIsWrite flag. It does not touch the adapter.
        mIsWrite = enable;
    }
    /**
     * 麦克风开关
     * @param muted
     * @return
     */
    public int muteLocalAudio(boolean muted) {
        return mRemoteAdapter.muteLocalAudio(muted);
    }

    public int setSpeakerphone(boolean enableSpeaker){
        return mRemoteAdapter.setSpeakerphone(enableSpeaker);
    }

    /**
     * The overloads fill in defaults down to the four-argument form. For example,
     * sendCommand(1000) becomes UserId = current user, Color 0, Page 0, Type 1000.
     */
    private void sendCommand(int type){
        sendCommand(type,0);
    }
    private void sendCommand(int type,int page){
        // The single int is used as the page, and color is fixed at 0.
        sendCommand(type,0,page);
    }
    private void sendCommand(int type,int color,int page) {
        sendCommand(type,this.mCanvasManageInterface.getCurrUserId(),color,page);
    }
    private void sendCommand(int type,long targetUserId,int color,int page) {
        TrailsObject trail = new TrailsObject();
        trail.UserId = targetUserId;
        trail.Color = color;
        trail.Page = page;
        trail.Type = type;
        this.sendTrails(trail.toJsonString());
    }
    private void sendCommand2target(int type,long targetUserId,long targetSrvSession){
        sendCommand2target(type,targetUserId,targetSrvSession,0);
    }
    private void sendCommand2target(int type,long targetUserId,long targetSrvSession,int color) {
        TrailsObject trail = new TrailsObject();
        // UserId carries the sender's own id. The recipient is chosen by targetUserId and
        // targetSrvSession. Page is not set.
        trail.UserId = this.mCanvasManageInterface.getCurrUserId();
        trail.Color = color;
        trail.Type = type;
        this.sendTrails2target(trail.toJsonString(),targetUserId,targetSrvSession);
    }

    /**
     * 向指定用户请求语音控制
     * @param targetUserId
     * @param targetSrvSession
     */
    public void sendRequestSpeakControl(long targetUserId,long targetSrvSession){
        sendCommand2target(101,targetUserId,targetSrvSession);
    }

    /**
     * 向指定用户请求书写控制
     * @param targetUserId
     * @param targetSrvSession
     */
    public void sendRequestWriteControl(long targetUserId,long targetSrvSession){
        sendCommand2target(100,targetUserId,targetSrvSession);
    }

    /**
     * 授予或收回书写控制，授予需要管理权限
     * @param targetUserId
     * @param enable
     * @param isAdmin
     * @return
     */
    public boolean sendGrantWriteControl( long targetUserId, boolean enable, boolean isAdmin) {
        // Revoking is always allowed. Granting needs either the caller's isAdmin or the local
        // isWriteAdmin flag. For example, enable=true, isAdmin=false, isWriteAdmin=false returns
        // false and sends nothing.
        if(enable && !isAdmin && !isWriteAdmin) {
            return false;
        }
        // Color carries the grant (1) or revoke (0), and Page carries the admin flag. A receiver
        // that is the target and sees page 1 updates its own isWriteAdmin.
        int color = enable ? 1 : 0;
        int page = isAdmin ? 1 : 0;
        sendCommand(200,targetUserId,color,page);
        return true;
    }

    /**
     * 授予或收回语音控制，授予需要管理权限
     * @param targetUserId
     * @param enable
     * @param isAdmin
     * @return
     */
    public boolean sendGrantSpeakControl(long targetUserId,  boolean enable, boolean isAdmin) {
        // Same gate as sendGrantWriteControl, but using isAudioAdmin, with command 201.
        if(enable && !isAdmin && !isAudioAdmin) {
            return false;
        }
        int color = enable ? 1 : 0;
        int page = isAdmin ? 1 : 0;
        sendCommand(201,targetUserId,color,page);
        return true;
    }

    /**
     * 向远端发送刷新画布的指令
     */
    public void sendRefreshAll(){
        sendCommand(1000);
    }

    /**
     * Background upload: progress and task end are ignored. On success, the key is handed to
     * addBgPhoto.
     */
    private UpResourcesPort.UploadStatusCallback onUploadBgCallback = new UpResourcesPort.UploadStatusCallback() {
        @Override
        public void progress(String filePath,int percent, int count) {

        }

        @Override
        public void complete(String fileKey,int state) {
            if(state == UpResourcesPort.UPLOAD_SUCCESS) {
                mTrailsManageModule.addBgPhoto(fileKey);
            }
        }

        @Override
        public void taskEnd() {

        }
    };

    private UpResourcesPort.UploadStatusCallback onUploadPhotoCallback = new UpResourcesPort.UploadStatusCallback() {
        @Override
        public void progress(String filePath,int percent, int count) {
            String info = percent + "%";
            // The percentage is shown only when a label resource id is set. For example, 40 gives
            // the label text followed by "40%". With id 0, no top info is shown.
            if(res_text_id_upload_image != 0) {
                info = mContext.getString(res_text_id_upload_image) + info;
                setTopInfo(info);
            }
        }

        @Override
        public void complete(String fileKey, int state) {
            LogUtil.show(TAG,"upload complete:" + fileKey);
            if(state == UpResourcesPort.UPLOAD_SUCCESS) {
                // mPage is read when the upload completes, so the photo is reported on the page
                // the canvas shows then, which may differ from the page where it was inserted.
                mTrailsManageModule.sendPhoto(mPage,fileKey);
            }
        }

        @Override
        public void taskEnd() {
            // Hides the progress text once the whole task ends, whatever each file's outcome.
            setTopInfoVisibility(View.GONE);
        }
    };

    private RemoteAdapter.OnTrailsChangeListener onTrailsChangeListener = new RemoteAdapter.OnTrailsChangeListener() {
        @Override
        public void receiveTrail(TrailObject trailsObject) {
            drawLine(trailsObject);
        }

        @Override
        public void receivePhoto(TrailPhotoObject trailPhotoObject) {
            // Both k and b are needed to build the URL, otherwise the photo is dropped. It is
            // placed on the page carried in the message, not on the current page.
            if (trailPhotoObject != null && trailPhotoObject.k != null && trailPhotoObject.b != null) {
                String fileKey = trailPhotoObject.k + "-700";
                String imgUrl = QiniuConfig.getTokenUrl(fileKey,trailPhotoObject.b);
                insertPhotoSelf(imgUrl,trailPhotoObject.page);
            }
        }

        @Override
        public void receiveBg(TrailPhotoObject trailPhotoObject) {
            // Three cases: b and a non-empty k load an image from the URL; b with a null or empty
            // k clears the background bitmap; a null b applies the colour, except that colour 0 is
            // ignored.
            if(trailPhotoObject != null) {
                if(trailPhotoObject.b != null) {
                    if (trailPhotoObject.k != null && !trailPhotoObject.k.isEmpty()) {
                        String fileKey = trailPhotoObject.k + "-700";
                        String imgUrl = QiniuConfig.getTokenUrl(fileKey,trailPhotoObject.b);
                        setBgPhotoSelf(imgUrl);
                    } else {
                        setBgPhotoSelf((Bitmap)null);
                    }
                } else {
                    if(trailPhotoObject.color != 0) {
                        setBgColorSelf(trailPhotoObject.color);
                    }
                }
            }
        }

        @Override
        public void receiveCommand(int page, int command, int color, long targetUserId) {
            // Unknown command codes are ignored.
            switch(command) {
                case 10:
                    cleanScreenSelf();
                    break;
                case 11:
                    cleanPhotoSelf();
                    break;
                case 13:
                    cleanTrailSelf();
                    break;
                case 12:
                    cleanShapeSelf();
                    break;
                case 101://请求语音控制
                    ((RemoteCanvasManageInterface) mCanvasManageInterface).onRequestControl(targetUserId, command, color);
                    break;
                case 100://请求书写控制
                    ((RemoteCanvasManageInterface) mCanvasManageInterface).onRequestControl(targetUserId, command, color);
                    break;
                case 2:
                    toPageSelf(page);//前往指定页码
                    break;
                case 201: {
                    // Only a grant addressed to this user with page 1 changes the local admin
                    // flag. The listener is notified of every grant either way.
                    if (targetUserId == mCanvasManageInterface.getCurrUserId() && page
                            == 1) {
                        // Any non-zero colour counts as admin here.
                        isAudioAdmin = color != 0;
                    }
                    ((RemoteCanvasManageInterface) mCanvasManageInterface).onGrantControl
                            (targetUserId, command, color);
                }break;
                case 200: {
                    if (targetUserId == mCanvasManageInterface.getCurrUserId() && page
                            == 1) {
                        // Only colour 1 counts as admin here.
                        isWriteAdmin = color == 1;
                    }
                    ((RemoteCanvasManageInterface) mCanvasManageInterface).onGrantControl
                            (targetUserId, command, color);
                }break;
                case 1000:
                    ((RemoteCanvasManageInterface) mCanvasManageInterface).onNeedRefreshRoomInfo();
                    break;
            }
        }

        @Override
        public void receiveTrails(TrailsObject trailsObject) {
                if(trailsObject != null) {
                    // The incoming NoteKey is overwritten with the current note's key before
                    // storage, so received trails are filed under the local note.
                    trailsObject.NoteKey = mCanvasManageInterface.getNoteKey();
                    mTrailsManageModule.addTrailsToDB(trailsObject);
                }
        }
    };
}
