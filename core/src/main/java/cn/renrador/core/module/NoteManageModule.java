/*
 * Stores and queries notes through a greenDAO session, and keeps each note's trails tied to it by
 * note key. The constructors set the session and the note DAO once, and every other method reads
 * or writes through them. Creating a note inserts it and writes the returned row id back onto the
 * entity. Deleting and moving work by note key on both the note and trail tables. tmpSaveToNote
 * chains these steps: create a note, repoint the temporary note's trails to it, rename its folder,
 * then delete the temporary note.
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
import cn.renrador.model.entity.TrailsEntity;
import cn.renrador.utils.FileUtils;

import java.io.File;
import java.util.List;

import org.greenrobot.greendao.query.DeleteQuery;

/**
 * 笔记管理模块
 * 1.创建笔记
 * 2.功能：删除笔记，移动笔记
 * 3.展现结构
 */
public class NoteManageModule {

    private NoteEntityDao mNoteEntityDao;           //笔记管理类
    /**
     * Shared session; it also supplies the trails DAO used by deleteNote and moveNoteTrails.
     */
    private DaoSession mDaoSession;

    public NoteManageModule(Context context) {
        initModule(context,null);
    }

    public NoteManageModule(Context context,DaoSession daoSession) {
        initModule(context,daoSession);
    }

    /**
     * With no session passed in, opens a writable database named defaut.db through the generated
     * dev helper and starts a new session; otherwise reuses the given one. Either way the note DAO
     * comes from the chosen session.
     */
    private void initModule(Context context,DaoSession daoSession){
        if (daoSession==null){
            SQLiteDatabase db = new DaoMaster.DevOpenHelper(context, "defaut.db").getWritableDatabase();
            mDaoSession = new DaoMaster(db).newSession();
        }else {
            mDaoSession = daoSession;
        }
        mNoteEntityDao = mDaoSession.getNoteEntityDao();
    }


    /**
     * 创建一条笔记--机器类型默认为0
     */
    public NoteEntity createNote(String title, long userId) {
        // Device type 0 is also the fallback tmpSaveToNote uses when no temporary note exists.
        return createNote(title, userId, 0);
    }

    /**
     * 创建一条笔记
     */
    public NoteEntity createNote(String title, long userId, int deviceType) {
        NoteEntity noteEntity = new NoteEntity();
        noteEntity.setTitle(title);
        noteEntity.setNoteKey(NoteEntity.newNoteKey());
        noteEntity.setUserId(userId);
        noteEntity.setDeviceType(deviceType);
        // The row id from insert is written back, so callers can test getNoteID() > 0 for success,
        // as tmpSaveToNote does.
        noteEntity.setNoteID(createNote(noteEntity));
        return noteEntity;
    }

    /**
     * 创建一条笔记
     */
    public long createNote(NoteEntity entity) {
        if (entity != null) {
            return mNoteEntityDao.insert(entity);
        }
        // A null entity yields 0, which the callers here read as not created.
        return 0;
    }

    /**
     * 将临时笔记（android_tmp）数据保存到新建笔记中，需要重新命名笔记
     *
     * @return 转移成功，则新建笔记返回
     */
    public NoteEntity tmpSaveToNote(String noteName, long userId, String dataDir) {
        int deviceType = 0;
        NoteEntity tmpNote = getNoteEntity("android_tmp");
        // When a temporary note exists, its owner and device type override the arguments, so the
        // new note keeps them; the passed userId is used only otherwise.
        if (tmpNote != null && tmpNote.getNoteID() > 0) {
            userId = tmpNote.getUserId();
            deviceType = tmpNote.getDeviceType();
        }
        NoteEntity noteEntity = createNote(noteName, userId, deviceType);
        if (noteEntity != null && noteEntity.getNoteID() > 0) {
            // Trails are moved before the temporary note is deleted, because deleteNote also
            // removes every trail still keyed to android_tmp.
            moveNoteTrails("android_tmp", noteEntity.getNoteKey());

            //文件夹转移
            if (!TextUtils.isEmpty(dataDir)) {
                // Paths are built by plain concatenation, so dataDir must already end with a
                // separator; for example "/notes/" gives "/notes/android_tmp/".
                String oldfilePath = new StringBuilder()
                        .append(dataDir)
                        .append("android_tmp")
                        .append(File.separator)
                        .toString();
                String newfilePath = new StringBuilder()
                        .append(dataDir)
                        .append(noteEntity.getNoteKey())
                        .append(File.separator)
                        .toString();
                FileUtils.fileRename(oldfilePath, newfilePath);
            }

            //删除临时笔记
            deleteNote("android_tmp");
            return noteEntity;
        }
        // Null only when the insert did not report a positive id.
        return null;
    }


    /**
     * 删除笔记表中笔记，并删除该笔记相关的所有笔迹(本地数据)
     *
     * @param noteKey 笔记id
     * @return 是否删除成功
     */
    public boolean deleteNote(String noteKey) {
        // An empty or null key skips both deletes; the result is true for every input.
        if (!TextUtils.isEmpty(noteKey)) {
            DeleteQuery<NoteEntity> noteDelQuery = mNoteEntityDao.queryBuilder()
                    .where(NoteEntityDao.Properties.NoteKey.eq(noteKey))
                    .buildDelete();
            // Removes rows in SQL but leaves any entities already loaded into the session's
            // identity scope in place.
            noteDelQuery.executeDeleteWithoutDetachingEntities();

            TrailsEntityDao trailsEntityDao = mDaoSession.getTrailsEntityDao();
            DeleteQuery<TrailsEntity> trailsDelQuery = trailsEntityDao.queryBuilder()
                    .where(TrailsEntityDao.Properties.NoteKey.eq(noteKey))
                    .buildDelete();
            trailsDelQuery.executeDeleteWithoutDetachingEntities();
        }
        return true;
    }

    /**
     * 移动笔记，需要转移笔记下的笔迹。
     */
    public void moveNoteTrails(String fromNoteKey, String toNoteKey) {
        // If either key is empty, the trails are left untouched.
        if (TextUtils.isEmpty(fromNoteKey) || TextUtils.isEmpty(toNoteKey)) {
            return;
        }

        TrailsEntityDao trailsEntityDao = mDaoSession.getTrailsEntityDao();

        // One raw UPDATE rewrites the note key of every matching trail row at once. The column
        // name comes from the generated property, and both keys are bound as parameters; for
        // example, from android_tmp to K moves all android_tmp trails to K.
        StringBuilder stringBuilder = new StringBuilder()
                .append("update TRAILS_ENTITY set")
                .append(" ").append(TrailsEntityDao.Properties.NoteKey.columnName).append("=?")
                .append(" ").append("where")
                .append(" ").append(TrailsEntityDao.Properties.NoteKey.columnName).append("=?");
        trailsEntityDao.getDatabase().execSQL(stringBuilder.toString(), new Object[]{toNoteKey, fromNoteKey});
    }


    /**
     * 获取NoteEntity
     */
    public NoteEntity getNoteEntity(String noteKey) {
        // limit(1) makes unique() return the first match, or null when there is none, rather than
        // failing on duplicate keys.
        return mNoteEntityDao.queryBuilder().where(NoteEntityDao.Properties.NoteKey.eq(noteKey)).limit(1).unique();
    }

    /**
     * 获取最近一页笔记
     */
    public List<NoteEntity> getNoteLately() {
        // Current time in seconds, so the first page holds the newest notes, compared against
        // UpdateTime in that same unit.
        int updateTime = (int) (System.currentTimeMillis() / 1000);
        return getNotes(updateTime);
    }

    /**
     * 获取updateTime的一页笔记
     */
    public List<NoteEntity> getNotes(int updateTime) {
        int count = 20;
        return getNotes(updateTime, count);
    }

    /**
     * 获取updateTime的一页笔记
     */
    public List<NoteEntity> getNotes(int updateTime, int count) {
        // One page: rows strictly earlier than updateTime, newest first, at most count of them.
        // Passing the last row's UpdateTime fetches the next page.
        return mNoteEntityDao.queryBuilder()
                .where(NoteEntityDao.Properties.UpdateTime.lt(updateTime))
                .orderDesc(NoteEntityDao.Properties.UpdateTime)
                .limit(count)
                .list();
    }

    /**
     * 获取全部笔记
     */
    public List<NoteEntity> getAllNotes() {
        // Unpaged: every note, most recently updated first.
        return mNoteEntityDao.queryBuilder().orderDesc(NoteEntityDao.Properties.UpdateTime).list();
    }
}
