/*
 * Stores a handwriting note's history in a greenDAO SQLite database and reads it back: one current
 * note row, plus trail rows that are strokes, photo placements and removals, backgrounds, or page
 * commands. Callers choose or create the current note with setNoteKey or createNoteEntity, then
 * pass pen points to addTrail. addTrail gathers the points from a pen-down to the next pen-up into
 * one stroke row, stores it and hands it to the report listener. Every trail row is inserted
 * through addTrailsToDB, which also stamps the note's update time. getTrails rebuilds a page from
 * the strokes and photo states newer than the latest clearing command on that page. Methods that
 * need the current note do nothing, or return null, false or 0, when none is set.
 */
package cn.renrador.core.module;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.renrador.model.db.DaoMaster;
import cn.renrador.model.db.DaoSession;
import cn.renrador.model.db.NoteEntityDao;
import cn.renrador.model.db.TrailsEntityDao;
import cn.renrador.model.entity.NoteEntity;
import cn.renrador.model.entity.TrailEntity;
import cn.renrador.model.entity.TrailPhotoEntity;
import cn.renrador.model.entity.TrailsEntity;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.greendao.query.DeleteQuery;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

public class TrailsManageModule {
    public static final String TAG = TrailsManageModule.class.getSimpleName();
    /**
     * Current note; null until setNoteKey finds a row or createNoteEntity inserts one. Every trail
     * written is tagged with its key.
     */
    private NoteEntity mNoteEntity;
    /**
     * Stamped on each trail row and appended to point keys in addTrail; it is 0 until setUserId is
     * called.
     */
    private long mUserId;
    private DaoSession mDaoSession;
    /**
     * Set only when the module opened its own database, so dispose closes only that database.
     */
    private DaoMaster.DevOpenHelper mHelper;
    private NoteEntityDao mNoteEntityDao;
    private TrailsEntityDao mTrailsEntityDao;
    /**
     * Stroke being collected between a pen-down point and the next pen-up; null while no stroke is
     * open.
     */
    private TrailsEntity mTrailsEntity;
    private OnReportTrailsListener mOnReportTrailsListener;

    public TrailsManageModule(Context context) {
        initModule(context,null);
    }

    public TrailsManageModule(Context context,DaoSession daoSession) {
        initModule(context,daoSession);
    }

    private void initModule(Context context, DaoSession daoSession) {
        // Without a session, opens a database file through greenDAO's development helper and
        // builds a session on a writable connection; a given session is used as is.
        if(daoSession==null) {
            mHelper = new DaoMaster.DevOpenHelper(context, "defaut.db");
            SQLiteDatabase db = mHelper.getWritableDatabase();
            mDaoSession = new DaoMaster(db).newSession();
        }else{
            mDaoSession = daoSession;
        }
        mNoteEntityDao = mDaoSession.getNoteEntityDao();
        mTrailsEntityDao = mDaoSession.getTrailsEntityDao();
    }

    /**
     * Drops references and closes the database the module opened itself; a given session stays
     * open. A stroke still being collected by addTrail is discarded without being saved.
     */
    public void dispose(){
        if(mNoteEntity!=null){
            mNoteEntity = null;
        }
        if(mTrailsEntity!=null){
            mTrailsEntity = null;
        }
        if(mHelper!=null){
            mHelper.close();
            mHelper = null;
        }
    }

    public void setOnReportTrailsListener(OnReportTrailsListener onReportTrailsListener) {
        mOnReportTrailsListener  = onReportTrailsListener;
    }

    /**
     * 设置用户Id
     * @param userId
     */
    public void setUserId(long userId) {
        mUserId = userId;
    }

    /**
     * 设置笔记Key
     * @param noteKey
     */
    public void setNoteKey(String noteKey) {
        if (mNoteEntity != null) {
            mNoteEntity.dispose();
        }
        // unique() after limit(1) yields the matching note or null, so an unknown key leaves no
        // current note and later calls that need one do nothing.
        mNoteEntity = mNoteEntityDao.queryBuilder().where(NoteEntityDao.Properties.NoteKey.eq(noteKey)).limit(1).unique();
    }

    public String getNoteKey(){
        if(mNoteEntity!=null){
            return mNoteEntity.getNoteKey();
        }
        return null;
    }

    public NoteEntity getNoteEntity() {
        return mNoteEntity;
    }

    /**
     * Checks whether the device now in use fits the current note, and refreshes the note's cached
     * page range. A note still marked TOUCH is first switched to the given type and saved.
     * Otherwise the types must match, or both must report isBleDevice with the note made on P7 or
     * ELITE and the new device anything but ELITE_PLUS. For example, note ELITE with device P7
     * gives true, and note P7 with device ELITE_PLUS gives false. Returns false when no note is
     * set.
     */
    public boolean initNoteEntity(DeviceType deviceType){
        boolean flag = false;

        if(mNoteEntity!=null){
            if(mNoteEntity.getDeviceType()==DeviceType.TOUCH.getValue()&&deviceType!=DeviceType.TOUCH) {
                mNoteEntity.setDeviceType(deviceType.getValue());
                updateNoteEntity();
            }
            DeviceType type = DeviceType.toDeviceType(mNoteEntity.getDeviceType());
            flag = type==deviceType;
            if(!flag&&type.isBleDevice()&& deviceType.isBleDevice()){
                if(type==DeviceType.P7||type==DeviceType.ELITE) {
                    if(deviceType!=DeviceType.ELITE_PLUS)
                    flag = true;
                }
            }
            // Start and end pages are taken from this note's trail rows and set only in memory;
            // getLastShowPage reads them.
            initNoteStartPage();
            initNoteEndPage();
        }

        return flag;
    }

    /**
     * 创建笔记
     *
     * @param noteTitle
     * @param noteKey
     * @param deviceType
     */
    public void createNoteEntity(String noteTitle, String noteKey, int deviceType) {
        // The new note becomes current, replacing any earlier one.
        mNoteEntity = new NoteEntity();
        mNoteEntity.setTitle(noteTitle);
        mNoteEntity.setNoteKey(noteKey);
        mNoteEntity.setDeviceType(deviceType);
        // insert returns the new row id, which is copied back as the note id.
        long noteId = mNoteEntityDao.insert(mNoteEntity);

        mNoteEntity.setNoteID(noteId);
    }

    public void updateNoteTitle(String title) {
        if(mNoteEntity!=null) {
            mNoteEntity.setTitle(title);
            updateNoteEntity();
        }
    }

    public void updateNoteEntity() {
        if(mNoteEntity!=null) {
            mNoteEntityDao.update(mNoteEntity);
        }
    }

    /**
     * 添加点迹
     * @param trailEntity
     * @param page
     */
    public void addTrail(TrailEntity trailEntity,int page) {
        if (mNoteEntity == null) return;

        // Pen-down points open a stroke if none is open and are appended to it. Page and color
        // come from the first point only, so later points with another page or color join the same
        // stroke.
        if (trailEntity.getIsDown()) {
            if (mTrailsEntity == null) {
                mTrailsEntity = new TrailsEntity();
                mTrailsEntity.setNoteKey(mNoteEntity.getNoteKey());
                mTrailsEntity.setUserId(mUserId);
                mTrailsEntity.setPage(page);
                mTrailsEntity.setColor(trailEntity.getColor());
                // Type 0 marks an ordinary stroke, the only type getTrails reads back as a stroke.
                mTrailsEntity.setTrailType(0);
                mTrailsEntity.setStartTime(System.currentTimeMillis());
            }
            // The user id is appended to the caller's own point object; for example, key "a" with
            // user 7 becomes "a_7".
            trailEntity.setKey(trailEntity.getKey()+"_"+mUserId);
            mTrailsEntity.addTrail(trailEntity);
        } else {
            // Any point that is not down closes the open stroke; that point itself is not stored.
            handlerTrails();
        }
    }

    /**
     * 获取第几页的点迹信息
     * @param page
     * @return
     */
    public List<TrailsEntity> getTrails(int page){

        // Stays null when no note is set; otherwise the list holds the page's strokes first, then
        // its visible photos.
        List<TrailsEntity> result = null;

        if(mNoteEntity!=null) {
            result = new ArrayList<>();
            // Example for the stroke query: with rows 5 (stroke), 7 (type 10) and 9 (stroke) on
            // the page, only 9 is returned. IFNULL turns a missing command into 0, so every stroke
            // is kept. The note key is bound to the inner ?, while the page is inlined as an
            // integer.
            LogUtil.show(TAG, "start getTrails:" + System.currentTimeMillis());
            // Strokes added after the last revoke (10) or redo-revoke (13) command on this page
            List<TrailsEntity> trails = mTrailsEntityDao.queryBuilder()
                    .where(TrailsEntityDao.Properties.NoteKey.eq(mNoteEntity.getNoteKey()),
                            TrailsEntityDao.Properties.Page.eq(page),
                            TrailsEntityDao.Properties.TrailType.eq(0),
                            new WhereCondition.StringCondition(
                                    TrailsEntityDao.Properties.TrailID.columnName+" > IFNULL((" +
                                            "select "+TrailsEntityDao.Properties.TrailID.columnName+" from "+"TRAILS_ENTITY"+" where " +
                                            "("+TrailsEntityDao.Properties.TrailType.columnName+"="+10 +" or "+
                                            TrailsEntityDao.Properties.TrailType.columnName+"="+13+")"+" and "+
                                            TrailsEntityDao.Properties.NoteKey.columnName+"=?"+" and "+
                                            TrailsEntityDao.Properties.Page.columnName+"="+page+" order by "+
                                            TrailsEntityDao.Properties.TrailID.columnName +" desc"+
                                            " limit 1),0)",
                                    mNoteEntity.getNoteKey()
                            )
                    ).list();

            if(trails.size()>0) {
                result.addAll(trails);
            }
            // The photo query below takes, for each ExtInfo photo key, the newest type 1 or 21 row
            // after the latest type 10 or 11 row. It then drops keys whose newest row is a removal
            // (21). Example: photo p placed (id 4), removed (id 6), placed again (id 8) shows row
            // 8, while p placed and then removed shows nothing. Both ? placeholders take the note
            // key, and photos come out oldest id first.
            LogUtil.show(TAG,"trails get:"+System.currentTimeMillis());

            // Id of the last revoke (10) or photo removal (11) on this page
            String sql = "IFNULL((select "+TrailsEntityDao.Properties.TrailID.columnName+" from "+"TRAILS_ENTITY"+" where " +
                    "("+TrailsEntityDao.Properties.TrailType.columnName+"="+10 +" or "+
                    TrailsEntityDao.Properties.TrailType.columnName+"="+11+")"+" and "+
                    TrailsEntityDao.Properties.NoteKey.columnName+"=?"+" and "+
                    TrailsEntityDao.Properties.Page.columnName+"="+page+" order by "+
                    TrailsEntityDao.Properties.TrailID.columnName +" desc"+
                    " limit 1),0)";

            // Latest state of each photo (types 1 and 21), grouped by photo key
            trails = mTrailsEntityDao.queryBuilder()
                    .where(
                    new WhereCondition.StringCondition(
                    TrailsEntityDao.Properties.TrailID.columnName+" in (select MAX("+TrailsEntityDao.Properties.TrailID.columnName+")" +
                            " from "+"TRAILS_ENTITY"+
                            " where ("+TrailsEntityDao.Properties.TrailType.columnName+"="+1 +
                            " or "+TrailsEntityDao.Properties.TrailType.columnName+"="+21+")"+
                            " and "+TrailsEntityDao.Properties.NoteKey.columnName+"=?"+
                            " and "+TrailsEntityDao.Properties.Page.columnName+"="+page+
                            " and "+TrailsEntityDao.Properties.TrailID.columnName +">"+sql+
                            " group by "+TrailsEntityDao.Properties.ExtInfo.columnName+
                            ")",
                            mNoteEntity.getNoteKey(), mNoteEntity.getNoteKey()
                    ),
                            TrailsEntityDao.Properties.TrailType.notEq(21)
                    ).orderAsc(TrailsEntityDao.Properties.TrailID)
            .list();

            if(trails.size()>0) {
                result.addAll(trails);
            }
            LogUtil.show(TAG,"photos get:"+System.currentTimeMillis());
        }

        // Background rows (type 3) are never part of the result.
        return result;
    }

    /**
     * Uses the cached page only when the start and end pages are equal; otherwise it asks for the
     * page of the trail with the latest end time. Both pages are set by initNoteEntity. Returns 0
     * without a note.
     */
    public int getLastShowPage(){
        int page = 0;

        if(mNoteEntity!=null){
            if(mNoteEntity.getStartPage()==mNoteEntity.getEndPage()){
                page = mNoteEntity.getStartPage();
            }else{
                page = getLastShowPage(mNoteEntity.getNoteKey());
            }
        }
        return page;
    }

    public int getLastShowPage(String noteKey){
        int page = 0;

        // The row with the greatest end time decides the page; 0 when the note has no trail rows.
        TrailsEntity unique = mTrailsEntityDao.queryBuilder().where(TrailsEntityDao.Properties.NoteKey.eq(noteKey)).orderDesc(TrailsEntityDao.Properties.EndTime).limit(1).unique();
        if(unique!=null){
            page =  unique.getPage();
        }

        return page;
    }

    public void delPage(int page){
        if(mNoteEntity!=null){
            QueryBuilder<TrailsEntity> queryBuilder = mTrailsEntityDao.queryBuilder();
            DeleteQuery<TrailsEntity> deleteQuery = queryBuilder.where(
                    TrailsEntityDao.Properties.NoteKey.eq(mNoteEntity.getNoteKey()),
                    TrailsEntityDao.Properties.Page.eq(page)
            ).buildDelete();
            // Rows of the page must be deleted before the shift below, or rows moved onto this
            // page number would be deleted too. Entities already loaded in the session are
            // detached after the shift, so later queries read the new page numbers.
            deleteQuery.executeDeleteWithoutDetachingEntities();

            // Pages after the deleted one move down by one; for example, deleting page 2 turns
            // pages 3 and 4 into 2 and 3. Key and page are bound as arguments.
            mTrailsEntityDao.getDatabase().execSQL("update "+"TRAILS_ENTITY"+" set "+
                    TrailsEntityDao.Properties.Page.columnName+" = "+ TrailsEntityDao.Properties.Page.columnName+" - 1"+
                    " where "+TrailsEntityDao.Properties.NoteKey.columnName+" = ?"+" and "+
                    TrailsEntityDao.Properties.Page.columnName+" > ?",
                    new Object[]{mNoteEntity.getNoteKey(),page}
            );
            mTrailsEntityDao.detachAll();
        }
    }

    /**
     * Records a removal (type 21) rather than deleting rows. ExtInfo carries the photo key, so
     * getTrails groups it with that photo's placements, and as the newest row it hides the photo.
     * The single photo trail holds only the key.
     */
    public void delPhoto(int page,final String photoKey){
        if(mNoteEntity!=null){
            TrailsEntity trailsEntity = new TrailsEntity();
            trailsEntity.setNoteKey(mNoteEntity.getNoteKey());
            trailsEntity.setUserId(mUserId);
            trailsEntity.setPage(page);
            trailsEntity.setTrailType(21);
            trailsEntity.setStartTime(System.currentTimeMillis());
            trailsEntity.setEndTime(trailsEntity.getStartTime());
            trailsEntity.setExtInfo(photoKey);
            TrailPhotoEntity trail = new TrailPhotoEntity();
            trail.setKey(photoKey);
            trailsEntity.setTrails(Arrays.<TrailEntity>asList(trail));
            addTrailsToDB(trailsEntity);
        }
    }

    /**
     * Stores one photo state as a trail row of the given type. Its single photo trail holds the
     * geometry, and ExtInfo holds the photo key that getTrails groups by. Only types 1 and 21 are
     * read back by getTrails.
     */
    public void savePhoto(int type,int page,float x,float y,float width,float height,int rotate,final String photoKey){
        if(mNoteEntity!=null){
            TrailsEntity trailsEntity = new TrailsEntity();
            trailsEntity.setNoteKey(mNoteEntity.getNoteKey());
            trailsEntity.setUserId(mUserId);
            trailsEntity.setPage(page);
            trailsEntity.setTrailType(type);
            trailsEntity.setStartTime(System.currentTimeMillis());
            trailsEntity.setEndTime(trailsEntity.getStartTime());
            trailsEntity.setExtInfo(photoKey);
            TrailPhotoEntity trail = new TrailPhotoEntity();
            trail.setKey(photoKey);
            trail.setWdith(width);
            trail.setHeight(height);
            trail.setX(x);
            trail.setY(y);
            trail.setRotate(rotate);
            trailsEntity.setTrails(Arrays.<TrailEntity>asList(trail));
            addTrailsToDB(trailsEntity);
        }
    }

    /**
     * Type 1 is the placement type that getTrails shows.
     */
    public void savePhoto(int page,float x,float y,float width,float height,int rotate,final String photoKey){
        savePhoto(1,page,x,y,width,height,rotate,photoKey);
    }

    /**
     * Stored as type 3 on page 0 with zeroed geometry; getTrails never returns type 3 rows.
     */
    public void saveBgPhoto(final String photoKey){
        savePhoto(3,0,0,0,0,0,0,photoKey);
    }

    /**
     * Records a background color as type 3, with no page or time set, and returns the row. Without
     * a current note the key stays empty, so addTrailsToDB skips the insert and the unsaved row is
     * still returned.
     */
    public TrailsEntity setBgColor(int color) {
        TrailsEntity trailsEntity = new TrailsEntity();
        if (mNoteEntity != null) trailsEntity.setNoteKey(mNoteEntity.getNoteKey());
        trailsEntity.setUserId(mUserId);
        trailsEntity.setColor(color);
            trailsEntity.setTrailType(3);
        addTrailsToDB(trailsEntity);
        return trailsEntity;
    }

    /**
     * 添加命令
     * @param page
     * @param command
     */
    public TrailsEntity addCommand(int page,int command) {
        if (mNoteEntity == null) return null;

        // The command code is stored as the trail type. getTrails treats 10 and 13 as cut-offs for
        // strokes, and 10 and 11 as cut-offs for photos. The row is written before it is returned.
        TrailsEntity commandEntity = new TrailsEntity();
        commandEntity.setNoteKey(mNoteEntity.getNoteKey());
        commandEntity.setUserId(mUserId);
        commandEntity.setPage(page);
        commandEntity.setTrailType(command);
        commandEntity.setColor(0);
        commandEntity.setStartTime(System.currentTimeMillis());
        commandEntity.setEndTime(commandEntity.getStartTime());

        addTrailsToDB(commandEntity);

        return commandEntity;
    }

    /**
     * Inserts only rows with a non-empty note key, then stamps the current note's update time in
     * whole seconds, cast to int, and saves the note. Callers in this class reach it only while a
     * current note is set.
     */
    public void addTrailsToDB(TrailsEntity trailsEntity){
        if(trailsEntity!=null&&!TextUtils.isEmpty(trailsEntity.getNoteKey())){
            mTrailsEntityDao.insert(trailsEntity);
            mNoteEntity.setUpdateTime((int) (System.currentTimeMillis()/1000));
            mNoteEntityDao.update(mNoteEntity);
        }
    }

    /**
     * Lowest page among the note's trail rows; the cached value stays as is when the note has no
     * rows.
     */
    private void initNoteStartPage(){
        TrailsEntity unique = mTrailsEntityDao.queryBuilder()
                .where(TrailsEntityDao.Properties.NoteKey.eq(mNoteEntity.getNoteKey())).orderAsc(TrailsEntityDao.Properties.Page).limit(1).unique();
        if(unique!=null){
            mNoteEntity.setStartPage(unique.getPage());
        }
    }

    /**
     * Highest page among the note's trail rows; the cached value stays as is when the note has no
     * rows.
     */
    private void initNoteEndPage(){
        TrailsEntity unique = mTrailsEntityDao.queryBuilder()
                .where(TrailsEntityDao.Properties.NoteKey.eq(mNoteEntity.getNoteKey())).orderDesc(TrailsEntityDao.Properties.Page).limit(1).unique();
        if(unique!=null){
            mNoteEntity.setEndPage(unique.getPage());
        }
    }

    /**
     * Finishes the open stroke: stamps its end time, stores it, then reports it, so the listener
     * sees a saved row. The stroke is then cleared and dropped so the next pen-down starts a new
     * one. Does nothing when no stroke is open.
     */
    private void handlerTrails(){
        if(mTrailsEntity!=null){
            mTrailsEntity.setEndTime(System.currentTimeMillis());

            addTrailsToDB(mTrailsEntity);

            if(mOnReportTrailsListener!=null){
                mOnReportTrailsListener.sendTrails(mTrailsEntity);
            }

            mTrailsEntity.clearTrails();
            mTrailsEntity = null;
        }
    }

    /**
     * Receives each finished stroke after it is stored, called synchronously from the addTrail
     * call that passed the closing point.
     */
    public interface OnReportTrailsListener{
        void sendTrails(TrailsEntity trailsEntity);
    }
}
