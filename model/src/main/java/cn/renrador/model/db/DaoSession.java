/*
 * Holds the three DAOs of one session. Each config from DaoMaster's map is cloned, given the
 * session's identity scope and wrapped in its DAO, which is then registered under its entity
 * class. Cloning keeps each session's identity cache apart from other sessions built from the same
 * map.
 */
package cn.renrador.model.db;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import cn.renrador.model.entity.NoteEntity;
import cn.renrador.model.entity.TrailsEntity;
import cn.renrador.model.entity.VideoEntity;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig noteEntityDaoConfig;
    private final DaoConfig trailsEntityDaoConfig;
    private final DaoConfig videoEntityDaoConfig;

    private final NoteEntityDao noteEntityDao;
    private final TrailsEntityDao trailsEntityDao;
    private final VideoEntityDao videoEntityDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The clone gets its own identity scope; initialising the shared config instead would let
        // sessions share cached entities.
        noteEntityDaoConfig = daoConfigMap.get(NoteEntityDao.class).clone();
        noteEntityDaoConfig.initIdentityScope(type);

        trailsEntityDaoConfig = daoConfigMap.get(TrailsEntityDao.class).clone();
        trailsEntityDaoConfig.initIdentityScope(type);

        videoEntityDaoConfig = daoConfigMap.get(VideoEntityDao.class).clone();
        videoEntityDaoConfig.initIdentityScope(type);

        noteEntityDao = new NoteEntityDao(noteEntityDaoConfig, this);
        trailsEntityDao = new TrailsEntityDao(trailsEntityDaoConfig, this);
        videoEntityDao = new VideoEntityDao(videoEntityDaoConfig, this);

        // Registering by entity class lets the session's generic insert, load and delete find the
        // DAO for an entity.
        registerDao(NoteEntity.class, noteEntityDao);
        registerDao(TrailsEntity.class, trailsEntityDao);
        registerDao(VideoEntity.class, videoEntityDao);
    }

    public NoteEntityDao getNoteEntityDao() {
        return noteEntityDao;
    }

    public TrailsEntityDao getTrailsEntityDao() {
        return trailsEntityDao;
    }

    public VideoEntityDao getVideoEntityDao() {
        return videoEntityDao;
    }

}
