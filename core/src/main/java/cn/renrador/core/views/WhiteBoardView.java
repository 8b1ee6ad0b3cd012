/*
 * Runs a handwriting whiteboard: a layered canvas of background image, inserted photos, drawn
 * shapes, a stroke surface, a pen cursor and a page label, plus a bottom thumbnail strip for photo
 * editing, a top timer bar and a camera view added on demand. Strokes come either from finger
 * touches through onTouchEvent or from a connected pen through the PenManage point listener. Both
 * paths draw onto PenDrawView and record a TrailObject in scene coordinates through
 * TrailsManageModule, while TrailDB keeps the note record. A CanvasManageInterface host supplies
 * pen colour, weight, rubber width, user and note key, and it receives size, loading and pen-state
 * callbacks; without a host nothing is built. The calls come in order: construction builds the
 * views and calls refresh to pick the scene and note, onSizeChanged sizes the draw area and loads
 * the current page in GetTrailsTask, and that task's sync-draw flag blocks page changes until
 * loading ends.
 */
package cn.renrador.core.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.renrador.core.PenManage;
import cn.renrador.core.R;
import cn.renrador.core.module.TrailsManageModule;
import cn.renrador.core.services.SmartPenService;
import cn.renrador.core.services.UsbPenService;
import cn.renrador.db.TrailDB;
import cn.renrador.file.qiniu.QiniuConfig;
import cn.renrador.model.FrameSizeObject;
import cn.renrador.model.PointObject;
import cn.renrador.model.TrailObject;
import cn.renrador.model.TrailPhotoObject;
import cn.renrador.model.TrailsObject;
import cn.renrador.model.entity.DeviceEntity;
import cn.renrador.model.interfaces.Listeners;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.model.symbol.SceneType;
import cn.renrador.utils.BitmapUtil;
import cn.renrador.utils.FileUtils;
import cn.renrador.utils.LogUtil;
import cn.renrador.utils.StringUtil;
import cn.renrador.utils.SystemUtil;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class WhiteBoardView extends RelativeLayout {
    public static final String TAG = WhiteBoardView.class.getSimpleName();
    /**
     * Request codes passed to ActivityCompat.requestPermissions, so the host's permission result
     * can tell a snapshot request from a camera request and repeat the matching call once access
     * is granted.
     */
    public static final int REQUEST_PERMISSION_SNAPSHOT = 0x10;
    public static final int REQUEST_PERMISSION_CAMERA = 0x11;

    protected PenManage mPenManage;
    private TrailsObject mTrailsObject;

    /**
     * Integer.MIN_VALUE means no page has been chosen yet. refresh loads the note's last page only
     * while the field still holds this value, so a page already set is kept across later refresh
     * calls.
     */
    protected int mPage = Integer.MIN_VALUE;

    private String mDataSaveDir;
    private String mSaveSnapshotDir;
    /**
     * Keys of pen pointers that are currently down. The first non-route point after a stroke is
     * still drawn and recorded as the lift, and any later hover points for that key are ignored.
     */
    private ArrayList<String> mRouteList = new ArrayList<>();

    private RelativeLayout mFrame;          //主Layout
    private RelativeLayout mPhotoFrame;     //图片Layout
    private RelativeLayout mShapeFrame;

    private PenView mPenView;   //笔
    /**
     * While this is anything but None, touch input builds a shape in mShapeFrame instead of
     * drawing and recording a stroke.
     */
    private ShapeView.ShapeModel mInsertShape = ShapeView.ShapeModel.None;    //图形插入模式
    private ShapeView mInsertShapeTmp;
    private PenDrawView mPenDrawView;

    private ImageView mBGImageView;

    private RelativeLayout mInfoView;    //项目信息Layout
    private TextView mPageInfoView;

    private PhotographView mPhotographView;

    private LinearLayout mEditPhotoFrame;
    private HorizontalScrollView mBottomScrollView;
    private RelativeLayout mTopInfoFrame;
    private TextView mTopInfoTextView;
    private ShapeView mRecordCircleView;

    /**
     * When false, touch drawing, recording of pen points and all photo inserts are refused. Pen
     * cursor movement is still shown.
     */
    protected boolean mIsWrite = true;
    protected boolean mIsPhotograph;
    private boolean mInsertShapeIsFill = false;
    /**
     * Index into mPhotoFrame of the photo being edited, which is also the index of the highlighted
     * thumbnail in mEditPhotoFrame. -1 means no photo is being edited, and in that case touch
     * drawing is allowed.
     */
    private int mEditPhotoIndex = -1;

    /**
     * -1 in both coordinates marks that no shape drag is in progress. The first route point of a
     * drag replaces both values with its start position.
     */
    private float mInsertStartX = -1;
    private float mInsertStartY = -1;

    protected TrailsManageModule mTrailsManageModule;
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat mTimeShowformat = new SimpleDateFormat("HH:mm:ss");
    private Date mTimeShowDate = new Date();

    /**
     * Holds the measured frame size and the scene type. From these it derives the window width,
     * height and offsets that every coordinate conversion, photo size and canvas bitmap in this
     * class reads.
     */
    private FrameSizeObject mDrawAreaObject = new FrameSizeObject();

    protected CanvasManageInterface mCanvasManageInterface;

    /**
     * Constructor for use from code; the host is passed in directly, so the views are always
     * built.
     */
    public WhiteBoardView(Context context, CanvasManageInterface canvasManage) {
        super(context);
        mCanvasManageInterface = canvasManage;
        initViews(context);
    }

    public WhiteBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            // When inflated from XML, the host Activity has to implement CanvasManageInterface. If
            // it does not, the cast fails, the field stays null, and initViews returns without
            // building any view.
            mCanvasManageInterface = (CanvasManageInterface) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        initViews(context);
    }

    public WhiteBoardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        try {
            mCanvasManageInterface = (CanvasManageInterface) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        initViews(context);
    }

    /**
     * Shuts down the pen manager and disposes of the trail module. Because the time date is also
     * dropped, setTopRecordTime stops updating the timer text after this call.
     */
    public void dispose() {
        if (mPenManage != null) {
            mPenManage.shutdown();
        }

        if (mTrailsManageModule != null) {
            mTrailsManageModule.dispose();
            mTrailsManageModule = null;
        }

        mTimeShowDate = null;

        mDrawAreaObject = null;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Passes straight through to the superclass: the page, the edit index and the shape mode
        // are not kept when the view is recreated.
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        LogUtil.show(TAG, "onSizeChanged w:" + w + ",h:" + h);

        // Zero sizes and repeated identical sizes are ignored, so a layout pass that does not
        // really change the size does not rebuild the canvas. Nothing is sized when initViews
        // built no views (no interface), since the runnable needs mFrame.
        if (mFrame != null && w > 0 && h > 0 && (mDrawAreaObject.frameWidth != w || mDrawAreaObject.frameHeight != h)) {
            // The new frame size is stored, then initWindowSize recomputes the window fields that
            // the runnable, touch offsets and stroke scaling read.
            mDrawAreaObject.frameWidth = w;
            mDrawAreaObject.frameHeight = h;
            mDrawAreaObject.initWindowSize();
            LogUtil.show(TAG, "sceneWidth:"+mDrawAreaObject.getSceneWidth()+",sceneHeight:"+mDrawAreaObject.getSceneHeight());
            LogUtil.show(TAG, "windowWidth:"+mDrawAreaObject.windowWidth+",windowHeight:"+mDrawAreaObject.windowHeight);
            // The runnable is posted instead of run here, so mFrame's layout params are changed
            // after the current layout pass. Each qualifying size change posts one run.
            postDelayed(mSizeChangedRunnable, 100);
        }
    }

    /**
     * Children added to mFrame stack in the order they are added, later ones on top: background,
     * photos, shapes, stroke surface, pen cursor and page label. The strip, the timer bar and any
     * camera view sit on this view itself, above mFrame.
     */
    protected void initViews(Context context) {
        if (mCanvasManageInterface == null) {
            return;
        }

        // The PenManage created here is the one that refresh asks for the service tag and device
        // type, and the one it attaches the point listener to.
        this.mPenManage = new PenManage(context);
        mTimeShowformat.setTimeZone(TimeZone.getTimeZone("GMT0"));

        LogUtil.show(TAG, "initCanvasInfo");

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);
        this.setGravity(Gravity.CENTER);

        if (this.mFrame == null) {
            this.mFrame = new RelativeLayout(this.getContext());
        }
        if (this.mBGImageView == null) {
            this.mBGImageView = new ImageView(this.getContext());
        }
        if (this.mPhotoFrame == null) {
            this.mPhotoFrame = new RelativeLayout(this.getContext());
        }
        if (this.mShapeFrame == null) {
            this.mShapeFrame = new RelativeLayout(this.getContext());
        }
        if (this.mPenDrawView == null) {
            this.mPenDrawView = new PenDrawView(this.getContext());
        }
        if (this.mPenView == null) {
            this.mPenView = new PenView(this.getContext());
        }
        if (this.mInfoView == null) {
            this.mInfoView = new RelativeLayout(this.getContext());
        }

        this.mBGImageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.mPhotoFrame.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.mShapeFrame.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        this.mPenDrawView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.mInfoView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Clearing mFrame first means the reused child views are never added twice if this method
        // runs again.
        this.mFrame.removeAllViews();
        this.mFrame.addView(mBGImageView);
        this.mFrame.addView(mPhotoFrame);
        this.mFrame.addView(mShapeFrame);
        this.mFrame.addView(mPenDrawView);
        this.mFrame.addView(mPenView);
        this.mFrame.addView(mInfoView);

        this.addView(mFrame);

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);
        // mFrame starts filling the view, centred. mSizeChangedRunnable later shrinks it to the
        // window size, and the CENTER_IN_PARENT rule keeps it centred.
        this.mFrame.setLayoutParams(params);

        this.mEditPhotoFrame = new LinearLayout(this.getContext());
        this.mEditPhotoFrame.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        this.mBottomScrollView = new HorizontalScrollView(this.getContext());
        this.mBottomScrollView.setLayoutParams(params);
        this.mBottomScrollView.setPadding(8, 8, 8, 8);
        this.mBottomScrollView.setBackgroundColor(0x99000000);
        this.mBottomScrollView.addView(mEditPhotoFrame);
        // The thumbnail strip stays hidden until startPhotoEdit selects a photo.
        this.mBottomScrollView.setVisibility(GONE);

        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);

        int size = SystemUtil.dip2px(this.getContext(), 20);
        params = new RelativeLayout.LayoutParams(size, size);
        params.setMargins(0, 0, 10, 0);

        this.mRecordCircleView = new ShapeView(this.getContext(), ShapeView.ShapeModel.Circle);
        this.mRecordCircleView.setIsFill(true);
        this.mRecordCircleView.setPaint(paint);
        // Centre (size/2, size/2) and a far corner of (size, size) make the red dot fill the 20dp
        // square.
        this.mRecordCircleView.setSize(size / 2, size / 2, size, size);
        this.mRecordCircleView.setLayoutParams(params);

        this.mTopInfoTextView = new TextView(this.getContext());
        this.mTopInfoTextView.setTextColor(Color.WHITE);
        this.mTopInfoTextView.setTextSize(12);
        this.mTopInfoTextView.setText("00:00:00");
        this.mTopInfoTextView.setGravity(Gravity.CENTER);
        this.mTopInfoTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size));

        LinearLayout frame = new LinearLayout(this.getContext());
        frame.setOrientation(LinearLayout.HORIZONTAL);
        frame.addView(this.mRecordCircleView);
        frame.addView(this.mTopInfoTextView);

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_TOP);
        this.mTopInfoFrame = new RelativeLayout(this.getContext());
        this.mTopInfoFrame.setLayoutParams(params);
        this.mTopInfoFrame.setPadding(8, 10, 8, 10);
        this.mTopInfoFrame.setGravity(Gravity.CENTER);
        this.mTopInfoFrame.setBackgroundColor(0x66000000);
        this.mTopInfoFrame.addView(frame);
        // The timer bar stays hidden until setTopInfo or setTopRecordTime shows it.
        this.mTopInfoFrame.setVisibility(GONE);

        this.addView(this.mBottomScrollView);
        this.addView(this.mTopInfoFrame);

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(8, 8, 10, 6);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        this.mPageInfoView = new TextView(this.getContext());
        this.mPageInfoView.setLayoutParams(params);
        this.mPageInfoView.setTextColor(0xFFAAAAAA);
        this.mPageInfoView.setTextSize(12);
        this.mInfoView.addView(this.mPageInfoView);

        // refresh needs mPenManage, mTrailsManageModule's context and mCanvasManageInterface, so
        // it can only run after the setup above.
        this.refresh();
    }

    /**
     * 设置手写终端
     */
    public void refresh() {
        LogUtil.show(TAG, "refresh");
        // Setting the listener again on each refresh keeps pen points flowing to this view after
        // the pen manager changes service.
        this.mPenManage.setOnPointChangeListener(onPointChangeListener);

        //横屏模式
        SceneType sceneType;
        boolean isHorizontal = PenManage.getIsHorizontal(this.getContext());
        LogUtil.show(TAG, "isHorizontal:" + isHorizontal);
        // Chooses the scene from the pen service. The USB service and unknown services get P1. The
        // smart pen service uses the last known device's type, and falls back to P7 when that
        // device has no address. Each choice has a landscape variant picked by isHorizontal.
        if (UsbPenService.TAG.equals(this.mPenManage.getSvrTag())) {
            sceneType = isHorizontal ? SceneType.P1_H : SceneType.P1;
        } else if (SmartPenService.TAG.equals(this.mPenManage.getSvrTag())) {
            DeviceEntity tmpDevice = PenManage.getLastDevice(this.getContext());
            if (tmpDevice == null || TextUtils.isEmpty(tmpDevice.getAddress())) {
                sceneType = isHorizontal ? SceneType.P7_H : SceneType.P7;
            } else {
                sceneType = SceneType.getSceneType(isHorizontal, tmpDevice.getDeviceType());
            }
        } else {
            sceneType = isHorizontal ? SceneType.P1_H : SceneType.P1;
        }
        LogUtil.show(TAG, "SceneType:" + sceneType);

        this.mPenManage.setSceneObject(sceneType);
        mDrawAreaObject.sceneType = sceneType;

        // An empty host key falls back to a shared temporary note key, so strokes are still
        // recorded.
        String noteKey = mCanvasManageInterface.getNoteKey();
        if (StringUtil.isEmpty(noteKey)) {
            noteKey = "android_tmp";
        }

        if (mTrailsManageModule == null) {
            mTrailsManageModule = new TrailsManageModule(this.getContext());
        }

        mTrailsManageModule.setUserId(mCanvasManageInterface.getCurrUserId());
        mTrailsManageModule.setNoteKey(noteKey);

        this.mTrailsObject = TrailDB.getNoteInfo(this.getContext(), noteKey);
        if (this.mTrailsObject == null) {
            // A note created here starts at page 0, which also stops the last-page lookup below
            // from running.
            this.mTrailsObject = TrailDB.createNote(this.getContext(), noteKey, this.mPenManage.getConnectDeviceType());
            this.mPage = 0;

        } else {
            // A note whose first strokes came from touch takes on the connected pen's device type,
            // so later replays use the pen's scene.
            if (this.mTrailsObject.DeviceType == DeviceType.TOUCH.getValue()) { //首条轨迹不会受触控影响
                TrailDB.updateNoteDeviceType(this.getContext(), noteKey, this.mPenManage.getConnectDeviceType());

            } else if (this.mTrailsObject.DeviceType != this.mPenManage.getConnectDeviceType().getValue()) {
            }
        }

        if (this.mPage == Integer.MIN_VALUE) {
            this.mPage = TrailDB.getNoteLastPage(this.getContext(), noteKey);
        }

        LogUtil.show(TAG, "mPage:" + mPage);
    }

    /**
     * 获取笔管理类
     *
     * @return 笔管理类
     */
    public PenManage getPenManage() {
        // Created lazily, so callers get a manager even when initViews returned early because
        // there was no host.
        if (mPenManage == null) {
            mPenManage = new PenManage(getContext());
        }

        return mPenManage;
    }

    public View getDrawAreaView() {
        // mFrame is both the drawing area and the view that saveSnapshot captures, so the snapshot
        // has the background, photos, shapes, strokes and page label.
        return mFrame;
    }

    /**
     * 获取画布可操作区域的宽度
     *
     * @return 画布可操作区域的宽度
     */
    public int getDrawAreaWidth() {
        // Stays 0 until the first onSizeChanged with a real size, and insertPhoto(Bitmap...)
        // refuses photos while it is 0.
        return mDrawAreaObject.windowWidth;
    }

    /**
     * 获取画布可操作区域的高度
     *
     * @return 画布可操作区域的高度
     */
    public int getDrawAreaHeight() {
        return mDrawAreaObject.windowHeight;
    }

    /**
     * 获取画布相关的尺寸信息
     *
     * @return 画布相关的尺寸信息
     */
    public FrameSizeObject getFrameSizeObject() {
        return mDrawAreaObject;
    }

    public int getPhotoCount() {
        // Counts only the photos on screen, which are the photos of the current page.
        return mPhotoFrame.getChildCount();
    }

    public int getShapeCount() {
        return mShapeFrame.getChildCount();
    }

    public String getNoteKey() {
        // Null until refresh has loaded or created the note.
        if (mTrailsObject != null) {
            return mTrailsObject.NoteKey;
        }

        return null;
    }

    //获取原始记事本页数
    public int getPageCount() {
        // Depends on the note record, so it needs refresh to have run first.
        return mTrailsObject.getPageCount();
    }

    //获取原始记事本的页码
    public int getPage() {
        return mPage;
    }

    /**
     * 设置画笔资源图片
     *
     * @param penResId 画笔图片ID
     */
    public void setPenIcon(int penResId) {
        if (this.mPenView == null) {
            this.mPenView = new PenView(this.getContext());
        }
        // The pen cursor keeps this drawable for every later hover position.
        this.mPenView.setPenResId(penResId);
    }

    public void setDataSaveDir(String dataSaveDir) {
        this.mDataSaveDir = dataSaveDir;
    }

    public void setTopInfoVisibility(int visibility) {
        this.mTopInfoFrame.setVisibility(visibility);
    }
    public void setTopInfo(String info) {
        // A plain message hides the recording dot, which only setTopRecordTime blinks.
        setTopInfoVisibility(VISIBLE);
        this.mRecordCircleView.setVisibility(INVISIBLE);
        this.mTopInfoTextView.setText(info);
    }
    public void setTopRecordTime(int second) {
        setTopInfoVisibility(VISIBLE);

        // Blinks the dot once per second: odd seconds show it and even seconds hide it, so 7 shows
        // and 8 hides.
        if (second % 2 == 0) {
            this.mRecordCircleView.setVisibility(INVISIBLE);
        } else {
            this.mRecordCircleView.setVisibility(VISIBLE);
        }

        if (this.mTimeShowDate != null) {
            // The seconds become milliseconds since the epoch, and with the GMT0 zone they format
            // as an elapsed time of up to 23:59:59.
            this.mTimeShowDate.setTime(second * 1000);
            String time = this.mTimeShowformat.format(this.mTimeShowDate);
            this.mTopInfoTextView.setText(time);
        }
    }
    public long getRecordTime() {
        // Returns the milliseconds last set by setTopRecordTime, for example 3725000 after a call
        // with 3725.
        return this.mTimeShowDate.getTime();
    }

    public void setSaveSnapshotDir(String saveSnapshotDir) {
        mSaveSnapshotDir = saveSnapshotDir;
    }

    /**
     * Captures the drawing area to a JPEG and returns its path. It returns null when write
     * permission is missing, in which case permission is requested with
     * REQUEST_PERMISSION_SNAPSHOT and the call has to be repeated, and also when the cache is
     * empty or the save fails.
     */
    public String saveSnapshot() {
        //检查读写权限
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //检查权限
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //注意：这个方法在用户已明确拒绝过该权限的情况下，返回true。
                //例如用户以前在弹出权限请求时，点击了"禁止"，再次申请时则返回true
                Toast.makeText(getContext(), R.string.renrador_permission_request, Toast.LENGTH_SHORT).show();
            }
            //申请授予权限
            ActivityCompat.requestPermissions((Activity)getContext(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION_SNAPSHOT);
            return null;
        }

        String filepath = null;
        View view = getDrawAreaView();
        // The earlier cache setting is remembered and restored below, so taking a snapshot leaves
        // the view's drawing-cache state as it was.
        boolean isCacheEnabled = view.isDrawingCacheEnabled();
        if (!isCacheEnabled) {
            view.setDrawingCacheEnabled(true);
        }

        Bitmap bmp = view.getDrawingCache();
        if (bmp != null) {
            // With no folder set, the file goes to the external SD card root, named from the
            // current date format plus .jpg.
            String tmpDirPath = mSaveSnapshotDir != null ? mSaveSnapshotDir : FileUtils.getExternalSdCardPath() + "/";
            String tmpFilePath = tmpDirPath + FileUtils.getDateFormatName() + ".jpg";

            if (FileUtils.saveBitmap(bmp, tmpFilePath)) {
                filepath = tmpFilePath;
            }
        }
        if(!isCacheEnabled){
            view.setDrawingCacheEnabled(false);
        }

        return filepath;
    }

    public void setInsertShape(ShapeView.ShapeModel shapeModel, boolean isFill) {
        // Choosing None goes through stopInsertShape, so any drag in progress is dropped along
        // with the mode.
        if (shapeModel == ShapeView.ShapeModel.None) {
            stopInsertShape();

        } else {
            mInsertShape = shapeModel;
            mInsertShapeIsFill = isFill;
        }
    }

    public void stopInsertShape() {
        // A shape that is partway through a drag stays in mShapeFrame at its last size; only the
        // drag state is cleared.
        mInsertShape = ShapeView.ShapeModel.None;
        mInsertStartY = -1;
        mInsertStartX = -1;
        mInsertShapeTmp = null;
        mInsertShapeIsFill = false;
    }

    public void startPhotoEdit(boolean isEdit) {
        // The thumbnails are rebuilt first, so setPhotoEditState finds one thumbnail for each
        // photo.
        initPhotoEditFrame();

        // When editing, the last child is selected, which is the topmost and most recently added
        // photo. With no photos this gives -1, and the strip stays hidden.
        int index = isEdit ? mPhotoFrame.getChildCount()-1 : -1;
        setPhotoEditState(index);

        this.mBottomScrollView.setVisibility(index >= 0 ? VISIBLE : GONE);
    }
    public void setPhotoScaleType(ImageView.ScaleType scaleType) {
        // The scale type only applies when a photo is selected; otherwise nothing happens.
        if (getIsPhotoEdit()) {
            ((PhotoView)mPhotoFrame.getChildAt(mEditPhotoIndex)).setScaleType(scaleType);
        }
    }
    public void currPhotoRotate90() {
        if (getIsPhotoEdit()) {
            ((PhotoView)mPhotoFrame.getChildAt(mEditPhotoIndex)).rotate90();
            reportPhotoChange();
        }
    }
    public void delCurrEditPhoto() {
        if (getIsPhotoEdit()) {
            View view = mPhotoFrame.getChildAt(mEditPhotoIndex);
            mPhotoFrame.removeViewAt(mEditPhotoIndex);
            reportPhotoChange();

            // Keeps the selection in range after removal: with 3 photos and index 2 selected,
            // removing one leaves 2 photos and the index moves to 1. Removing the only photo gives
            // -1, which ends editing.
            if (mEditPhotoIndex >= mPhotoFrame.getChildCount()) {
                mEditPhotoIndex = mPhotoFrame.getChildCount() - 1;
            }

            if (mTrailsManageModule != null) {
                // The view's tag is the saved file name that was set when the photo was inserted
                // or loaded, and the module removes the photo record under that name for the
                // current page.
                mTrailsManageModule.delPhoto(mPage, (String)view.getTag());
            }
            // The thumbnails are rebuilt with no selection, so their tags match the photo indices
            // again and the photo now at the index is marked for edit and highlighted.
            int index = mEditPhotoIndex;
            mEditPhotoIndex = -1;
            initPhotoEditFrame();
            setPhotoEditState(index);
        }
    }
    public boolean getIsPhotoEdit() {
        return mEditPhotoIndex >= 0;
    }

    /**
     * Marks one photo and its thumbnail as selected and clears the others. It assumes
     * mEditPhotoFrame has one child for each child of mPhotoFrame, as initPhotoEditFrame builds
     * it; an index of -1 clears them all.
     */
    private void setPhotoEditState(int index) {
        // Returning early on the same index means a caller that has rebuilt the thumbnails must
        // reset mEditPhotoIndex first, as delCurrEditPhoto does.
        if (this.mEditPhotoIndex == index) {
            return;
        }
        this.mEditPhotoIndex = index;
        for (int i=0; i<mPhotoFrame.getChildCount(); i++) {
            if (this.mEditPhotoIndex == i) {
                ((PhotoView)mPhotoFrame.getChildAt(i)).setIsEdit(true);
                ((PhotoEditSmallView)mEditPhotoFrame.getChildAt(i)).setFocused(true);
            } else {
                ((PhotoView)mPhotoFrame.getChildAt(i)).setIsEdit(false);
                ((PhotoEditSmallView)mEditPhotoFrame.getChildAt(i)).setFocused(false);
            }
        }
    }
    private void initPhotoEditFrame() {
        this.mEditPhotoFrame.removeAllViews();
        if (mPhotoFrame.getChildCount() > 0) {
            final int size = SystemUtil.dip2px(getContext(), 50);
            final int marginRight = SystemUtil.dip2px(getContext(), 8);
            // Each thumbnail is a 50dp square scaled from its photo's bitmap and tagged with its
            // Integer index, which mPhotoEditClickListener reads back on click.
            for (int i=0; i<mPhotoFrame.getChildCount(); i++) {
                PhotoView photoView = (PhotoView)mPhotoFrame.getChildAt(i);

                Bitmap bmp = BitmapUtil.zoomBitmap(photoView.getBitmap(), size);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
                layoutParams.setMargins(0, 0, marginRight, 0);

                PhotoEditSmallView imageView = new PhotoEditSmallView(getContext(), (mEditPhotoIndex == i));
                imageView.setTag(i);
                imageView.setLayoutParams(layoutParams);
                imageView.setImageBitmap(bmp);
                imageView.setOnClickListener(mPhotoEditClickListener);
                mEditPhotoFrame.addView(imageView);
            }
        }
    }
    public void updateNoteName(String noteName) {
        if (mTrailsObject != null) {
            // The cached title changes at once, so the next page label shows the new name. The
            // database row is keyed by the host's current note key.
            mTrailsObject.Title = noteName;
        }
        TrailDB.updateNoteName(getContext(), mCanvasManageInterface.getNoteKey(), noteName);
    }

    /**
     * 开始页码
     */
    public void beginPage() {
        // Jumps to the note's last stored page, refreshes the note and scene for it, then loads
        // and records that page.
        this.mPage = TrailDB.getNoteLastPage(getContext(), mCanvasManageInterface.getNoteKey());
        refresh();
        toPage(mPage);
    }
    /**
     * 首页
     */
    public void firstPage() {
        // All page moves are refused while GetTrailsTask is loading, because sync drawing is off
        // for that time.
        if (!mPenDrawView.getIsSyncDraw()) {
            return;
        }
        toPage(mTrailsObject.StartPage);
    }
    /**
     * 尾页
     */
    public void lastPage() {
        if (!mPenDrawView.getIsSyncDraw()) {
            return;
        }
        toPage(mTrailsObject.EndPage);
    }
    /**
     * 下一页
     */
    public void nextPage() {
        if (!mPenDrawView.getIsSyncDraw()) {
            return;
        }
        // There is no upper bound here: going past EndPage makes toPageSelf extend the note by one
        // page, and going below StartPage moves StartPage down the same way.
        mPage++;
        toPage(mPage);
    }
    /**
     * 上一页
     */
    public void frontPage() {
        if (!mPenDrawView.getIsSyncDraw()) {
            return;
        }
        mPage--;
        toPage(mPage);
    }
    /**
     * 删除当前页面
     * @return 是否删除当前页面成功
     */
    public boolean delCurrPage() {
        if (!mPenDrawView.getIsSyncDraw()) {
            return false;
        }
        // The last remaining page is never deleted. With pages 0 to 3 and page 3 shown, the page
        // is deleted, EndPage becomes 2, and the view moves to page 2 before reloading.
        if (mTrailsObject.getPageCount() > 1) {
            mTrailsManageModule.delPage(mPage);
            mTrailsObject.EndPage--;
            if (mPage > mTrailsObject.EndPage) {
                mPage = mTrailsObject.EndPage;
            }
            initTrails();
            return true;
        }
        return false;
    }

    /**
     * 到达指定页面
     * @param page 指定页码(从0开始记)
     */
    public void toPage(int page) {
        // Moves locally first, then records command 2 with the new page number, so the recorded
        // page change matches the page now shown.
        toPageSelf(page);
        if (mTrailsManageModule != null) {
            mTrailsManageModule.addCommand(mPage, 2);
        }
    }

    /**
     * 清除画面上显示的轨迹、形状、图片
     */
    public void cleanScreen() {
        cleanScreenSelf();
        if (mTrailsManageModule != null) {
            // Each clear records its own command code on the current page. Clearing the screen
            // records only 10, even though it also clears strokes, shapes and photos locally.
            mTrailsManageModule.addCommand(mPage, 10);
        }
    }

    /**
     * 清除画面上显示的形状
     */
    public void cleanShape() {
        cleanShapeSelf();
        if (mTrailsManageModule != null) {
            mTrailsManageModule.addCommand(mPage, 12);
        }
    }

    /**
     * 清除画面上显示的图片
     */
    public void cleanPhoto() {
        cleanPhotoSelf();
        if (mTrailsManageModule != null) {
            mTrailsManageModule.addCommand(mPage, 11);
        }
    }

    /**
     * 清除画面上显示笔迹
     */
    public void cleanTrail() {
        cleanTrailSelf();
        if (mTrailsManageModule != null) {
            mTrailsManageModule.addCommand(mPage, 13);
        }
    }

    /**
     * 开始照相
     */
    public boolean photographStart() {
        // Returns false when camera permission has to be requested with REQUEST_PERMISSION_CAMERA.
        // The host repeats the call once access is granted.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            //检查读写权限
            boolean hasPermission = (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
            if (!hasPermission) {
                //检查权限
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) getContext(),
                        Manifest.permission.CAMERA)) {
                    //注意：这个方法在用户已明确拒绝过该权限的情况下，返回true。
                    //例如用户以前在弹出权限请求时，点击了"禁止"，再次申请时则返回true
                    Toast.makeText(getContext(), R.string.renrador_permission_request, Toast.LENGTH_SHORT).show();
                }
                //申请授予权限
                ActivityCompat.requestPermissions((Activity)getContext(),
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_PERMISSION_CAMERA);
                return false;
            }
        }

        // The camera view is created only once. A second call while it is open changes nothing and
        // returns true. mIsPhotograph makes onTouchEvent ignore drawing while it is open.
        if (this.mPhotographView == null) {
            this.mPhotographView = new PhotographView(getContext());
            this.mPhotographView.setOnPhotographListener(onPhotographListener);
            initPhotographLayoutParams();

            this.addView(this.mPhotographView);
            this.mIsPhotograph = true;
        }

        return true;
    }

    /**
     * 点击照相
     */
    public boolean photographComplete() {
        // Only triggers the capture; the image arrives through onPhotographListener, which inserts
        // it and closes the camera view.
        return this.mPhotographView.photograph();
    }

    public void photographClose() {
        if (this.mPhotographView != null) {
            this.removeView(this.mPhotographView);
            this.mPhotographView.dispose();
            this.mPhotographView = null;
        }

        // The flag is cleared even when no camera view existed, so touch drawing is always allowed
        // again afterwards.
        this.mIsPhotograph = false;
    }

    //拍照界面旋转摄像头方向
    public void photographRotate() {
        if (this.mPhotographView.rotateCamera()) {
            // The layout is recomputed only when the camera actually switched, since the new
            // camera may have a different preview size.
            initPhotographLayoutParams();
        }
    }
    private void initPhotographLayoutParams() {
        FrameSizeObject sizeObject = new FrameSizeObject();
        sizeObject.frameWidth = this.mDrawAreaObject.windowWidth;
        sizeObject.frameHeight = this.mDrawAreaObject.frameHeight;
        // The camera's width and height serve as the scene size, swapped when the board is in
        // portrait. initWindowSize then fits a preview rectangle with that shape inside the area,
        // and the rectangle is centred.
        sizeObject.sceneWidth = this.mDrawAreaObject.isHorizontal() ? this.mPhotographView.getCameraWidth() : this.mPhotographView.getCameraHeight();
        sizeObject.sceneHeight = this.mDrawAreaObject.isHorizontal() ? this.mPhotographView.getCameraHeight() : this.mPhotographView.getCameraWidth();
        sizeObject.initWindowSize();

        LayoutParams layoutParams = new LayoutParams(sizeObject.windowWidth, sizeObject.windowHeight);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.mPhotographView.setLayoutParams(layoutParams);
    }

    public void insertPhoto(String photoUrl) {
        insertPhoto(photoUrl, mPage);
    }

    public boolean insertPhoto(String photoUrl, int page) {
        // Returns false without loading anything while writing is off. Otherwise it returns true
        // before the download finishes, whatever the outcome.
        if (!mIsWrite) {
            return false;
        }

        insertPhotoSelf(photoUrl, page);

        LogUtil.show(TAG, "insertPhoto:"+photoUrl);

        // When the URL yields a storage key, the module gets that key for the page. The downloaded
        // bitmap is also saved locally through insertPhoto(Bitmap, int).
        String key = QiniuConfig.tokenUrl2FileKey(photoUrl);
        if (key != null && mTrailsManageModule != null) {
            mTrailsManageModule.sendPhoto(page, key);
        }

        return true;
    }

    public boolean insertPhoto(Uri photoUri) {
        if (!mIsWrite) {
            return false;
        }

        if (photoUri != null) {
            // Decoding is bounded by the window size, so a large camera image is not loaded at
            // full resolution.
            Bitmap bmp = BitmapUtil.safeDecodeStream(getContext(), photoUri, mDrawAreaObject.windowWidth, mDrawAreaObject.windowHeight);

            //旋转图片
            String realPath = SystemUtil.getRealFilePath(getContext(), photoUri);
            // The bitmap is turned by the degree read from the file at its real path; 0 leaves it
            // as decoded.
            int degree = BitmapUtil.readPictureDegree(realPath);
            LogUtil.show(TAG, "readPictureDegree:" + degree);
            if (degree != 0) {
                bmp = BitmapUtil.rotateBitmapByDegree(bmp, degree);
            }

            return insertPhoto(bmp);
        }

        return false;
    }

    protected void toPageSelf(int page) {
        // Going outside the current range widens it by moving whichever end is passed. For
        // example, with EndPage 4, a move to page 5 makes EndPage 5.
        if (page > mTrailsObject.EndPage) {
            mTrailsObject.EndPage = page;
        }else if (page < mTrailsObject.StartPage) {
            mTrailsObject.StartPage = page;
        }
        mPage = page;
        initTrails();
    }

    private void initTrails() {
        // If a load is already running, this request is dropped rather than queued. Sync drawing
        // is turned off here, before the task starts, so a second tap cannot start a second load.
        if (mPenDrawView.getIsSyncDraw()) {
            cleanScreenSelf();
            mPenDrawView.setIsSyncDraw(false);
            new GetTrailsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void initPageInfo() {
        // Page numbers shown start at 1 from StartPage. With StartPage -2 and mPage 0 the label
        // reads "3 / count", preceded by the title and two spaces when a title exists.
        int page = mPage + (1 - mTrailsObject.StartPage);
        String pageInfo = page + " / " + mTrailsObject.getPageCount();
        if (!TextUtils.isEmpty(mTrailsObject.Title)) {
            pageInfo = mTrailsObject.Title + "  " + pageInfo;
        }
        this.mPageInfoView.setText(pageInfo);
    }

    public void setBgColor(int color) {
        setBgColorSelf(color);

        if (mTrailsManageModule != null) {
            // The colour is shown locally and then recorded through the module when there is one.
            mTrailsManageModule.addBgColor(color);
        }
    }
    public void setBgPhoto(Uri photoUri) {
        setBgPhotoSelf(photoUri);

        if (mTrailsManageModule != null) {
            // A null URI clears the background locally and records an empty background photo; any
            // other URI is also saved through the module.
            if (photoUri == null) {
                mTrailsManageModule.addBgPhoto(null);
            } else {
                mTrailsManageModule.saveBgPhoto(photoUri);
            }
        }
    }
    public void setBgResource(int resId) {
        // Only resource backgrounds, not colours or photos, are left unrecorded.
        this.mBGImageView.setBackgroundResource(resId);
    }
    public void setBgScaleType(ImageView.ScaleType scaleType) {
        this.mBGImageView.setScaleType(scaleType);
    }

    protected void setBgColorSelf(int color) {
        this.mBGImageView.setBackgroundColor(color);
    }
    protected void setBgPhotoSelf(Uri photoUri) {
        this.mBGImageView.setImageURI(photoUri);
    }
    protected void setBgPhotoSelf(Bitmap bmp) {
        this.mBGImageView.setImageBitmap(bmp);
    }
    protected void setBgPhotoSelf(String photoUrl) {
        ImageLoader.getInstance().loadImage(photoUrl, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                setBgPhotoSelf(loadedImage);
            }
        });
    }
    protected void insertPhotoSelf(String photoUrl, final int page) {
        // The download message stays in the timer bar until the load either succeeds or fails.
        setTopInfo(getContext().getString(R.string.renrador_downloading));
        ImageLoader.getInstance().loadImage(photoUrl, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                setTopInfoVisibility(GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                setTopInfoVisibility(GONE);
                // The page captured when the load began is used, so a photo that finishes after
                // the user has left that page is saved for its own page without being shown.
                insertPhoto(loadedImage, page);
            }
        });
    }
    protected void cleanScreenSelf() {
        cleanTrailSelf();
        cleanShapeSelf();
        cleanPhotoSelf();
    }
    protected void cleanTrailSelf() {
        // Code 13 is the same command that cleanTrail records, passed here to the stroke surface.
        mPenDrawView.command(13);
        // Tells the host that no pen is down. This is skipped while a page is loading.
        reportPenRouteStatus(false);
    }
    protected void cleanShapeSelf() {
        // Removes index 0 until nothing is left, releasing each shape before it is detached.
        while (mShapeFrame.getChildCount() > 0) {
            ShapeView shape = (ShapeView) mShapeFrame.getChildAt(0);
            shape.release();
            mShapeFrame.removeView(shape);
        }
    }
    protected void cleanPhotoSelf() {
        while (mPhotoFrame.getChildCount() > 0) {
            PhotoView photoView = (PhotoView) mPhotoFrame.getChildAt(0);
            photoView.release();
            mPhotoFrame.removeView(photoView);
        }
        // Photo editing ends with its photos, so no index or thumbnail points at a removed photo.
        startPhotoEdit(false);
        reportPhotoChange();
    }


    /**
     * 回放轨迹协助类
     */
    private class GetTrailsTask extends AsyncTask<Void,Boolean,List<View>> {

        @Override
        protected List<View> doInBackground(Void... params) {
            LogUtil.show(TAG, "doInBackground");

            // Sync drawing, already off from initTrails, blocks page navigation, delCurrPage,
            // initTrails and reportPenRouteStatus until the final publishProgress turns it back on.
            mPenDrawView.setIsSyncDraw(false);
            // A progress call with no values tells the host that loading has started, on the UI
            // thread.
            publishProgress();
            List<View> temps = new ArrayList<>();
            boolean isRefresh = false;

            if (mTrailsManageModule != null) {
                // Only the current page's entries are read. mPage is read from this worker thread
                // while the load runs.
                List<TrailsObject> trailsList = mTrailsManageModule.getTrails(mPage);
                if (trailsList != null && trailsList.size() > 0) {
                    LogUtil.show(TAG, "initTrails size:" + trailsList.size());

                    for (TrailsObject trails : trailsList) {
                        // Every entry takes the note's device type, so replayed points map through
                        // the same scene as the note.
                        trails.DeviceType = mTrailsObject.DeviceType;
                        // Type 0 entries are strokes and are drawn straight onto the stroke
                        // surface. Type 1 entries are photos, and their views are collected to be
                        // added on the UI thread. Any other type is skipped.
                        switch (trails.Type) {
                            case 0: // 笔迹
                                drawLine(trails);
                                break;

                            case 1: // 图片
                                if (trails.Data != null && trails.Data.size() > 0) {
                                    PhotoView photoView = trailToPhotoView((TrailPhotoObject) trails.Data.get(0));
                                    if (photoView != null) {
                                        temps.add(photoView);
                                    }
                                }
                                break;
                        }
                    }

                    // True when at least one entry did not become a photo view. For example, 5
                    // entries with 2 photos gives true, so the surface is redrawn to show the
                    // replayed strokes.
                    isRefresh = (trailsList.size() > temps.size());
                }
            }

            // The final progress call always has one value, so sync drawing is always turned back
            // on, even for an empty page.
            publishProgress(isRefresh);
            return temps;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            if (values.length > 0) {
                LogUtil.show(TAG, "onProgressUpdate");
                // Sync drawing is turned on here, on the UI thread, before the photos are added in
                // onPostExecute.
                mPenDrawView.setIsSyncDraw(true);
                if (values[0]) {
                    mPenDrawView.invalidate();
                    reportPenRouteStatus(false);
                }

            } else if (mCanvasManageInterface != null) {
                mCanvasManageInterface.onTrailsLoading(true);
            }
        }

        @Override
        protected void onPostExecute(List<View> photos) {
            LogUtil.show(TAG, "onPostExecute");
            // Photos go into mPhotoFrame here because views can only be added on the UI thread.
            if (photos.size() > 0) {
                for (View view : photos) {
                    mPhotoFrame.addView(view);
                }
                reportPhotoChange();
            }
            // Each load ends by updating the page label and telling the host that loading is over.
            initPageInfo();

            if (mCanvasManageInterface != null) {
                mCanvasManageInterface.onTrailsLoading(false);
            }
        }
    }

    protected void reportPenRouteStatus(boolean isHasPenDown) {
        // Pen state is only reported outside loading, so strokes replayed from storage do not look
        // like live pen activity to the host.
        if (mPenDrawView.getIsSyncDraw() && mCanvasManageInterface != null) {
            mCanvasManageInterface.onPenRouteStatus(isHasPenDown);
        }
    }

    /**
     * 有图片编辑状态有改变,子类可重写
     */
    protected void reportPhotoChange() {
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each early false leaves the event unconsumed, so no strokes are drawn while the camera
        // is open, while writing is off, or while a photo is being edited.
        if (this.mIsPhotograph) {
            return false;
        }

        if (!mIsWrite) {
            return false;
        }

        if (mEditPhotoIndex >= 0) {
            return false;
        }

        for (int index=0; index<event.getPointerCount(); index++) {
            // Each finger gets its own stroke key, built from the touch device ident and the
            // pointer id, so two fingers draw two separate lines.
            String key = DeviceType.TOUCH.getDeviceIdent() + event.getPointerId(index);
            // The masked action is compared. ACTION_UP and ACTION_CANCEL count as "not routing" for
            // every pointer in this event, a pointer up only for the pointer that went up.
            int action = event.getActionMasked();
            boolean isRoute = (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
                    || (action == MotionEvent.ACTION_POINTER_UP && index != event.getActionIndex()));

            float pressure = event.getPressure(index);
            // Light touches are raised by 0.5 and harder ones are left as they are: 0.3 becomes
            // 0.8, while 1.0 stays 1.0. The result multiplies the host's pen weight.
            if (pressure < 1) { // 画更平滑一些
                pressure += 0.5f;
            }
            // Coordinates become relative to the drawing window by removing its left and top
            // offsets within the view.
            float x = event.getX(index) - mDrawAreaObject.windowLeft;
            float y = event.getY(index) - mDrawAreaObject.windowTop;

            float penWeight = mCanvasManageInterface.getPenWeight() * pressure;
            touchDraw(key, x, y, penWeight, isRoute);
        }

        return true;
    }

    private void touchDraw(String key, float windowX, float windowY, float penWeight, boolean isRoute) {
        // In shape mode only the shape is built; no stroke is drawn and nothing is recorded to the
        // trail module.
        if (mInsertShape != ShapeView.ShapeModel.None) {
            insertShape(windowX, windowY, isRoute);

        } else {
            touchDrawLine(key, windowX, windowY, penWeight, isRoute);
            addTrail(key, windowX, windowY, penWeight, isRoute);
        }
    }

    public void addTrail(String key, float windowX, float windowY, float penWeight, boolean isRoute) {
        // Window coordinates are converted back into scene coordinates for the current window
        // size, so the stored point can be replayed at any later canvas size.
        PointObject pointObject = new PointObject(mDrawAreaObject.sceneType, windowX, windowY, mDrawAreaObject.windowWidth, mDrawAreaObject.windowHeight);

        TrailObject obj = new TrailObject();
        obj.k = key;
        obj.x = pointObject.originalX;
        obj.y = pointObject.originalY;
        // A positive rubber width is stored as the weight with colour 0, and drawLine(PointObject)
        // replays colour 0 as an erase stroke.
        float rubberW = mCanvasManageInterface.getIsRubber();
        if (rubberW > 0) {
            obj.w = rubberW;
            obj.color = 0;
        } else {
            obj.w = penWeight;
            obj.color = mCanvasManageInterface.getPenColor();
        }
        obj.page = mPage;
        obj.isDown = isRoute;
        mTrailsManageModule.addTrail(obj);
    }

    public void addTrail(PointObject pointObject) {
        TrailObject obj = new TrailObject();
        obj.k = pointObject.key;
        obj.x = pointObject.originalX;
        obj.y = pointObject.originalY;
        float rubberW = mCanvasManageInterface.getIsRubber();
        if (rubberW > 0) {
            obj.w = rubberW;
            obj.color = 0;
        } else {
            // Pen points are weighted by the host weight times the pressure reported by the pen.
            obj.w = mCanvasManageInterface.getPenWeight() * pointObject.pressure;
            obj.color = mCanvasManageInterface.getPenColor();

            // Very light pressure is floored: a weight of 2 at pressure 0.05 gives 0.1, which is
            // stored as 0.2.
            if (obj.w < 0.2f) {
                obj.w = 0.2f;
            }
        }
        obj.page = mPage;
        obj.isDown = pointObject.isRoute;
        mTrailsManageModule.addTrail(obj);
    }

    private Runnable mSizeChangedRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.show(TAG, "mSizeChangedRunnable");
            // mFrame is set to the window size computed in onSizeChanged, then the stroke bitmap
            // is set up for that size.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mFrame.getLayoutParams();
            layoutParams.width = mDrawAreaObject.windowWidth;
            layoutParams.height = mDrawAreaObject.windowHeight;
            mFrame.setLayoutParams(layoutParams);
            // The page is reloaded only when initBitmap reports true, so the strokes are redrawn
            // onto the new bitmap.
            if (mPenDrawView.initBitmap(mDrawAreaObject.windowWidth, mDrawAreaObject.windowHeight)) {
                initTrails();
            }

            if (mCanvasManageInterface != null) {
                // The host is told the final window size and scene after every size change,
                // whether or not the page was reloaded.
                mCanvasManageInterface.onCanvasSizeChanged(mDrawAreaObject.windowWidth, mDrawAreaObject.windowHeight, mDrawAreaObject.sceneType);
            }
        }
    };

    /**
     * 还原点的轨迹(即原始坐标)
     *
     * @param trailObject 轨迹对象
     */
    private void drawLine(TrailsObject trailObject) {
        // Every point is drawn as pen-down in the stroke's colour. The last point is then drawn
        // again with the pen up to end the line, so a stroke of n points gives n+1 calls.
        if (trailObject != null && trailObject.Data != null && trailObject.Data.size() > 0) {
            TrailObject line = null;
            for (int i = 0; i < trailObject.Data.size(); i++) {
                line = (TrailObject) trailObject.Data.get(i);
                line.color = trailObject.Color;
                line.isDown = true;
                drawLine(line);
            }
            line.isDown = false;
            drawLine(line);
        }
    }

    public void drawLine(TrailObject trail) {
        // The stored point is wrapped with the current scene so its scene coordinates map to this
        // window.
        PointObject pointObject = new PointObject(trail);
        pointObject.setSceneType(mDrawAreaObject.sceneType);
        drawLine(pointObject);
    }

    public void drawLine(PointObject pointObject) {
        reportPenRouteStatus(pointObject.isRoute);

        // The target size is the window times the bitmap scale, so the window coordinates returned
        // below are in bitmap pixels.
        pointObject.windowWidth = mDrawAreaObject.windowWidth*PenDrawView.VALUE_BITMAP_SCALE;
        pointObject.windowHeight = mDrawAreaObject.windowHeight*PenDrawView.VALUE_BITMAP_SCALE;

        float x = pointObject.getWindowX();
        float y = pointObject.getWindowY();
        float penWeight = 0;
        // A stored weight is used when present, scaled to the bitmap; otherwise the host weight
        // times the point's pressure is used.
        if (pointObject.weight > 0) {
            penWeight = pointObject.weight*PenDrawView.VALUE_BITMAP_SCALE;
        } else {
            penWeight = mCanvasManageInterface.getPenWeight()*PenDrawView.VALUE_BITMAP_SCALE * pointObject.pressure;
        }
        Paint paint;
        // && binds tighter than ||, so this reads as: colour 0, or the MAX_VALUE colour while the
        // rubber is on. Colour 0 erases at the point's own weight, and the other case uses the
        // host rubber width.
        if (pointObject.color == 0 || pointObject.color == Integer.MAX_VALUE && mCanvasManageInterface.getIsRubber() > 0) {
            paint = getErasePaint();

            //兼容底层0为橡皮擦
            if (pointObject.color == 0) {
                paint.setStrokeWidth(penWeight);
            } else {
                paint.setStrokeWidth(mCanvasManageInterface.getIsRubber());
            }

        } else {
            paint = getPenPaint();
            paint.setStrokeWidth(penWeight);
            // MAX_VALUE keeps the host's current pen colour that getPenPaint already set; any
            // other value is the stroke's stored colour.
            if (pointObject.color != Integer.MAX_VALUE) {
                paint.setColor(pointObject.color);
            }
        }

        // Touch-recorded points are replayed with the touch pen model; points from any other
        // device use the host's current pen model.
        mPenDrawView.drawLine(
                pointObject.key,
                x,
                y,
                pointObject.isRoute,
                paint,
                pointObject.getDeviceType() == DeviceType.TOUCH ? PenDrawView.PenModel.Touch : mCanvasManageInterface.getPenModel());
    }

    /**
     * 触摸画线
     *
     * @param key          画笔Key
     * @param windowX      X坐标
     * @param windowY      Y坐标
     * @param penWeight    笔的粗细
     * @param isHasPenDown 是否落笔
     */
    public void touchDrawLine(String key, float windowX, float windowY, float penWeight, boolean isHasPenDown) {
        float rubberPenWeight = 0;
        // Without a host the rubber width is 0, so the touch draws in ink.
        if (mCanvasManageInterface != null) {
            rubberPenWeight = mCanvasManageInterface.getIsRubber();
        }
        touchDrawLine(key, windowX, windowY, penWeight, isHasPenDown, rubberPenWeight);
    }
    public void touchDrawLine(String key, float windowX, float windowY, float penWeight, boolean isHasPenDown, float rubberPenWeight) {
        reportPenRouteStatus(isHasPenDown);
        // Same 1.6 factor as drawLine(PointObject), so touch strokes and pen strokes land on the
        // same surface scale, and the rubber erases as wide as its stored points replay.
        windowX = windowX * PenDrawView.VALUE_BITMAP_SCALE;
        windowY = windowY * PenDrawView.VALUE_BITMAP_SCALE;
        penWeight = penWeight * PenDrawView.VALUE_BITMAP_SCALE;
        rubberPenWeight = rubberPenWeight * PenDrawView.VALUE_BITMAP_SCALE;

        Paint paint;
        // A positive rubber width switches the stroke to the erase paint at that width; otherwise
        // the pen paint is used at the pressure weight.
        if (rubberPenWeight > 0) {
            paint = getErasePaint();
            paint.setStrokeWidth(rubberPenWeight);
        } else {
            paint = getPenPaint();
            paint.setStrokeWidth(penWeight);
        }

        mPenDrawView.drawLine(key, windowX, windowY, isHasPenDown, paint, PenDrawView.PenModel.Touch);
    }

    private void insertShape(float windowX, float windowY, boolean isHasPenDown) {
        if (isHasPenDown) {
            // The first pen-down point of a drag fixes the start corner and adds a new shape with
            // the current fill and pen colour. Later pen-down points resize that shape from the
            // start to the current point.
            if (mInsertStartX < 0 && mInsertStartY < 0) {
                mInsertStartX = windowX;
                mInsertStartY = windowY;
                ShapeView shapeView = new ShapeView(getContext(), mInsertShape);
                shapeView.setIsFill(mInsertShapeIsFill);
                shapeView.setPaint(getPenPaint());
                mShapeFrame.addView(shapeView);
                mInsertShapeTmp = shapeView;

            } else if(mInsertShapeTmp != null) {
                mInsertShapeTmp.setSize(mInsertStartX, mInsertStartY, windowX, windowY);
            }

        } else if (mInsertShapeTmp != null) {
            // Lifting ends the shape, wherever it started (a start in the margin left of or above
            // the window is negative). It stays in mShapeFrame but is not recorded to
            // mTrailsManageModule.
            mInsertStartY = -1;
            mInsertStartX = -1;
            mInsertShapeTmp = null;
        }
    }

    public boolean insertPhoto(Bitmap bitmap) {
        return insertPhoto(bitmap, mPage);
    }
    public boolean insertPhoto(Bitmap bitmap, int page) {
        return insertPhoto(bitmap, page, ImageView.ScaleType.FIT_CENTER);
    }
    public boolean insertPhoto(Bitmap bitmap, int page, ImageView.ScaleType scaleType) {
        // Refused when there is no bitmap or before the first size pass, since the photo's size
        // limits come from the window.
        if (bitmap != null && mDrawAreaObject.windowWidth > 0 && mDrawAreaObject.windowHeight > 0) {
            PhotoView photo = new PhotoView(getContext(), bitmap);
            photo.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            photo.setLimitSize(mDrawAreaObject.windowWidth, mDrawAreaObject.windowHeight);
            photo.setScaleType(scaleType);

            // Only photos for the page on screen are shown; photos for other pages are saved
            // without being displayed.
            if (page == mPage) {
                mPhotoFrame.addView(photo);
                reportPhotoChange();
            }
            if (mTrailsManageModule != null) {
                String fileName = null;

                // The bitmap is written under the save folder plus the note key, named by the
                // current time in milliseconds. A missing folder or a failed write leaves no file
                // name.
                if (StringUtil.isNotEmpty(mDataSaveDir)) {
                    String tmpDirPath = mDataSaveDir + mCanvasManageInterface.getNoteKey() + "/";
                    if (FileUtils.isDirectory(tmpDirPath)) {
                        fileName = System.currentTimeMillis() + ".jpg";
                        if (!FileUtils.saveBitmap(bitmap, tmpDirPath + fileName)) {
                            fileName = null;
                        }

                    }
                }

                // Only a photo with a saved file gets a tag, a change listener and a record, since
                // trailToPhotoView reloads photos from that file name.
                if (StringUtil.isNotEmpty(fileName)) {
                    photo.setTag(fileName);
                    // Moves, scales and rotations are saved as for a photo loaded with the page.
                    photo.setOnPhotoChangeListener(onPhotoChangeListener);
                    saveLocalPhoto(photo, page);
                }
            }
            // true means the photo was accepted, even if no file or record could be saved for it.
            return true;
        }

        return false;
    }


    private View.OnClickListener mPhotoEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                // The thumbnail's Integer tag is its photo index, so a click selects that photo
                // for editing.
                setPhotoEditState((Integer) v.getTag());
            }
        }
    };
    private PhotographView.OnPhotographListener onPhotographListener = new PhotographView.OnPhotographListener() {
        @Override
        public void onPhotographComplete(Bitmap bitmap) {
            if (bitmap != null) {
                // A null result just closes the camera view without inserting anything.
                insertPhoto(bitmap);
            }
            photographClose();
        }
    };
    private PhotoView trailToPhotoView(TrailPhotoObject photoObject) {
        PhotoView photo = null;
        if (photoObject != null && mTrailsManageModule != null) {
            // The stored size is in scene units. Multiplying by the window scale gives pixels;
            // this reverses the division done in saveLocalPhoto.
            int w = (int) (photoObject.w * mDrawAreaObject.getWindowScale());
            int h = (int) (photoObject.h * mDrawAreaObject.getWindowScale());
            PointObject pointObject = new PointObject();
            pointObject.setSceneType(mDrawAreaObject.sceneType);
            pointObject.originalX = photoObject.x;
            pointObject.originalY = photoObject.y;
            pointObject.windowWidth = mDrawAreaObject.windowWidth;
            pointObject.windowHeight = mDrawAreaObject.windowHeight;

            // The file is read from the same folder and note key that insertPhoto wrote to, with
            // the stored name, and is decoded at the stored size.
            String url = "file://" + mDataSaveDir + mCanvasManageInterface.getNoteKey() + "/" + photoObject.k;
            Bitmap bmp = BitmapUtil.safeDecodeStream(getContext(), Uri.parse(url), w, h);

            if (bmp != null) {
                photo = new PhotoView(getContext(), bmp);
                photo.setTag(photoObject.k);
                photo.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The photo is placed at its stored scene position, converted to window pixels,
                // inside the window bounds.
                photo.setImageSize((int)pointObject.getWindowX(), (int)pointObject.getWindowY(), w, h, mDrawAreaObject.windowWidth, mDrawAreaObject.windowHeight);
                photo.setOnPhotoChangeListener(onPhotoChangeListener);
            }
        }

        return photo;
    }

    private void saveLocalPhoto(PhotoView photo, int page) {
        float windowWidth = photo.getImageWidth();
        float windowHeight = photo.getImageHeight();
        float windowX = photo.getStartX();
        float windowY = photo.getStartY();
        // The photo's window start position is converted into scene coordinates, in the same way
        // as stroke points.
        PointObject pointObject = new PointObject(mDrawAreaObject.sceneType, windowX, windowY, mDrawAreaObject.windowWidth, mDrawAreaObject.windowHeight);

        // Sizes are stored in scene units: with a window scale of 2, a photo 400 pixels wide is
        // saved as 200 and later reloaded as 400.
        mTrailsManageModule.savePhoto(page, pointObject.originalX, pointObject.originalY, windowWidth/mDrawAreaObject.getWindowScale(), windowHeight/mDrawAreaObject.getWindowScale(), photo.getRotate(), (String)photo.getTag());

        // Saving a photo to a page outside the current range widens the note's range, and the page
        // label is refreshed to match.
        if (page > mTrailsObject.EndPage) {
            mTrailsObject.EndPage = page;
        }else if (page < mTrailsObject.StartPage) {
            mTrailsObject.StartPage = page;
        }
        initPageInfo();
    }

    private PhotoView.OnPhotoChangeListener onPhotoChangeListener = new PhotoView.OnPhotoChangeListener() {
        @Override
        public void change(PhotoView photo) {
            LogUtil.show(TAG, String.format("onPhotoChangeListener k:%1$s", photo.getTag()));
            // Each move, scale or rotation saves the photo again on the current page under the
            // same file name tag.
            saveLocalPhoto(photo, mPage);
        }
    };
    private Listeners.OnPointChangeListener onPointChangeListener = new Listeners.OnPointChangeListener() {
        @Override
        public void change(PointObject pointObject) {
            // A pen leaving range hides the cursor; any other point moves it to the point's window
            // position. The cursor is redrawn in both cases.
            if (pointObject.isLeave) {
                mPenView.hide();

            } else {
                pointObject.windowWidth = mDrawAreaObject.windowWidth;
                pointObject.windowHeight = mDrawAreaObject.windowHeight;

                mPenView.setX(pointObject.getWindowX());
                mPenView.setY(pointObject.getWindowY());
                mPenView.setIsRoute(pointObject.isRoute);
                mPenView.setPenModel(mCanvasManageInterface.getPenModel());
            }
            mPenView.postInvalidate();

            if (!mIsWrite) {
                return;
            }

            // Pen-down points are always drawn and recorded. Pen-up points are only drawn and
            // recorded when that key was down, which records exactly one lift per stroke.
            if (pointObject.isRoute) { //有笔触
                if (!mRouteList.contains(pointObject.key)) {
                    mRouteList.add(pointObject.key);
                }
                drawLine(pointObject);
                addTrail(pointObject);

            } else if (mRouteList.contains(pointObject.key)) {
                mRouteList.remove(pointObject.key);
                drawLine(pointObject);
                addTrail(pointObject);
            }
        }

        @Override
        public void onButClick(int code) {
        }
    };

    private Paint getPenPaint() {
        Paint paint = new Paint();
        // A new paint is built for each call, so the colour and width set on one stroke never
        // carry over to the next.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(mCanvasManageInterface.getPenColor());
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        return paint;
    }
    private Paint getErasePaint() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.TRANSPARENT);
        paint.setAlpha(0);
        // DST_IN with a zero-alpha source keeps destination pixels only where the source is
        // opaque, so what this paint covers is cleared to transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        return paint;
    }


    /**
     * Methods the host provides for the board: the current pen settings, the user and the note
     * key, and callbacks for size changes, pen up or down, and page loading start and end.
     */
    public interface CanvasManageInterface {

        PenDrawView.PenModel getPenModel();
        float getPenWeight();
        int getPenColor();
        /**
         * Returns the rubber width; a value above 0 means the rubber is on and gives the erase
         * width.
         */
        float getIsRubber();
        long getCurrUserId();
        String getNoteKey();
        void onCanvasSizeChanged(int width, int height, SceneType sceneType);
        void onPenRouteStatus(boolean isHasPenDown);

        void onTrailsLoading(boolean isLoading);
    }
}
