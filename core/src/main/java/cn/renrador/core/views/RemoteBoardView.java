/*
 * Extends the whiteboard with a live session run through RemoteAdapter. Strokes reported by the
 * trails module go out through sendTrails, while onTrailsChangeListener applies incoming strokes,
 * photos, backgrounds and commands to this board. Control requests and grants travel as
 * TrailsObject commands: Type picks the action, and Color and Page carry small flags. Photos and
 * backgrounds are first uploaded through FileManage, and only their keys are sent once the upload
 * succeeds. The view keeps its own write and audio admin flags, which grants addressed to the
 * current user update.
 */
package cn.renrador.core.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import cn.renrador.core.R;
import cn.renrador.core.module.TrailsManageModule;
import cn.renrador.file.FileManage;
import cn.renrador.file.qiniu.QiniuConfig;
import cn.renrador.file.qiniu.UpResourcesPort;
import cn.renrador.model.TrailObject;
import cn.renrador.model.TrailPhotoObject;
import cn.renrador.model.TrailsObject;
import cn.renrador.model.symbol.RemoteState;
import cn.renrador.remote.RemoteAdapter;
import cn.renrador.utils.LogUtil;
import cn.renrador.utils.StringUtil;
import cn.renrador.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnReportTrailsListener so the trails module can hand it strokes already serialized to
 * JSON; refresh registers it.
 */
public class RemoteBoardView extends WhiteBoardView implements TrailsManageModule.OnReportTrailsListener {
    public static final String TAG = RemoteBoardView.class.getSimpleName();

    private final FileManage mFileManage;
    private final RemoteAdapter mRemoteAdapter;

    private RemoteManageListener mRemoteManageListener;
    /**
     * Gates sendGrantSpeakControl; it is set by setIsAudioAdmin or by a 201 grant that names the
     * current user as admin.
     */
    private boolean isAudioAdmin = false;
    /**
     * Gates sendGrantWriteControl; it is set by setIsWriteAdmin or by a 200 grant that names the
     * current user as admin.
     */
    private boolean isWriteAdmin = false;

    public RemoteBoardView(Context context, CanvasManageInterface canvasInterface, long userId, long targetId) {
        super(context, canvasInterface);

        // This constructor ties the session to one peer by target id, and the other to a group id;
        // both register the same incoming listener.
        mRemoteAdapter = new RemoteAdapter(context, userId, targetId);
        mRemoteAdapter.setOnTrailsChangeListener(onTrailsChangeListener);

        mFileManage = new FileManage(context);
    }

    public RemoteBoardView(Context context, CanvasManageInterface canvasInterface, long userId, String groupId) {
        super(context, canvasInterface);

        mRemoteAdapter = new RemoteAdapter(context, userId, groupId);
        mRemoteAdapter.setOnTrailsChangeListener(onTrailsChangeListener);

        mFileManage = new FileManage(context);
    }

    @Override
    public void dispose() {
        super.dispose();
        mRemoteAdapter.dispose();
        mFileManage.shutdown();
    }

    /***************************
     * trails change callback
     **************************/

    @Override
    public void sendTrails(String trailsJson) {
        // Passes the JSON to the adapter unchanged; sendTrails2target below addresses one peer and
        // session id instead.
        mRemoteAdapter.sendTrails(trailsJson);
    }

    @Override
    public void sendTrails2target(String trailsJson, long targetId, long targetSessionId) {
        mRemoteAdapter.sendTrails2target(trailsJson, targetId, targetSessionId);
    }

    /***************************
     * local operation
     **************************/

    @Override
    public void refresh() {
        super.refresh();

        // Registered after super.refresh, so the trails module this board uses reports locally
        // drawn strokes to this view.
        mTrailsManageModule.setOnReportTrailsListener(this);
    }

    @Override
    public boolean insertPhoto(Uri photoUri) {
        boolean flag = super.insertPhoto(photoUri);

        // The upload starts only when the local insert worked and the session is running; the
        // photo key reaches peers later, through onUploadPhotoCallback.
        if (flag) {
            if (mRemoteAdapter.isStart()) {
                List<String> pathList = new ArrayList<>();
                pathList.add(SystemUtil.getRealFilePath(getContext(), photoUri));
                mFileManage.uploadPhoto(pathList, onUploadPhotoCallback);
            }
        }

        return flag;
    }

    @Override
    public void setBgPhoto(Uri photoUri) {
        super.setBgPhoto(photoUri);

        if (mRemoteAdapter.isStart()) {
            String uploadPath = SystemUtil.getRealFilePath(getContext(), photoUri);

            // If the path cannot be resolved, the upload is skipped and peers get no new
            // background, while the local one still changes.
            if (StringUtil.isNotEmpty(uploadPath)) {
                List<String> pathList = new ArrayList<>();
                pathList.add(uploadPath);
                mFileManage.uploadPhoto(pathList, onUploadBgCallback);
            }
        }
    }

    public void setRemoteManageListener(RemoteManageListener value) {
        mRemoteManageListener = value;
    }

    public void setIsAudioAdmin(boolean value) {
        isAudioAdmin = value;
    }

    public void setIsWriteAdmin(boolean value) {
        isWriteAdmin = value;
    }

    /***************************
     * ability
     **************************/

    /***
     * 开启通讯方法
     */
    public boolean startLive() {
        return startLive(null);
    }

    /**
     * The listener is replaced only when a session is being started; an already started session
     * returns false and keeps its old listener.
     */
    public boolean startLive(RemoteAdapter.OnRemoteConnectListener listener) {
        if (!mRemoteAdapter.isStart()) {
            mRemoteAdapter.setOnRemoteConnectListener(listener);
            mRemoteAdapter.start();

            // mRemoteManageListener must be set before startLive or stopLive is called, because it
            // is used here without a null check.
            mRemoteManageListener.onRemoteState(RemoteState.START);
            return true;
        }
        return false;
    }

    public void stopLive() {
        if (mRemoteAdapter.isStart()) {
            mRemoteAdapter.stop();

            mRemoteManageListener.onRemoteState(RemoteState.STOP);
        }
    }

    public boolean getIsStart() {
        return mRemoteAdapter.isStart();
    }

    public long getClientSession() {
        return mRemoteAdapter.getClientSession();
    }

    public void setClientSession(long value) {
        mRemoteAdapter.setClientSession(value);
    }

    public void allowLocalWrite(boolean isWrite) {
        // Only writes the base view's mIsWrite flag; no command is sent to peers.
        mIsWrite = isWrite;
    }

    public int muteLocalAudio(boolean muted) {
        return mRemoteAdapter.muteLocalAudio(muted);
    }

    public int setSpeakerphone(boolean enabled) {
        return mRemoteAdapter.setSpeakerphone(enabled);
    }

    /***************************
     * send message
     **************************/

    private void sendCommand(int type) {
        sendCommand(type, 0);
    }

    /**
     * The overloads fill missing fields with zero and the current user's id, so sendCommand(1000)
     * sends Type 1000, Color 0 and Page 0 from the current user.
     */
    private void sendCommand(int type, int page) {
        sendCommand(type, 0, page);
    }

    private void sendCommand(int type, int color, int page) {
        sendCommand(type, mCanvasManageInterface.getCurrUserId(), color, page);
    }

    private void sendCommand(int type, long userId, int color, int page) {
        TrailsObject trailsObject = new TrailsObject();
        trailsObject.UserId = userId;
        trailsObject.Color = color;
        trailsObject.Page = page;
        trailsObject.Type = type;

        sendTrails(trailsObject.toJsonString());
    }

    /**
     * Commands addressed to a peer carry no page, and their colour defaults to 0.
     */
    private void sendCommand2target(int type, long targetId, long targetSessionId) {
        sendCommand2target(type, targetId, targetSessionId, 0);
    }

    private void sendCommand2target(int type, long targetId, long targetSessionId, int color) {
        TrailsObject trailsObject = new TrailsObject();
        trailsObject.UserId = mCanvasManageInterface.getCurrUserId();
        trailsObject.Color = color;
        trailsObject.Type = type;

        sendTrails2target(trailsObject.toJsonString(), targetId, targetSessionId);
    }

    /***************************
     * other
     **************************/
    public void sendRequestSpeakControl(long targetId, long targetSessionId) {
        // Type 101 asks the peer for speaking control and 100, below, asks for writing control;
        // the peer receives them in receiveCommand and passes them to onRequestControl.
        sendCommand2target(101, targetId, targetSessionId);
    }

    public void sendRequestWriteControl(long targetId, long targetSessionId) {
        sendCommand2target(100, targetId, targetSessionId);
    }

    public boolean sendGrantWriteControl(long targetId, boolean isAllow, boolean isAdmin) {
        // A grant to a non-admin needs this user to be write admin, while a revoke (isAllow false)
        // or an admin grant is always sent. Example: isAllow true, isAdmin false and isWriteAdmin
        // false returns false and sends nothing.
        if (isAllow && !isAdmin && !isWriteAdmin)
            return false;
        // The grant reuses the colour slot for the allow flag and the page slot for the admin
        // flag; receiveCommand reads them back the same way.
        sendCommand(200, targetId, (isAllow ? 0x01 : 0x00), (isAdmin ? 0x01 : 0x00));
        return true;
    }

    public boolean sendGrantSpeakControl(long targetId, boolean isAllow, boolean isAdmin) {
        if (isAllow && !isAdmin && !isAudioAdmin)
            return false;
        sendCommand(201, targetId, (isAllow ? 0x01 : 0x00), (isAdmin ? 0x01 : 0x00));
        return true;
    }

    public void sendRefreshAll() {
        sendCommand(1000);
    }

    /***************************
     * Upload callback
     **************************/
    private UpResourcesPort.UploadStatusCallback onUploadBgCallback = new UpResourcesPort.UploadStatusCallback() {
        @Override
        public void complete(String key, int state) {
            // Only a successful upload adds the background key to the trails module; any other
            // state is ignored.
            if (state == UpResourcesPort.UPLOAD_SUCCESS) {
                mTrailsManageModule.addBgPhoto(key);
            }
        }

        @Override
        public void progress(String key, int progress, int total) {
        }

        @Override
        public void taskEnd() {
        }
    };

    private UpResourcesPort.UploadStatusCallback onUploadPhotoCallback = new UpResourcesPort.UploadStatusCallback() {
        @Override
        public void complete(String key, int state) {
            LogUtil.show(TAG, "upload complete:" + key);
            if (state == UpResourcesPort.UPLOAD_SUCCESS) {
                if (mTrailsManageModule != null) {
                    // The key is sent for mPage as it stands when the upload finishes, not when it
                    // started.
                    mTrailsManageModule.sendPhoto(mPage, key);
                }
            }
        }

        @Override
        public void progress(String key, int progress, int total) {
            // Shows the upload percentage on the top info bar while uploading; taskEnd hides the
            // bar.
            String msg = String.format(getContext().getString(R.string.renrador_coding), progress);
            msg = getContext().getString(R.string.renrador_remote_upload_image) + msg;
            setTopInfo(msg);
        }

        @Override
        public void taskEnd() {
            setTopInfoVisibility(GONE);
        }
    };

    /***************************
     * event
     **************************/

    private RemoteAdapter.OnTrailsChangeListener onTrailsChangeListener = new RemoteAdapter.OnTrailsChangeListener() {
        @Override
        public void receiveTrail(TrailObject trailObject) {
            drawLine(trailObject);
        }

        @Override
        public void receivePhoto(TrailPhotoObject trailPhotoObject) {
            if (trailPhotoObject != null && trailPhotoObject.k != null && trailPhotoObject.b != null) {
                // The key gets the -700 suffix before QiniuConfig builds the URL, and the photo
                // goes on the sender's page; a message missing k or b is ignored.
                String key = trailPhotoObject.k + "-700";
                String url = QiniuConfig.getTokenUrl(key, trailPhotoObject.b);
                insertPhotoSelf(url, trailPhotoObject.page);
            }
        }

        @Override
        public void receiveBg(TrailPhotoObject trailPhotoObject) {
            if (trailPhotoObject == null)
                return;

            if (trailPhotoObject.b != null) {
                // When b is present, a non-empty key sets the uploaded background and an empty or
                // missing key clears it; without b, a non-zero colour sets a plain background and
                // a zero colour does nothing.
                if (trailPhotoObject.k != null && !trailPhotoObject.k.isEmpty()) {
                    String key = trailPhotoObject.k + "-700";
                    String url = QiniuConfig.getTokenUrl(key, trailPhotoObject.b);
                    setBgPhotoSelf(url);
                } else {
                    setBgPhotoSelf((Bitmap) null);
                }
            } else if (trailPhotoObject.color != 0) {
                setBgColorSelf(trailPhotoObject.color);
            }
        }

        @Override
        public void receiveCommand(int page, int type, int color, long userId) {
            // Types 10 to 13 clear parts of the board, 2 turns to the sender's page, and unknown
            // types are ignored.
            switch (type) {
                case 1000:
                    mRemoteManageListener.onNeedRefreshRoomInfo();
                    break;

                case 10:
                    cleanScreenSelf();
                    break;
                case 13:
                    cleanTrailSelf();
                    break;
                case 11:
                    cleanPhotoSelf();
                    break;
                case 12:
                    cleanShapeSelf();
                    break;
                case 2:
                    toPageSelf(page);
                    break;

                case 100:
                case 101:
                    mRemoteManageListener.onRequestControl(userId, type, color);
                    break;
                case 200:
                    // For a grant, page is the admin flag and colour the allow flag: with page 1
                    // naming this user, colour 1 makes this user write admin and any other colour
                    // revokes it. The listener hears every grant.
                    if (userId == mCanvasManageInterface.getCurrUserId() && page == 0x01)
                        isWriteAdmin = (color == 0x01);
                    mRemoteManageListener.onGrantControl(userId, type, color);
                    break;
                case 201:
                    if (userId == mCanvasManageInterface.getCurrUserId() && page == 0x01)
                        isAudioAdmin = (color != 0);
                    mRemoteManageListener.onGrantControl(userId, type, color);
                    break;
            }
        }

        @Override
        public void receiveTrails(TrailsObject trailsObject) {
            if (trailsObject != null) {
                // Incoming strokes are filed under the note open on this board: the sender's note
                // key is replaced before they are stored.
                trailsObject.NoteKey = mCanvasManageInterface.getNoteKey();

                if (mTrailsManageModule != null) {
                    mTrailsManageModule.addTrailsToDB(trailsObject);
                }
            }
        }
    };

    /**
     * Session callbacks; onRemoteState gets START from startLive and STOP from stopLive.
     */
    public interface RemoteManageListener {
        void changeRemoteState(RemoteState state);

        void onNeedRefreshRoomInfo();

        void onRequestControl(long userId, int controlType, int value);

        void onGrantControl(long userId, int controlType, int value);

        void onRemoteState(RemoteState state);
    }
}
