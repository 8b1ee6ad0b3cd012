/*
 * Hosts a drawing board: a centred draw area stacking a background image, movable photos, a bitmap
 * ink layer, a pen cursor and a page label, with a photo thumbnail bar, a status bar and a prompt
 * layer on top. The hosting Context must implement CanvasManageInterface, which supplies pen
 * settings, orientation and the note key and receives BoardEvents. Finger touches reach the ink
 * through onTouchEvent and pen points through onPointChangeListener; each point is drawn into
 * PenDrawView and stored by TrailsManageModule for mPage. refresh sets up the note before paging
 * or drawing, and onSizeChanged fits the window before GetTrailsTask replays a page.
 */
package cn.renrador.core.widget;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.renrador.core.PenManage;
import cn.renrador.core.R;
import cn.renrador.core.module.PenDrawUtil;
import cn.renrador.core.module.TrailsManageModule;
import cn.renrador.core.services.PenService;
import cn.renrador.core.services.SmartPenService;
import cn.renrador.core.services.UsbPenService;
import cn.renrador.core.widget.PenDrawView.PenModel;
import cn.renrador.core.widget.ShapeView.ShapeModel;
import cn.renrador.model.FrameSizeObject;
import cn.renrador.model.PointObject;
import cn.renrador.model.db.DaoSession;
import cn.renrador.model.entity.DeviceEntity;
import cn.renrador.model.entity.NoteEntity;
import cn.renrador.model.entity.TrailEntity;
import cn.renrador.model.entity.TrailPhotoEntity;
import cn.renrador.model.entity.TrailsEntity;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.model.symbol.SceneType;
import cn.renrador.utils.BitmapUtil;
import cn.renrador.utils.FileUtils;
import cn.renrador.utils.LogUtil;
import cn.renrador.utils.StringUtil;
import cn.renrador.utils.SystemUtil;
import cn.renrador.utils.UriDecoder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class WhiteBoardView extends RelativeLayout {
    public final static String TAG = WhiteBoardView.class.getSimpleName();
    /**
     * Request codes passed to requestPermissions by saveSnapshot and photographStart; the
     * Activity's permission result callback receives the same code, and the action has to be
     * called again after the grant.
     */
    public static final int REQUEST_PERMISSION_SNAPSHOT = 16;
    public static final int REQUEST_PERMISSION_CAMERA = 17;
    /**
     * Created in initViews, or lazily by getPenManage when initViews returned early; shut down in
     * dispose. refresh reads its service tag and connected device type.
     */
    protected PenManage mPenManage;
    /**
     * Integer.MIN_VALUE means no page chosen yet, so only the first refresh loads the note's last
     * shown page; after that, paging sets it directly.
     */
    protected int mPage = Integer.MIN_VALUE;
    /**
     * Draw-area container. Its size is replaced with the fitted window size by
     * mInitPenViewBitmapRunnable, and it is the view captured by saveSnapshot.
     */
    private RelativeLayout mFrame;
    private FrameLayout mPromptFrame;
    /**
     * Holds only PhotoView children, one per photo on the current page; a child's position here is
     * the index used by mEditPhotoIndex and by the thumbnail tags.
     */
    private RelativeLayout mPhotoFrame;
    private RelativeLayout mInfoView;
    private PhotographView mPhotographView;
    /**
     * Thumbnail row inside mBottomScrollView; its i-th child is the PhotoEditSmallView for the
     * i-th child of mPhotoFrame, so both must be rebuilt together.
     */
    private LinearLayout mEditPhotoFrame;
    private HorizontalScrollView mBottomScrollView;
    private RelativeLayout mTopInfoFrame;
    /**
     * Base folder for note data. getNoteDataSaveDir appends the note key directly with no
     * separator in between, so this value needs its own trailing separator.
     */
    private String mDataSaveDir;
    protected String mSaveSnapshotDir;
    /**
     * Keys of pen strokes currently down. An up point is drawn and stored only when its key is
     * listed here, so an up without a preceding down leaves nothing.
     */
    private ArrayList<String> mRouteList = new ArrayList<>();
    private NoWriteView mNoWriteView;
    private RubberView mRubberView;
    private PenView mPenView;
    /**
     * While not None, touchDraw sends touch points to insertShape instead of drawing ink or
     * storing trails.
     */
    private ShapeModel mInsertShape = ShapeModel.None;
    private PenDrawView mPenDrawView;
    private ImageView mBGImageView;
    private TextView mPageInfoView;
    private TextView mTopInfoTextView;
    private ShapeView mRecordCircleView;
    /**
     * When false, finger touches only drive the no-write prompt, unless the host's rubber is on,
     * in which case erasing by touch still works.
     */
    protected boolean mIsTouchWrite;
    /**
     * Gates touch drawing, pen drawing and every insertPhoto overload.
     */
    protected boolean mIsWrite = true;
    protected boolean mIsPhotograph;
    /**
     * Set once onSizeChanged has fitted the window to a known scene size; initPenView does nothing
     * until then.
     */
    protected boolean mIsDrawAreaComplete;
    /**
     * True from initTrails until GetTrailsTask's final progress update. Meanwhile page navigation
     * returns at once and reportPenRouteStatus sends nothing.
     */
    protected boolean isTrailsLoading;
    private boolean mInsertShapeIsFill = false;
    /**
     * Index in mPhotoFrame of the photo being edited, or -1 when none; while it is at least 0,
     * onTouchEvent leaves touches to the child views.
     */
    private int mEditPhotoIndex = -1;
    private float mInsertStartX = -1;
    private float mInsertStartY = -1;
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat mTimeShowformat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Read by setTopRecordTime and getRecordTime; dispose sets it to null.
     */
    protected Date mTimeShowDate = new Date();
    /**
     * Holds the scene type and size, the view size (frameWidth, frameHeight) and the fitted window
     * size and offsets (windowLeft, windowTop). Stored points are in scene units and are converted
     * to window pixels through it. dispose sets it to null.
     */
    private FrameSizeObject mDrawAreaObject = new FrameSizeObject();
    private DaoSession mDaoSession;
    /**
     * Created on the first refresh with mDaoSession, so setDaoSession has to come before refresh.
     * Until then it is null, and the recording methods return null.
     */
    protected TrailsManageModule mTrailsManageModule;
    /**
     * The hosting Context itself, cast in initViews.
     */
    protected CanvasManageInterface mCanvasManageInterface;

    /**
     * Every constructor builds the view tree through initViews, so inflation fails unless the
     * Context implements CanvasManageInterface.
     */
    public WhiteBoardView(Context context) {
        super(context);
        initViews();
    }

    public WhiteBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public WhiteBoardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Releases the pen manager, the trails module, the ink view and all photos. mDrawAreaObject,
     * mTimeShowDate and mPenDrawView are left null, so any later call that reads them meets null.
     */
    public void dispose() {
        mTimeShowDate = null;
        mDrawAreaObject = null;
        mIsDrawAreaComplete = false;
        if (mPenManage != null)
            mPenManage.shutdown();
        if (mTrailsManageModule != null) {
            mTrailsManageModule.dispose();
            mTrailsManageModule = null;
        }
        if (mPenDrawView != null) {
            mPenDrawView.dispose();
            mPenDrawView = null;
        }
        disposePhotoViews();
    }

    /**
     * Child 0 is taken until the frame is empty, so indices never shift under the loop; each
     * PhotoView frees its resources before it is detached.
     */
    private void disposePhotoViews() {
        if (mPhotoFrame != null) {
            while (mPhotoFrame.getChildCount() > 0) {
                PhotoView view = ((PhotoView) mPhotoFrame.getChildAt(0));
                view.release();
                mPhotoFrame.removeView(view);
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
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

        if (w > 0 && h > 0 && mDrawAreaObject.getSceneWidth() > 0 && mDrawAreaObject.getSceneHeight() > 0) {
            if (mDrawAreaObject.frameWidth != w || mDrawAreaObject.frameHeight != h) {
                mDrawAreaObject.frameWidth = w;
                mDrawAreaObject.frameHeight = h;
                mDrawAreaObject.initWindowSize();
                mIsDrawAreaComplete = true;
                // The bar is inset by the window's left offset plus 8 px on each side, so the
                // thumbnails line up with the centred window rather than the full view width.
                mBottomScrollView.setPadding(mDrawAreaObject.windowLeft + 8, 8, mDrawAreaObject.windowLeft + 8, 8);
                LogUtil.show(TAG, "sceneWidth:" + mDrawAreaObject.getSceneWidth() + ",sceneHeight:" + mDrawAreaObject.getSceneHeight());
                LogUtil.show(TAG, "windowWidth:" + mDrawAreaObject.windowWidth + ",windowHeight:" + mDrawAreaObject.windowHeight);

                initPenView();
            }
        }
    }

    /**
     * Fails fast when the Context is not a CanvasManageInterface. When the host wants a horizontal
     * board and the device is not in landscape, it returns before creating anything, so mPenManage
     * and every child view stay null in that case.
     */
    protected void initViews() {
        if (getContext() instanceof CanvasManageInterface) {
            mCanvasManageInterface = (CanvasManageInterface) getContext();
        } else {
            throw new RuntimeException(getContext().toString() + " must implement CanvasManageInterface");
        }
        if (mCanvasManageInterface == null) {
            return;
        }
        boolean isHorizontal = mCanvasManageInterface.getIsHorizontal();
        LogUtil.show(TAG, "isHorizontal:" + isHorizontal);
        if (isHorizontal && getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }
        mPenManage = new PenManage(getContext());
        mTimeShowformat.setTimeZone(TimeZone.getTimeZone("GMT0"));
        LogUtil.show(TAG, "initCanvasInfo");
        /**
         * 基础 容器
         */
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);
        this.setGravity(Gravity.CENTER);
        this.setDrawingCacheBackgroundColor(ContextCompat.getColor(getContext(), R.color.renrador_bg_note));

        /**
         * 画板内容 容器
         */
        if (mFrame == null)
            mFrame = new RelativeLayout(getContext());
        if (mBGImageView == null)
            mBGImageView = new ImageView(getContext());//ImageView
        if (mPhotoFrame == null)
            mPhotoFrame = new RelativeLayout(getContext());//RelativeLayout
        if (mPenDrawView == null)
            mPenDrawView = new PenDrawView(getContext());//PenDrawView
        if (mPenView == null)
            mPenView = new PenView(getContext());//PenView
        if (mInfoView == null)
            mInfoView = new RelativeLayout(getContext());//RelativeLayout


        mBGImageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        mPhotoFrame.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        mPenDrawView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        mInfoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        mFrame.removeAllViews();
        mFrame.setDrawingCacheBackgroundColor(ContextCompat.getColor(getContext(), R.color.renrador_bg_note));
        mFrame.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.renrador_bg_note));
        // Add order is drawing order: background at the bottom, then photos, the ink bitmap, the
        // pen cursor and the page-info layer on top, so ink covers photos and the cursor covers
        // ink.
        mFrame.addView(mBGImageView);
        mFrame.addView(mPhotoFrame);
        mFrame.addView(mPenDrawView);
        mFrame.addView(mPenView);
        mFrame.addView(mInfoView);
        this.addView(mFrame);

        // mFrame starts at full size and centred. The runnable later shrinks it to the fitted
        // window, which leaves margins when the scene's aspect differs from the view's.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.mFrame.setLayoutParams(params);

        /**
         * 底部编辑栏
         */
        mEditPhotoFrame = new LinearLayout(getContext());
        mEditPhotoFrame.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mBottomScrollView = new HorizontalScrollView(getContext());
        mBottomScrollView.setLayoutParams(params);
        mBottomScrollView.setPadding(8, 8, 8, 8);
        mBottomScrollView.setBackgroundColor(0x99000000);
        mBottomScrollView.addView(mEditPhotoFrame);
        mBottomScrollView.setVisibility(View.GONE);

        /**
         * 顶部录制指示标
         */
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);
        // The record dot is 20 dp square, converted to pixels for this screen's density.
        int size = SystemUtil.dip2px(getContext(), 20);

        //Params
        params = new RelativeLayout.LayoutParams(size, size);
        params.setMargins(0, 0, 10, 0);
        //圆点
        mRecordCircleView = new ShapeView(getContext(), ShapeModel.Circle);
        mRecordCircleView.setIsFill(true);
        mRecordCircleView.setPaint(paint);
        mRecordCircleView.setSize(size / 2, size / 2, size, size);
        mRecordCircleView.setLayoutParams(params);
        //时间显示
        mTopInfoTextView = new TextView(getContext());
        mTopInfoTextView.setTextColor(Color.WHITE);
        mTopInfoTextView.setTextSize(12f);
        mTopInfoTextView.setText("00:00:00");
        mTopInfoTextView.setGravity(Gravity.CENTER);
        mTopInfoTextView.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, size));
        //布局
        LinearLayout topInfoFrame = new LinearLayout(getContext());
        topInfoFrame.setOrientation(LinearLayout.HORIZONTAL);
        topInfoFrame.addView(mRecordCircleView);
        topInfoFrame.addView(mTopInfoTextView);

        //Params
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        //容器
        mTopInfoFrame = new RelativeLayout(getContext());
        mTopInfoFrame.setLayoutParams(params);
        mTopInfoFrame.setPadding(8, 10, 8, 10);
        mTopInfoFrame.setGravity(Gravity.CENTER);
        mTopInfoFrame.setBackgroundColor(0x66000000);
        mTopInfoFrame.addView(topInfoFrame);
        mTopInfoFrame.setVisibility(View.GONE);

        /**
         * 提示信息 容器
         */
        mPromptFrame = new FrameLayout(getContext());
        mPromptFrame.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // Added after mFrame, so the bars and the prompt layer draw over the board; a camera
        // preview added later by photographStart lies above all of them.
        this.addView(mBottomScrollView);
        this.addView(mTopInfoFrame);
        this.addView(mPromptFrame);

        /**
         * 页码显示器
         */
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(8, 8, 10, 6);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mPageInfoView = new TextView(getContext());//TextView
        mPageInfoView.setLayoutParams(params);
        mPageInfoView.setTextColor(0xFFAAAAAA);
        mPageInfoView.setTextSize(12);
        mInfoView.addView(mPageInfoView);
    }

    /**
     * The 100 ms delay lets the layout pass settle before the runnable resizes mFrame and
     * allocates the ink bitmap. Calls made before the draw area is fitted are dropped, and
     * onSizeChanged calls this again once it is.
     */
    public void initPenView() {
        if (mIsDrawAreaComplete) {
            postDelayed(mInitPenViewBitmapRunnable, 100);//等待画板容器初始化完成
        }
    }

    /**
     * Binds the pen listener, chooses the scene type and opens or creates the note for the host's
     * key. It has to run before paging, drawing or inserting photos, since those read
     * mTrailsManageModule's note entity directly.
     */
    public void refresh() {
        LogUtil.show(TAG, "refresh");
        //浆笔点改变事件
        mPenManage.setOnPointChangeListener(onPointChangeListener);
        //设置纸张类型
        SceneType sceneType;
        // A USB pen, and any service other than the smart pen, uses P1 or P1_H. A smart pen uses
        // the scene for the last remembered device's type, or P7 or P7_H when no device with an
        // address is remembered.
        if (UsbPenService.TAG.equals(mPenManage.getSvrTag())) {
            sceneType = mCanvasManageInterface.getIsHorizontal() ? SceneType.P1_H : SceneType.P1;
        } else if (SmartPenService.TAG.equals(mPenManage.getSvrTag())) {
            DeviceEntity deviceEntity = PenManage.getLastDevice(getContext());
            if (deviceEntity == null || TextUtils.isEmpty(deviceEntity.getAddress())) {
                sceneType = mCanvasManageInterface.getIsHorizontal() ? SceneType.P7_H : SceneType.P7;
            } else {
                sceneType = SceneType.getSceneType(mCanvasManageInterface.getIsHorizontal(), deviceEntity.getDeviceType());
            }
        } else {
            sceneType = mCanvasManageInterface.getIsHorizontal() ? SceneType.P1_H : SceneType.P1;
        }
        LogUtil.show(TAG, "SceneType:" + sceneType);
        mPenManage.setSceneObject(sceneType);
        mDrawAreaObject.sceneType = sceneType;

        // An empty key is replaced by a fixed temporary key, so there is always a note to store
        // trails in.
        String noteKey = mCanvasManageInterface.getNoteKey();
        if (StringUtil.isEmpty(noteKey)) {
            noteKey = "android_tmp";
        }
        // The module is created once; later calls only point it at the current user and note key.
        if (mTrailsManageModule == null)
            mTrailsManageModule = new TrailsManageModule(getContext(), mDaoSession);
        mTrailsManageModule.setUserId(mCanvasManageInterface.getCurrUserId());
        mTrailsManageModule.setNoteKey(noteKey);
        //数据库笔记ID是否已变化
        if (mTrailsManageModule.getNoteEntity() == null) {
            String noteName = mPenManage.getConnectDeviceType().getDeviceIdent() + getContext().getString(R.string.renrador_note_tmp);
            mTrailsManageModule.createNoteEntity(noteName, noteKey, mPenManage.getConnectDeviceType().getValue());
        } else {
            if (!mTrailsManageModule.initNoteEntity(mPenManage.getConnectDeviceType())) {
                mCanvasManageInterface.onEvent(BoardEvent.ERROR_DEVICE_TYPE);
            }
        }
        if (mPage == Integer.MIN_VALUE) {
            mPage = mTrailsManageModule.getLastShowPage();
        }
        LogUtil.show(TAG, "mPage:" + mPage);
    }

    /**
     * Returns a manager even when initViews returned early, creating it on demand.
     */
    public PenManage getPenManage() {
        if (mPenManage == null)
            mPenManage = new PenManage(getContext());
        return mPenManage;
    }

    public void setDaoSession(DaoSession daoSession) {
        this.mDaoSession = daoSession;
    }

    public View getDrawAreaView() {
        return mFrame;
    }

    /**
     * These are the fitted window size in pixels, not the view's size, and hold their real values
     * only after onSizeChanged has fitted the window.
     */
    public int getDrawAreaWidth() {
        return mDrawAreaObject.windowWidth;
    }

    public int getDrawAreaHeight() {
        return mDrawAreaObject.windowHeight;
    }

    public FrameSizeObject getFrameSizeObject() {
        return mDrawAreaObject;
    }

    public boolean getIsPhotoEdit() {
        return mEditPhotoIndex >= 0;
    }

    public boolean getIsDrawAreaComplete() {
        return mIsDrawAreaComplete;
    }

    public boolean getIsPhotograph() {
        return mIsPhotograph;
    }

    /**
     * Number of photos on the current page, as shown in mPhotoFrame.
     */
    public int getPhotoCount() {
        return mPhotoFrame.getChildCount();
    }

    public String getNoteKey() {
        if (mTrailsManageModule != null && mTrailsManageModule.getNoteEntity() != null) {
            return mTrailsManageModule.getNoteEntity().getNoteKey();
        }
        return null;
    }

    public NoteEntity getNoteEntity() {
        if (mTrailsManageModule != null) {
            return mTrailsManageModule.getNoteEntity();
        }
        return null;
    }

    /**
     * 0 before refresh has loaded a note.
     */
    public int getPageCount() {
        if (mTrailsManageModule != null && mTrailsManageModule.getNoteEntity() != null) {
            return mTrailsManageModule.getNoteEntity().getPageCount();
        }
        return 0;
    }

    public int getPage() {
        return mPage;
    }

    public void setIsTouchWrite(boolean isTouchWrite) {
        this.mIsTouchWrite = isTouchWrite;
    }

    public void setDataSaveDir(String dataSaveDir) {
        this.mDataSaveDir = dataSaveDir;
    }

    /**
     * For example base /data/notes/ and key abc give /data/notes/abc/ when that folder exists, and
     * /data/notes/ otherwise.
     */
    public String getNoteDataSaveDir() {
        String noteDataSaveDir = mDataSaveDir + mCanvasManageInterface.getNoteKey() + File.separator;
        if (FileUtils.isDirectory(noteDataSaveDir))
            return noteDataSaveDir;
        else
            return mDataSaveDir;
    }

    /**
     * The host can take over status display: when onMessage returns true the bar is left as it is.
     * Showing or hiding always asks with a null message.
     */
    public void setTopInfoVisibility(int visibility) {
        if (mCanvasManageInterface.onMessage(null)) return;
        mTopInfoFrame.setVisibility(visibility);
    }

    /**
     * A plain message hides the record dot; setTopRecordTime uses the same bar with the dot.
     */
    public void setTopInfo(String msg) {
        if (mCanvasManageInterface.onMessage(msg)) return;
        setTopInfoVisibility(VISIBLE);
        mRecordCircleView.setVisibility(INVISIBLE);
        mTopInfoTextView.setText(msg);
    }

    /**
     * Expects mTimeShowDate to already hold the elapsed time. The dot and text are updated even
     * when the host's onMessage has kept the bar from showing.
     */
    public void setTopRecordTime() {
        setTopInfoVisibility(VISIBLE);
        // The record dot is shown only when the second value is odd, so it blinks as the time
        // changes.
        if ((mTimeShowDate.getTime() / 1000) % 2 == 0) {
            mRecordCircleView.setVisibility(INVISIBLE);
        } else {
            mRecordCircleView.setVisibility(VISIBLE);
        }
        mTopInfoTextView.setText(mTimeShowformat.format(mTimeShowDate));
    }

    /**
     * Elapsed recording time in milliseconds, as held in mTimeShowDate.
     */
    public long getRecordTime() {
        return mTimeShowDate.getTime();
    }

    public void setSaveSnapshotDir(String path) {
        this.mSaveSnapshotDir = path;
    }

    /**
     * Requires an Activity context for the permission calls. Without storage permission it only
     * asks for it and returns null; the snapshot is taken on a later call once
     * REQUEST_PERMISSION_SNAPSHOT is granted.
     */
    public String saveSnapshot() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                Toast.makeText(getContext(), R.string.renrador_permission_request, Toast.LENGTH_SHORT).show();
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions((Activity) getContext(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION_SNAPSHOT);
        } else {
            String path = null;
            View view = getDrawAreaView();
            // The drawing cache is switched on only for this capture and switched off after, so a
            // view that already had it on keeps it on.
            boolean isEnableCache = view.isDrawingCacheEnabled();
            if (!isEnableCache) {
                view.setDrawingCacheEnabled(true);
            }
            Bitmap bmp = view.getDrawingCache();
            if (bmp != null) {
                // Saved as JPEG named by the current date format, under mSaveSnapshotDir or else
                // the external card root; a failed write returns null.
                String dir = mSaveSnapshotDir != null ? mSaveSnapshotDir : FileUtils.getExternalSdCardPath() + "/";
                path = dir + FileUtils.getDateFormatName() + ".jpg";
                if (!FileUtils.saveBitmap(bmp, path))
                    path = null;
            }
            if (!isEnableCache) {
                view.setDrawingCacheEnabled(false);
            }
            return path;
        }
        return null;
    }

    /**
     * Passing None acts as stopInsertShape, which also resets the start point and fill flag.
     */
    public void setInsertShape(ShapeModel shape, boolean isFill) {
        if (shape == ShapeModel.None) {
            stopInsertShape();
        } else {
            mInsertShape = shape;
            mInsertShapeIsFill = isFill;
        }
    }

    public void stopInsertShape() {
        this.mInsertShape = ShapeModel.None;
        this.mInsertStartY = -1;
        this.mInsertStartX = -1;
        this.mInsertShapeIsFill = false;
    }

    /**
     * Removes the no-write and rubber prompts if either is shown.
     */
    public void cleanAllPrompt() {
        if (mNoWriteView != null) {
            mPromptFrame.removeView(mNoWriteView);
            mNoWriteView = null;
        }
        if (mRubberView != null) {
            mPromptFrame.removeView(mRubberView);
            mRubberView = null;
        }
    }

    /**
     * Starting selects the last photo, the topmost one; stopping clears the selection and hides
     * the bar. With no photos, starting selects -1, which is the same as stopping. Asking for the
     * current state does nothing, so the thumbnails are not rebuilt.
     */
    public void startPhotoEdit(boolean isStart) {
        if (getIsPhotoEdit() == isStart) return;
        // Thumbnails are rebuilt first because setPhotoEditState reads mEditPhotoFrame's children
        // by the same index as the photos.
        initPhotoEditFrame();
        int photoIndex = isStart ? mPhotoFrame.getChildCount() - 1 : -1;
        setPhotoEditState(photoIndex);
    }

    /**
     * Applies only to the photo being edited; ignored when none is.
     */
    public void setPhotoScaleType(ImageView.ScaleType scaleType) {
        if (getIsPhotoEdit()) {
            ((PhotoView) mPhotoFrame.getChildAt(mEditPhotoIndex)).setScaleType(scaleType);
        }
    }

    public void currPhotoRotate90() {
        if (getIsPhotoEdit()) {
            ((PhotoView) mPhotoFrame.getChildAt(mEditPhotoIndex)).rotate90();
            reportPhotoChange();
        }
    }

    /**
     * Removes the edited photo from the layout and, by its file-key tag, from the page record,
     * then selects the new last photo. For example with three photos and index 1 edited, two
     * remain and index 1 is selected again. With none left, -1 hides the bar. Returns the number
     * of photos remaining.
     */
    public int delCurrEditPhoto() {
        if (getIsPhotoEdit()) {
            // The view is kept so its tag can still be read after it leaves the layout.
            View view = mPhotoFrame.getChildAt(mEditPhotoIndex);
            mPhotoFrame.removeViewAt(mEditPhotoIndex);
            ((PhotoView) view).release();
            // The thumbnails are rebuilt with no selection, so their tags match the photo indices
            // again and the photo chosen below is put into edit mode.
            mEditPhotoIndex = -1;
            initPhotoEditFrame();
            reportPhotoChange();
            if (mTrailsManageModule != null)
                mTrailsManageModule.delPhoto(mPage, (String) view.getTag());
            setPhotoEditState(mPhotoFrame.getChildCount() - 1);
        }
        return getPhotoCount();
    }

    /**
     * When the index changes, marks exactly that photo and its thumbnail as edited and every other
     * one not; an index outside 0 to count-1, such as -1, clears every mark. The bar's visibility
     * follows the index on every call, even when the index is unchanged.
     */
    private void setPhotoEditState(int photoIndex) {
        if (mEditPhotoIndex != photoIndex) {
            mEditPhotoIndex = photoIndex;
            for (int i = 0; i < mPhotoFrame.getChildCount(); ++i) {
                if (mEditPhotoIndex == i) {
                    ((PhotoView) mPhotoFrame.getChildAt(i)).setIsEdit(true);
                    ((PhotoEditSmallView) mEditPhotoFrame.getChildAt(i)).setFocused(true);
                } else {
                    ((PhotoView) mPhotoFrame.getChildAt(i)).setIsEdit(false);
                    ((PhotoEditSmallView) mEditPhotoFrame.getChildAt(i)).setFocused(false);
                }
            }
        }
        mBottomScrollView.setVisibility(photoIndex >= 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds one 50 dp square thumbnail per photo, scaled from the photo's bitmap, with an 8 dp
     * gap on the right. Each thumbnail's tag is its index, which the click listener hands to
     * setPhotoEditState, and its focus follows the current selection.
     */
    private void initPhotoEditFrame() {
        mEditPhotoFrame.removeAllViews();
        if (mPhotoFrame.getChildCount() > 0) {
            final int width = SystemUtil.dip2px(getContext(), 50);
            final int margins = SystemUtil.dip2px(getContext(), 8);
            for (int i = 0; i < mPhotoFrame.getChildCount(); ++i) {
                final PhotoView view = (PhotoView) mPhotoFrame.getChildAt(i);
                final Bitmap bmp = BitmapUtil.zoomBitmap(view.getBitmap(), width, false);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
                params.setMargins(0, 0, margins, 0);
                PhotoEditSmallView photoView = new PhotoEditSmallView(this.getContext(), mEditPhotoIndex == i);
                photoView.setTag(i);
                photoView.setLayoutParams(params);
                photoView.setImageBitmap(bmp);
                photoView.setOnClickListener(mPhotoEditClickListener);
                mEditPhotoFrame.addView(photoView);
            }
        }
    }

    public void updateNoteName(String name) {
        if (mTrailsManageModule != null)
            mTrailsManageModule.updateNoteTitle(name);
    }

    /**
     * Acts only when the host's key is non-empty and differs from the loaded note. On the first
     * call only refresh runs, taking mPage from the note's last shown page and leaving the trail
     * load to the size-driven initPenView path; on a later note switch it ends editing and jumps
     * to that note's last shown page.
     */
    public void beginPage() {
        String noteKey = mCanvasManageInterface.getNoteKey();
        if (!TextUtils.isEmpty(noteKey)) {
            if (mTrailsManageModule == null || !noteKey.equals(mTrailsManageModule.getNoteKey())) {
                startPhotoEdit(false);
                boolean isFirst = mTrailsManageModule == null;
                refresh();
                if (!isFirst) {
                    toPage(mTrailsManageModule.getLastShowPage(noteKey));
                }
            }
        }
    }

    /**
     * Like the other page moves, ignored while a page is loading, and photo editing ends before
     * the jump.
     */
    public void firstPage() {
        if (isTrailsLoading) return;
        startPhotoEdit(false);
        toPage(mTrailsManageModule.getNoteEntity().getStartPage());
    }

    public void lastPage() {
        if (isTrailsLoading) return;
        startPhotoEdit(false);
        toPage(mTrailsManageModule.getNoteEntity().getEndPage());
    }

    /**
     * Moving past the end page widens the note in toPageSelf, so paging forward creates pages:
     * with end page 5 and page 5 shown, nextPage shows page 6 and the end page becomes 6.
     * frontPage lowers the start page the same way.
     */
    public void nextPage() {
        if (isTrailsLoading) return;
        startPhotoEdit(false);
        ++mPage;
        toPage(mPage);
    }

    public void frontPage() {
        if (isTrailsLoading) return;
        startPhotoEdit(false);
        --mPage;
        toPage(mPage);
    }

    /**
     * Refused when the note has one page or fewer. The end page drops by one and mPage is clamped
     * to it, so with pages 1 to 3 and page 3 shown the view moves to page 2; otherwise mPage stays
     * and its trails are reloaded.
     */
    public boolean delCurrPage() {
        if (isTrailsLoading) return false;
        startPhotoEdit(false);
        if (mTrailsManageModule.getNoteEntity().getPageCount() <= 1) {
            return false;
        }
        mTrailsManageModule.delPage(mPage);
        mTrailsManageModule.getNoteEntity().setEndPage(mTrailsManageModule.getNoteEntity().getEndPage() - 1);
        if (mPage > mTrailsManageModule.getNoteEntity().getEndPage())
            mPage = mTrailsManageModule.getNoteEntity().getEndPage();
        initTrails();
        return true;
    }

    /**
     * Each public action here pairs a ...Self method, which changes only the view and records
     * nothing, with a command entry for the page stored in the trails module. The entry is
     * returned, or null before refresh has created the module.
     */
    public TrailsEntity toPage(int page) {
        toPageSelf(page);
        return mTrailsManageModule != null ? mTrailsManageModule.addCommand(page, 2) : null;
    }

    public TrailsEntity cleanScreen() {
        cleanScreenSelf();
        return mTrailsManageModule != null ? mTrailsManageModule.addCommand(mPage, 10) : null;
    }

    public TrailsEntity cleanShape() {
        cleanShapeSelf();
        return mTrailsManageModule != null ? mTrailsManageModule.addCommand(mPage, 12) : null;
    }

    public TrailsEntity cleanPhoto() {
        cleanPhotoSelf();
        return mTrailsManageModule != null ? mTrailsManageModule.addCommand(mPage, 11) : null;
    }

    public TrailsEntity cleanTrail() {
        cleanTrailSelf();
        return mTrailsManageModule != null ? mTrailsManageModule.addCommand(mPage, 13) : null;
    }

    /**
     * From API level M on, without camera permission it requests it and returns false; the caller
     * tries again after REQUEST_PERMISSION_CAMERA is granted. Otherwise it adds a camera preview
     * above everything, sized to the board, and returns true; a second call while the preview
     * exists changes nothing.
     */
    public boolean photographStart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) getContext(), Manifest.permission.CAMERA)) {
                    // Show an expanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    Toast.makeText(getContext(), R.string.renrador_permission_request, Toast.LENGTH_SHORT).show();
                }

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions((Activity) getContext(),
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_PERMISSION_CAMERA);
                return false;
            }
        }
        if (mPhotographView == null) {
            mPhotographView = new PhotographView(getContext());
            mPhotographView.setOnPhotographListener(onPhotographListener);
            initPhotographLayoutParams();
            addView(mPhotographView);

            // While set, onTouchEvent returns false, so this view consumes no touches.
            mIsPhotograph = true;
        }
        return true;
    }

    /**
     * The captured bitmap is delivered to onPhotographListener, which inserts it into the current
     * page and closes the preview.
     */
    public boolean photographComplete() {
        return mPhotographView.photograph();
    }

    public void photographClose() {
        if (mPhotographView != null) {
            removeView(mPhotographView);
            mPhotographView.dispose();
            mPhotographView = null;
        }
        mIsPhotograph = false;
    }

    /**
     * After switching cameras the preview is resized to the new camera's size.
     */
    public void photographRotate() {
        if (mPhotographView.rotateCamera()) {
            initPhotographLayoutParams();
        }
    }

    /**
     * Fits the camera's frame into the board's window the same way the board fits its scene into
     * the view. The camera's width and height are swapped when the board is not horizontal.
     */
    private void initPhotographLayoutParams() {
        FrameSizeObject sizeObject = new FrameSizeObject();
        sizeObject.frameWidth = mDrawAreaObject.windowWidth;
        sizeObject.frameHeight = mDrawAreaObject.windowHeight;
        sizeObject.sceneWidth = mDrawAreaObject.isHorizontal() ? mPhotographView.getCameraWidth() : mPhotographView.getCameraHeight();
        sizeObject.sceneHeight = mDrawAreaObject.isHorizontal() ? mPhotographView.getCameraHeight() : mPhotographView.getCameraWidth();
        sizeObject.initWindowSize();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sizeObject.windowWidth, sizeObject.windowHeight);
        params.addRule(CENTER_IN_PARENT);
        mPhotographView.setLayoutParams(params);
    }

    private void initTrails() {
        // Calls made while a load is running are dropped; the page is cleared before the reload so
        // old ink and photos do not stay behind.
        if (!isTrailsLoading) {
            cleanScreenSelf();
            isTrailsLoading = true;
            // The task draws into the same bitmap that mPenDrawView shows, one stroke group at a
            // time under the view's lock, which touch and pen drawing also take. Only one task
            // runs at a time because of the isTrailsLoading check.
            new GetTrailsTask(mPenDrawView.getBitmap()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Shows a 1-based position, page minus start page plus one: start page 0 and mPage 2 show "3 /
     * n". A title, when set, is put in front with two spaces.
     */
    private void initPageInfo() {
        if (mPageInfoView != null && mTrailsManageModule != null) {
            int pageIndex = mPage + (1 - mTrailsManageModule.getNoteEntity().getStartPage());
            String info = pageIndex + " / " + mTrailsManageModule.getNoteEntity().getPageCount();
            if (!TextUtils.isEmpty(mTrailsManageModule.getNoteEntity().getTitle())) {
                info = mTrailsManageModule.getNoteEntity().getTitle() + "  " + info;
            }
            mPageInfoView.setText(info);
        }
    }

    /**
     * Widens the note's page range to include the target, so any page number jumped to becomes
     * part of the note; for example with range 1 to 4, page 7 sets the end page to 7. It then sets
     * mPage and reloads. With no module yet nothing changes, not even mPage.
     */
    protected void toPageSelf(int page) {
        if (mTrailsManageModule != null) {
            if (page > mTrailsManageModule.getNoteEntity().getEndPage())
                mTrailsManageModule.getNoteEntity().setEndPage(page);
            else if (page < mTrailsManageModule.getNoteEntity().getStartPage()) {
                mTrailsManageModule.getNoteEntity().setStartPage(page);
            }
            mPage = page;
            initTrails();
        }
    }

    /**
     * View-only clear of ink, shapes and photos; nothing is recorded.
     */
    protected void cleanScreenSelf() {
        cleanTrailSelf();
        cleanShapeSelf();
        cleanPhotoSelf();
    }

    /**
     * Sends PenDrawView the same command code that cleanTrail records, then reports pen up so the
     * host does not stay in a pen-down state.
     */
    protected void cleanTrailSelf() {
        mPenDrawView.command(13);
        reportPenRouteStatus(false);
    }

    protected void cleanShapeSelf() {
    }

    protected void cleanPhotoSelf() {
        // Editing ends first, as the photos it selects are removed.
        startPhotoEdit(false);
        disposePhotoViews();
        reportPhotoChange();
    }

    /**
     * These background setters change only the view; setBgColor and setBgPhoto also record the
     * change in the note.
     */
    protected void setBgColorSelf(int color) {
        mBGImageView.setBackgroundColor(color);
    }

    protected void setBgPhotoSelf(Uri uri) {
        mBGImageView.setImageURI(uri);
    }

    protected void setBgPhotoSelf(Bitmap bitmap) {
        mBGImageView.setImageBitmap(bitmap);
    }

    /**
     * Glide loads the image into the view asynchronously.
     */
    protected void setBgPhotoSelf(String photoUrl) {
        Glide.with(getContext()).load(photoUrl).into(mBGImageView);
    }

    /**
     * Downloads at the draw-area size with a downloading message shown, then hides it and inserts
     * the bitmap into the given page under a time-based name.
     */
    protected void insertPhotoSelf(String photoUrl, final int page) {
        setTopInfo(getContext().getString(R.string.renrador_downloading));
        Glide.with(getContext())
                .load(photoUrl)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>(getDrawAreaWidth(), getDrawAreaHeight()) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                        setTopInfoVisibility(View.GONE);
                        insertPhotoSelf(resource, page);
                    }
                });
    }

    /**
     * The overloads fill in the current page, a millisecond time name and FIT_CENTER before
     * reaching the full form.
     */
    protected File insertPhotoSelf(Bitmap bitmap) {
        return insertPhotoSelf(bitmap, mPage);
    }

    private File insertPhotoSelf(Bitmap bitmap, String photoName) {
        return insertPhotoSelf(bitmap, photoName, mPage);
    }

    protected File insertPhotoSelf(Bitmap bitmap, final int page) {
        String photoName = System.currentTimeMillis() + ".jpg";
        return insertPhotoSelf(bitmap, photoName, page);
    }

    protected File insertPhotoSelf(Bitmap bitmap, String photoName, final int page) {
        return insertPhotoSelf(bitmap, photoName, page, ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Needs a fitted window. The bitmap is written into the note folder under photoName unless a
     * file of that name already exists, which is then reused. Only once the file exists is a
     * PhotoView built, saved to the page record and the page range widened. It is shown only when
     * the page is the current one; for another page it is released after saving and lives on in
     * the record. Returns the file, or null when none was saved.
     */
    protected File insertPhotoSelf(final Bitmap bitmap, String photoName, final int page, final ImageView.ScaleType scaleType) {
        if (bitmap == null || mDrawAreaObject.windowWidth <= 0 || mDrawAreaObject.windowHeight <= 0) return null;
        File photoFile = null;
        String fileKey = null;
        String noteDataDir = getNoteDataSaveDir();
        if (!TextUtils.isEmpty(noteDataDir)) {
            photoFile = new File(noteDataDir + photoName);
            if (photoFile.exists()) {
                fileKey = photoName;
            } else {
                if (FileUtils.saveBitmap(bitmap, noteDataDir + photoName)) {
                    fileKey = photoName;
                }
            }
        }
        if (!TextUtils.isEmpty(fileKey)) {
            PhotoView view = new PhotoView(getContext(), bitmap);
            view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            view.setLimitSize(mDrawAreaObject.windowWidth, mDrawAreaObject.windowHeight);
            view.setScaleType(scaleType);
            view.setTag(fileKey);
            view.setOnPhotoChangeListener(onPhotoChangeListener);
            saveLocalPhoto(view, page);
            if (page > mTrailsManageModule.getNoteEntity().getEndPage()) {
                mTrailsManageModule.getNoteEntity().setEndPage(page);
            } else if (page < mTrailsManageModule.getNoteEntity().getStartPage()) {
                mTrailsManageModule.getNoteEntity().setStartPage(page);
            }
            initPageInfo();
            if (page == mPage) {            //是否当前页
                mPhotoFrame.addView(view);
                // While editing, the thumbnails are rebuilt so the new photo has one too.
                if (getIsPhotoEdit()) initPhotoEditFrame();
                reportPhotoChange();
            } else {
                view.release();
            }
            return photoFile;
        }
        return null;
    }

    /**
     * Posted so the host receives the event on the UI thread whatever thread calls this; nothing
     * is sent while isTrailsLoading is set.
     */
    protected void reportPenRouteStatus(final boolean isRoute) {
        if (!isTrailsLoading && mCanvasManageInterface != null) {
            this.post(new Runnable() {
                @Override
                public void run() {
                    mCanvasManageInterface.onEvent(isRoute ? BoardEvent.PEN_DOWN : BoardEvent.PEN_UP);
                }
            });
        }
    }

    protected void reportPhotoChange() {
    }

    /**
     * WhiteBoardView Touch 接管事件
     */
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        if (!mIsTouchWrite && mCanvasManageInterface.getIsRubber() <= 0) {
            refreshNoWriteView(event);
            return true;
        }
        if (mIsPhotograph) {
            return false;
        }
        if (!mIsWrite) {
            return false;
        }
        if (mEditPhotoIndex >= 0) {
            return false;
        }
        for (int i = 0; i < event.getPointerCount(); ++i) {
            // Each pointer has its own stroke key, the touch device ident plus the pointer id, so
            // two fingers draw two separate lines.
            String key = DeviceType.TOUCH.getDeviceIdent() + event.getPointerId(i);
            // The masked action is compared: DOWN, MOVE and a finger going down continue every
            // stroke, UP and CANCEL end them all, and a finger going up ends only its own.
            int action = event.getActionMasked();
            boolean isRoute = action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
                    || (action == MotionEvent.ACTION_POINTER_UP && i != event.getActionIndex());
            if (isRoute) {
                // Batched historical samples are drawn before the current one so fast moves keep
                // their intermediate points; they are skipped for an ending action.
                for (int n = 0; n < event.getHistorySize(); ++n) {
                    float pressure = event.getHistoricalPressure(i, n);
                    // Pressures under 1 are raised by 0.5: 0.3 becomes 0.8, and with pen weight 4
                    // the width is 3.2. Pressures of 1 and above are used as they are.
                    if (pressure < 1) pressure += 0.5f;
                    // Shifted from view coordinates into window coordinates by removing the
                    // window's offset in the view.
                    float touchX = event.getHistoricalX(i, n) - mDrawAreaObject.windowLeft;
                    float touchY = event.getHistoricalY(i, n) - mDrawAreaObject.windowTop;
                    float touchW = mCanvasManageInterface.getPenWeight() * pressure;
                    touchDraw(key, touchX, touchY, touchW, isRoute);
                }
            }
            float pressure = event.getPressure(i);
            if (pressure < 1) pressure += 0.5f;
            float touchX = event.getX(i) - mDrawAreaObject.windowLeft;
            float touchY = event.getY(i) - mDrawAreaObject.windowTop;
            float touchW = mCanvasManageInterface.getPenWeight() * pressure;
            touchDraw(key, touchX, touchY, touchW, isRoute);
        }
        return true;
    }

    /**
     * 屏幕触摸绘图
     */
    private void touchDraw(String key, float x, float y, float weight, boolean isRoute) {
        if (mInsertShape != ShapeModel.None) {
            insertShape(x, y, isRoute);
        } else {
            float rubberWidth = 0;
            if (mCanvasManageInterface != null) {
                rubberWidth = mCanvasManageInterface.getIsRubber();
            }
            touchDrawLine(key, x, y, weight, isRoute, rubberWidth);
            addTrail(key, x, y, weight, isRoute, rubberWidth);
        }
    }

    /**
     * PointObject converts the window point to scene coordinates, and the width is divided by the
     * window scale so it scales with the window on replay: scale 2 and width 6 store 3, which
     * getPaint multiplies back. Erasing stores colour 0, which getPaint turns back into the erase
     * paint.
     */
    private void addTrail(String key, float x, float y, float weight, boolean isRoute, float rubberWidth) {
        PointObject point = new PointObject(mDrawAreaObject.sceneType, x, y, mDrawAreaObject.windowWidth, mDrawAreaObject.windowHeight);
        TrailEntity trail = new TrailEntity();
        trail.setKey(key);
        trail.setX(point.originalX);
        trail.setY(point.originalY);
        trail.setIsDown(isRoute);
        if (rubberWidth > 0) {
            trail.setColor(0);
            trail.setWdith(rubberWidth / mDrawAreaObject.getWindowScale());
        } else {
            trail.setColor(mCanvasManageInterface.getPenColor());
            trail.setWdith(weight / mDrawAreaObject.getWindowScale());
        }
        mTrailsManageModule.addTrail(trail, mPage);
    }

    /**
     * A pen point keeps its own pressure only when the host enables pressure, otherwise 1. Ink
     * widths under 0.1 are raised to 0.1, so weight 2 with pressure 0.02 stores 0.1 before the
     * scale division. Erasing stores the host's rubber width and colour 0.
     */
    private void addTrail(PointObject point) {
        TrailEntity trail = new TrailEntity();
        trail.setKey(point.key);
        trail.setX(point.originalX);
        trail.setY(point.originalY);
        trail.setIsDown(point.isRoute);
        int color;
        float weight, rubberWidth = mCanvasManageInterface.getIsRubber();
        if (rubberWidth > 0) {
            weight = rubberWidth;
            color = 0;
        } else {
            if (!mCanvasManageInterface.getIsPressure()) {
                point.pressure = 1;
            }
            weight = (mCanvasManageInterface.getPenWeight() * point.pressure);
            color = mCanvasManageInterface.getPenColor();
            if (weight < 0.1f) {
                weight = 0.1f;
            }
        }
        trail.setColor(color);
        trail.setWdith(weight / mDrawAreaObject.getWindowScale());
        mTrailsManageModule.addTrail(trail, mPage);
    }

    /**
     * Replays a stored trail as a point in the current scene type.
     */
    public void drawLine(TrailEntity trail) {
        PointObject point = new PointObject(trail);
        point.setSceneType(mDrawAreaObject.sceneType);
        drawLine(point);
    }

    /**
     * The point is converted to pixels of the ink bitmap, the window size times
     * VALUE_BITMAP_SCALE. Drawing holds the PenDrawView lock that GetTrailsTask also takes, so a
     * live stroke never interleaves with a page being redrawn.
     */
    public void drawLine(PointObject point) {
        reportPenRouteStatus(point.isRoute);
        point.setWindowWidth(mDrawAreaObject.windowWidth * PenDrawView.VALUE_BITMAP_SCALE);
        point.setWindowHeight(mDrawAreaObject.windowHeight * PenDrawView.VALUE_BITMAP_SCALE);
        float x = point.getWindowX(), y = point.getWindowY();
        Paint paint = getPaint(point);
        synchronized (mPenDrawView) {
            mPenDrawView.drawLine(point.key, x, y, point.isRoute, paint, mCanvasManageInterface.getPenModel());
        }
    }

    /**
     * The rubber prompt is updated with the unscaled values first, as it lives in view pixels;
     * then position, width and rubber width are all multiplied by VALUE_BITMAP_SCALE to reach
     * bitmap pixels.
     */
    public void touchDrawLine(String key, float x, float y, float weight, boolean isRoute, float rubberWidth) {
        reportPenRouteStatus(isRoute);
        refreshRubberView(x, y, isRoute, rubberWidth);
        x *= PenDrawView.VALUE_BITMAP_SCALE;
        y *= PenDrawView.VALUE_BITMAP_SCALE;
        weight *= PenDrawView.VALUE_BITMAP_SCALE;
        rubberWidth *= PenDrawView.VALUE_BITMAP_SCALE;
        Paint paint;
        if (rubberWidth > 0) {
            paint = getErasePaint();
            paint.setStrokeWidth(rubberWidth);
        } else {
            paint = getPenPaint();
            paint.setStrokeWidth(weight);
        }
        synchronized (mPenDrawView) {
            mPenDrawView.drawLine(key, x, y, isRoute, paint, mCanvasManageInterface.getPenModel());
        }
    }

    private void insertShape(float x, float y, boolean isRoute) {


    }

    /**
     * Applies the colour and records it in the note; returns the record, or null before refresh.
     */
    public TrailsEntity setBgColor(int color) {
        setBgColorSelf(color);
        return mTrailsManageModule != null ? mTrailsManageModule.setBgColor(color) : null;
    }

    /**
     * Copies the image into the note folder under the Uri's hashCode plus .jpg, so the same Uri
     * maps to the same file name, and stores that name as the background. A null Uri clears both
     * the image and the stored name. The file is null when no module exists or the copy fails.
     */
    public File setBgPhoto(Uri uri) {
        setBgPhotoSelf(uri);
        File file = null;
        if (mTrailsManageModule != null) {
            if (uri != null) {
                String savePath = getNoteDataSaveDir();
                String fileKey = uri.hashCode() + ".jpg";
                file = UriDecoder.instance(getContext()).decodeToFile(uri, savePath, fileKey);
                mTrailsManageModule.saveBgPhoto(fileKey);
            } else {
                mTrailsManageModule.saveBgPhoto(null);
            }
        }
        return file;
    }

    public void setBgResource(int id) {
        mBGImageView.setBackgroundResource(id);
    }

    public void setBgScaleType(ImageView.ScaleType scaleType) {
        mBGImageView.setScaleType(scaleType);
    }

    /**
     * Returns true once the download has started, not when the photo is placed.
     */
    public boolean insertPhoto(String photoUrl) {
        return insertPhoto(photoUrl, mPage);
    }

    public boolean insertPhoto(String photoUrl, int page) {
        if (mIsWrite && !TextUtils.isEmpty(photoUrl)) {
            insertPhotoSelf(photoUrl, page);
            return true;
        }
        return false;
    }

    /**
     * Decodes a bitmap bounded by the window size for display, and separately copies the full file
     * to the note folder, reusing a copy already there under the same Uri-hash name. The copy's
     * EXIF rotation is then applied to the bitmap, 90 turning it a quarter turn. Returns null when
     * writing is off, the Uri is null, or no copy exists.
     */
    public File insertPhoto(Uri uri) {
        if (mIsWrite && uri != null) {
            Bitmap bitmap = BitmapUtil.safeDecodeStream(getContext(), uri, this.mDrawAreaObject.windowWidth, this.mDrawAreaObject.windowHeight);
            String dir = getNoteDataSaveDir();
            if (!TextUtils.isEmpty(dir)) {
                String fileName = uri.hashCode() + ".jpg";
                File bmpSaveFile = new File(dir + fileName);
                if (!bmpSaveFile.exists()) {
                    bmpSaveFile = UriDecoder.instance(getContext()).decodeToFile(uri, dir, fileName);
                }
                if (bmpSaveFile != null) {
                    int degree = BitmapUtil.readPictureDegree(bmpSaveFile.getPath());
                    LogUtil.show(TAG, "readPictureDegree:" + degree);
                    if (degree != 0)
                        bitmap = BitmapUtil.rotateBitmapByDegree(bitmap, degree);
                    // The name matches the copied file, so insertPhotoSelf finds it on disk and
                    // does not write the bitmap again.
                    return insertPhotoSelf(bitmap, fileName);
                }
            }
        }
        return null;
    }

    /**
     * Inserts into the current page under a millisecond time name.
     */
    public File insertPhoto(Bitmap bitmap) {

        if (mIsWrite && bitmap != null) {
            return insertPhotoSelf(bitmap);
        }
        return null;
    }

    /**
     * Rebuilds a photo from its record. Stored size and position are in scene units and are scaled
     * back to window pixels, and the bitmap is decoded from the note folder bounded by that size.
     * Returns null when the record, the module or the draw area is missing, or when no bitmap
     * results.
     */
    private PhotoView trailToPhotoView(TrailPhotoEntity trail) {
        PhotoView photo = null;
        if (trail != null && mTrailsManageModule != null && mDrawAreaObject != null) {
            // For example a stored width of 300 at window scale 2 gives 600 px.
            int w = (int) (trail.getWdith() * mDrawAreaObject.getWindowScale());
            int h = (int) (trail.getHeight() * mDrawAreaObject.getWindowScale());
            PointObject point = new PointObject();
            point.setSceneType(mDrawAreaObject.sceneType);
            point.originalX = trail.getX();
            point.originalY = trail.getY();
            point.setWindowWidth(mDrawAreaObject.windowWidth);
            point.setWindowHeight(mDrawAreaObject.windowHeight);
            String path = "file://" + getNoteDataSaveDir() + trail.getKey();
            Bitmap bitmap = BitmapUtil.safeDecodeStream(getContext(), Uri.parse(path), w, h);
            // A photo copied from a Uri keeps its EXIF rotation, which is applied as on insertion.
            bitmap = BitmapUtil.rotateBitmapByDegree(bitmap, BitmapUtil.readPictureDegree(getNoteDataSaveDir() + trail.getKey()));
            if (bitmap != null) {
                photo = new PhotoView(getContext(), bitmap);
                photo.setTag(trail.getKey());
                photo.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                photo.setRotate(trail.getRotate());
                photo.setImageSize((int) point.getWindowX(), (int) point.getWindowY(), w, h, mDrawAreaObject.windowWidth, mDrawAreaObject.windowHeight);
                photo.setOnPhotoChangeListener(onPhotoChangeListener);
            }
        }
        return photo;
    }

    /**
     * The inverse of trailToPhotoView: position is converted to scene coordinates and size divided
     * by the window scale, stored with the rotation under the file-key tag. It runs on insertion
     * and on each change a PhotoView reports, so the record follows the photo.
     */
    private void saveLocalPhoto(PhotoView view, int page) {
        if (mTrailsManageModule != null) {
            PointObject point = new PointObject(mDrawAreaObject.sceneType, view.getStartX(), view.getStartY(), mDrawAreaObject.windowWidth, mDrawAreaObject.windowHeight);
            mTrailsManageModule.savePhoto(page, point.originalX, point.originalY, view.getImageWidth() / mDrawAreaObject.getWindowScale(), view.getImageHeight() / mDrawAreaObject.getWindowScale(), view.getRotate(), (String) view.getTag());
        }
    }

    /**
     * The prompt is a square as wide as the rubber, created on the first erasing point and removed
     * when the stroke ends or the rubber is off.
     */
    private void refreshRubberView(float x, float y, boolean isRoute, float rubberWidth) {
        if (rubberWidth > 0 && isRoute) {
            if (mRubberView == null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) rubberWidth, (int) rubberWidth);
                mRubberView = new RubberView(getContext());
                mRubberView.setLayoutParams(params);
                mPromptFrame.addView(mRubberView);
            }
            // Window coordinates plus the window's offset in the board, less half the prompt, so
            // the prompt is centred on the finger.
            mRubberView.setX(x + mDrawAreaObject.windowLeft - rubberWidth / 2);
            mRubberView.setY(y + mDrawAreaObject.windowTop - rubberWidth / 2);
        } else {
            if (mRubberView != null) {
                mPromptFrame.removeView(mRubberView);
                mRubberView = null;
            }
        }
    }

    /**
     * A 260 px prompt is centred on the finger, offset by half of it, 130, on down and follows
     * moves. On up it is removed and WRITE_BAN is sent. Actions of secondary pointers do not match
     * these cases and are ignored.
     */
    private void refreshNoWriteView(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mNoWriteView == null) {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(260, 260);
                    mNoWriteView = new NoWriteView(getContext());
                    mNoWriteView.setLayoutParams(layoutParams);
                    mNoWriteView.setX(event.getX() - 130);
                    mNoWriteView.setY(event.getY() - 130);
                    mPromptFrame.addView(mNoWriteView);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mNoWriteView != null) {
                    mPromptFrame.removeView(mNoWriteView);
                    mNoWriteView = null;
                    mCanvasManageInterface.onEvent(BoardEvent.WRITE_BAN);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mNoWriteView != null) {
                    mNoWriteView.setX(event.getX() - 130);
                    mNoWriteView.setY(event.getY() - 130);
                }
                break;
        }
    }

    /**
     * Width: a stored weight in scene units is scaled by the window scale and VALUE_BITMAP_SCALE,
     * so weight 3 at scale 2 gives 6 times that factor; with no weight, host pen weight times
     * pressure is used. Colour 0 always erases at that width. Integer.MAX_VALUE means no stored
     * colour: erase at the host's rubber width when the rubber is on, else draw in the current pen
     * colour. Any other value draws in that colour.
     */
    private Paint getPaint(PointObject point) {
        float lineWidth = 0;
        if (point.weight > 0) {
            lineWidth = point.weight * mDrawAreaObject.getWindowScale() * PenDrawView.VALUE_BITMAP_SCALE;
        } else {
            if (!mCanvasManageInterface.getIsPressure()) {
                point.pressure = 1;
            }
            lineWidth = mCanvasManageInterface.getPenWeight() * PenDrawView.VALUE_BITMAP_SCALE * point.pressure;
        }
        Paint paint;
        if (point.color == 0 || (point.color == Integer.MAX_VALUE && mCanvasManageInterface.getIsRubber() > 0)) {
            paint = getErasePaint();
            if (point.color == 0) {
                paint.setStrokeWidth(lineWidth);
            } else {
                // The rubber width takes the 1.6 factor, as touch erasing and the stored point do.
                paint.setStrokeWidth(mCanvasManageInterface.getIsRubber() * PenDrawView.VALUE_BITMAP_SCALE);
            }
        } else {
            paint = getPenPaint();
            paint.setStrokeWidth(lineWidth);
            if (point.color != Integer.MAX_VALUE) {
                paint.setColor(point.color);
            }
        }
        return paint;
    }

    /**
     * A new Paint on each call, so widths and colours set by callers do not carry over between
     * strokes; round joins and caps give smooth stroke ends.
     */
    private Paint getPenPaint() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(mCanvasManageInterface.getPenColor());
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        return paint;
    }

    /**
     * DST_IN multiplies the destination by the source alpha, and with alpha 0 the bitmap becomes
     * fully transparent under the stroke, letting photos and background show through.
     * Anti-aliasing is off so covered pixels are cleared fully rather than partly.
     */
    private Paint getErasePaint() {
        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAlpha(0);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        return paint;
    }

    /**
     * Resizes mFrame to the fitted window, then allocates the ink bitmap at that size; only when
     * allocation succeeds is the current page reloaded, otherwise ERROR_BOARD_PEN_VIEW goes to the
     * host.
     */
    private Runnable mInitPenViewBitmapRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.show(TAG, "mSizeChangedRunnable");
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFrame.getLayoutParams();
            params.width = mDrawAreaObject.windowWidth;
            params.height = mDrawAreaObject.windowHeight;
            mFrame.setLayoutParams(params);
            if (mPenDrawView.initBitmap(mDrawAreaObject.windowWidth, mDrawAreaObject.windowHeight)) {
                initTrails();
            } else {
                mCanvasManageInterface.onEvent(BoardEvent.ERROR_BOARD_PEN_VIEW);
            }
        }
    };
    /**
     * A null bitmap inserts nothing but still closes the preview.
     */
    private PhotographView.OnPhotographListener onPhotographListener = new PhotographView.OnPhotographListener() {
        @Override
        public void onPhotographComplete(Bitmap bmp) {
            if (bmp != null) {
                insertPhoto(bmp);
            }
            photographClose();
        }
    };
    /**
     * The thumbnail's tag is its index, set in initPhotoEditFrame.
     */
    private OnClickListener mPhotoEditClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                setPhotoEditState((int) view.getTag());
            }
        }
    };
    /**
     * Each change a PhotoView reports is saved for the current page.
     */
    private PhotoView.OnPhotoChangeListener onPhotoChangeListener = new PhotoView.OnPhotoChangeListener() {

        @Override
        public void change(PhotoView view) {
            LogUtil.show(TAG, String.format("onPhotoChangeListener k:%1$s", view.getTag()));
            saveLocalPhoto(view, mPage);
        }
    };
    private PenService.OnPointChangeListener onPointChangeListener = new PenService.OnPointChangeListener() {
        @Override
        public void change(PointObject point) {
            // The cursor follows every point and is hidden when the point is marked as leaving,
            // whether or not writing is on.
            if (point.isLeave) {
                mPenView.hide();
            } else {
                // The cursor uses window pixels, with no bitmap scale, because PenView fills the
                // window-sized mFrame.
                point.setWindowWidth(mDrawAreaObject.windowWidth);
                point.setWindowHeight(mDrawAreaObject.windowHeight);
                mPenView.setX(point.getWindowX());
                mPenView.setY(point.getWindowY());
                mPenView.setIsRoute(point.isRoute);
                mPenView.setPenModel(mCanvasManageInterface.getPenModel());
            }
            // postInvalidate, unlike invalidate, may be called from a thread other than the UI
            // thread.
            mPenView.postInvalidate();
            if (!mIsWrite) {
                return;
            }
            // Each down point is drawn and stored. An up point is drawn and stored only if its key
            // had a down point first; that ends the stroke and forgets the key, so an up with no
            // preceding down leaves nothing.
            if (point.isRoute) {
                if (!mRouteList.contains(point.key)) {
                    mRouteList.add(point.key);
                }
                drawLine(point);
                addTrail(point);
            } else {
                if (mRouteList.contains(point.key)) {
                    mRouteList.remove(point.key);
                    drawLine(point);
                    addTrail(point);
                }
            }
        }

        @Override
        public void onButClick(int button) {

        }
    };

    /**
     * 记事本绘制逻辑 异步任务
     */
    private class GetTrailsTask extends AsyncTask<Void, Boolean, List<TrailPhotoEntity>> {
        /**
         * One PenDrawUtil per stroke key within the group being drawn.
         */
        private HashMap<String, PenDrawUtil> mPens = new HashMap<>();
        private Bitmap mBitmap;

        public GetTrailsTask(Bitmap bitmap) {
            this.mBitmap = bitmap;
        }

        /**
         * Every point of a group takes the group's colour and is treated as down, so each key
         * draws one continuous line; once the whole group is drawn each pen is lifted and cleared.
         */
        private void drawTrails(TrailsEntity trails) throws Exception {
            PenDrawUtil drawUtil;
            Paint paint = null;
            PointObject point;
            if (trails != null && trails.getTrails() != null && trails.getTrails().size() > 0) {
                for (TrailEntity trail : trails.getTrails()) {
                    trail.setColor(trails.getColor());
                    trail.setIsDown(true);
                    drawUtil = mPens.get(trail.getKey());
                    if (drawUtil == null) {
                        drawUtil = new PenDrawUtil(mBitmap);
                        mPens.put(trail.getKey(), drawUtil);
                    }
                    point = new PointObject(trail);
                    point.setSceneType(mDrawAreaObject.sceneType);
                    point.setWindowWidth(mDrawAreaObject.windowWidth * PenDrawView.VALUE_BITMAP_SCALE);
                    point.setWindowHeight(mDrawAreaObject.windowHeight * PenDrawView.VALUE_BITMAP_SCALE);
                    // getPaint uses the point's stored weight, or the host's current pen settings
                    // when it has none.
                    paint = getPaint(point);
                    drawUtil.down(point.getWindowX(), point.getWindowY(), mCanvasManageInterface.getPenModel(), paint);
                }
                for (PenDrawUtil pen : mPens.values()) {
                    pen.up();
                    pen.clear();
                }
                // Dropped so that the next group does not lift these pens again at (0,0).
                mPens.clear();
            }
        }

        @Override
        protected List<TrailPhotoEntity> doInBackground(Void... params) {
            LogUtil.show(TAG, "doInBackground");
            publishProgress();
            List<TrailPhotoEntity> photos = new ArrayList<>();
            boolean isRefresh = false;
            if (mTrailsManageModule != null) {
                List<TrailsEntity> trails = mTrailsManageModule.getTrails(mPage);
                if (trails != null && trails.size() > 0) {
                    LogUtil.show(TAG, "initTrails size:" + trails.size());
                    try {
                        for (TrailsEntity item : trails) {
                            // Type 0 groups are ink, drawn under the PenDrawView lock; type 1
                            // groups carry a photo record as their first trail.
                            switch (item.getTrailType()) {
                                case 0:
                                    synchronized (mPenDrawView) {
                                        drawTrails(item);
                                    }
                                    break;
                                case 1:
                                    List<TrailEntity> photo = item.getTrails();
                                    if (photo != null && photo.size() > 0) {
                                        photos.add((TrailPhotoEntity) photo.get(0));
                                    }
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Invalidation is requested only when at least one group did not yield a
                    // photo, for example three groups with one photo.
                    if (trails.size() > photos.size()) {
                        mPens.clear();
                        isRefresh = true;
                    }
                }
            }
            publishProgress(isRefresh);
            return photos;
        }

        @Override
        protected void onProgressUpdate(Boolean... isRefresh) {
            // An empty array comes from the first publishProgress call, made with no arguments.
            if (isRefresh.length > 0) {
                LogUtil.show(TAG, "onProgressUpdate");
                if (isRefresh[0]) {
                    if (mPenDrawView == null) return;
                    mPenDrawView.invalidate();
                    reportPenRouteStatus(false);
                }
                isTrailsLoading = false;
            } else {
                if (mCanvasManageInterface != null) {
                    mCanvasManageInterface.onEvent(BoardEvent.TRAILS_LOADING);
                }
            }
        }

        @Override
        protected void onPostExecute(List<TrailPhotoEntity> photos) {
            LogUtil.show(TAG, "onPostExecute");
            if (photos.size() > 0) {
                if (mDrawAreaObject == null) return;
                for (TrailPhotoEntity trail : photos) {
                    PhotoView photo = trailToPhotoView(trail);
                    if (photo != null) {
                        mPhotoFrame.addView(photo);
                    }
                }
                reportPhotoChange();
            }
            initPageInfo();
            if (mCanvasManageInterface != null) {
                mCanvasManageInterface.onEvent(BoardEvent.TRAILS_COMPLETE);
            }
        }
    }

    /**
     * Implemented by the hosting Context. getIsRubber is read as the rubber width, with values
     * above zero meaning erase; getPenWeight is a width in window pixels; onMessage returning true
     * tells the board the host has handled the message and the status bar is left alone.
     */
    public interface CanvasManageInterface {
        PenModel getPenModel();

        float getPenWeight();

        @ColorInt
        int getPenColor();

        float getIsRubber();

        boolean getIsPressure();

        boolean getIsHorizontal();

        long getCurrUserId();

        String getNoteKey();

        void onEvent(BoardEvent event);

        boolean onMessage(String msg);
    }

    /**
     * TRAILS_LOADING and TRAILS_COMPLETE bracket each page load, PEN_DOWN and PEN_UP follow ink
     * strokes, and WRITE_BAN follows a touch refused by the no-write prompt.
     */
    public enum BoardEvent {
        TRAILS_LOADING,
        TRAILS_COMPLETE,
        PEN_DOWN,
        PEN_UP,
        WRITE_BAN,
        ERROR_BOARD_PEN_VIEW,
        ERROR_DEVICE_TYPE,
        ERROR_SCENE_TYPE,
    }
}
