/*
 * Maps TrailsEntity to the TRAILS_ENTITY table for greenDAO's AbstractDao, which calls these hooks
 * around its own statements and cursors. Writes go through bindValues, where each parameter number
 * is the column index plus one. Reads go through readEntity, which takes each column at offset
 * plus its Properties index. The Properties ordinals, the CREATE TABLE column order and both bind
 * methods must therefore change together. The points travel as one JSON string: bindValues asks
 * the entity for getTrailsData, and readEntity hands the text back through setTrailsData, leaving
 * decoding to the first getTrails call.
 */
package cn.renrador.model.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import cn.renrador.model.entity.TrailsEntity;

/**
 * DAO for table "TRAILS_ENTITY", written by hand in the form greenDAO 3.2.2 generates. The points
 * are the JSON text column TRAILS.
 */
public class TrailsEntityDao extends AbstractDao<TrailsEntity, Long> {

    public static final String TABLENAME = "TRAILS_ENTITY";

    /**
     * Properties of entity TrailsEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property TrailID = new Property(0, Long.class, "trailID", true, "TRAIL_ID");
        public final static Property NoteKey = new Property(1, String.class, "noteKey", false, "NOTE_KEY");
        public final static Property UserId = new Property(2, long.class, "userId", false, "USER_ID");
        public final static Property Page = new Property(3, int.class, "page", false, "PAGE");
        public final static Property Color = new Property(4, int.class, "color", false, "COLOR");
        public final static Property TrailType = new Property(5, int.class, "trailType", false, "TRAIL_TYPE");
        public final static Property StartTime = new Property(6, long.class, "startTime", false, "START_TIME");
        public final static Property EndTime = new Property(7, long.class, "endTime", false, "END_TIME");
        public final static Property ExtInfo = new Property(8, String.class, "extInfo", false, "EXT_INFO");
        /**
         * The mapped property is named trails, yet the DAO reads and writes this column only
         * through getTrailsData and setTrailsData, never through getTrails.
         */
        public final static Property Trails = new Property(9, String.class, "trails", false, "TRAILS");
    }


    public TrailsEntityDao(DaoConfig config) {
        super(config);
    }

    public TrailsEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true this can run on every schema creation without failing on an
        // existing table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // NOT NULL is set only on columns backed by primitive fields, which are always bound; the
        // TEXT columns and the key may be NULL. AUTOINCREMENT keeps SQLite from reusing the ids of
        // deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "\"TRAILS_ENTITY\" (" + //
                "\"TRAIL_ID\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: trailID
                "\"NOTE_KEY\" TEXT," + // 1: noteKey
                "\"USER_ID\" INTEGER NOT NULL ," + // 2: userId
                "\"PAGE\" INTEGER NOT NULL ," + // 3: page
                "\"COLOR\" INTEGER NOT NULL ," + // 4: color
                "\"TRAIL_TYPE\" INTEGER NOT NULL ," + // 5: trailType
                "\"START_TIME\" INTEGER NOT NULL ," + // 6: startTime
                "\"END_TIME\" INTEGER NOT NULL ," + // 7: endTime
                "\"EXT_INFO\" TEXT," + // 8: extInfo
                "\"TRAILS\" TEXT);"); // 9: trails
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TRAILS_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TrailsEntity entity) {
        // The base class reuses statements, so clearing first resets every parameter to NULL;
        // without it a null field would keep the value bound for the previous entity.
        stmt.clearBindings();

        Long trailID = entity.getTrailID();
        // A null key stays NULL, and SQLite then assigns the next rowid on insert.
        if (trailID != null) {
            stmt.bindLong(1, trailID);
        }

        String noteKey = entity.getNoteKey();
        if (noteKey != null) {
            stmt.bindString(2, noteKey);
        }
        stmt.bindLong(3, entity.getUserId());
        stmt.bindLong(4, entity.getPage());
        stmt.bindLong(5, entity.getColor());
        stmt.bindLong(6, entity.getTrailType());
        stmt.bindLong(7, entity.getStartTime());
        stmt.bindLong(8, entity.getEndTime());

        String extInfo = entity.getExtInfo();
        if (extInfo != null) {
            stmt.bindString(9, extInfo);
        }

        // This getter may encode the decoded list into JSON here and cache it on the entity, so
        // saving also fills trailsData.
        String trails = entity.getTrailsData();
        if (trails != null) {
            stmt.bindString(10, trails);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TrailsEntity entity) {
        // Binds exactly as the DatabaseStatement variant, but for a plain SQLiteStatement; a
        // column change must be made in both.
        stmt.clearBindings();

        Long trailID = entity.getTrailID();
        if (trailID != null) {
            stmt.bindLong(1, trailID);
        }

        String noteKey = entity.getNoteKey();
        if (noteKey != null) {
            stmt.bindString(2, noteKey);
        }
        stmt.bindLong(3, entity.getUserId());
        stmt.bindLong(4, entity.getPage());
        stmt.bindLong(5, entity.getColor());
        stmt.bindLong(6, entity.getTrailType());
        stmt.bindLong(7, entity.getStartTime());
        stmt.bindLong(8, entity.getEndTime());

        String extInfo = entity.getExtInfo();
        if (extInfo != null) {
            stmt.bindString(9, extInfo);
        }

        String trails = entity.getTrailsData();
        if (trails != null) {
            stmt.bindString(10, trails);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column 0 holds TRAIL_ID; offset lets the base class read an entity that starts partway
        // into a wider row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public TrailsEntity readEntity(Cursor cursor, int offset) {
        TrailsEntity entity = new TrailsEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TrailsEntity entity, int offset) {
        // Only the nullable columns are checked with isNull; the NOT NULL ones are read directly
        // because the schema keeps them filled.
        entity.setTrailID(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNoteKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserId(cursor.getLong(offset + 2));
        entity.setPage(cursor.getInt(offset + 3));
        entity.setColor(cursor.getInt(offset + 4));
        entity.setTrailType(cursor.getInt(offset + 5));
        entity.setStartTime(cursor.getLong(offset + 6));
        entity.setEndTime(cursor.getLong(offset + 7));
        entity.setExtInfo(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        // setTrailsData also drops any decoded list, so an entity refilled in place decodes the
        // new JSON on its next getTrails.
        entity.setTrailsData(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
     }

    @Override
    protected final Long updateKeyAfterInsert(TrailsEntity entity, long rowId) {
        // Writes the SQLite-assigned rowid back so later updates and deletes of this instance find
        // its row.
        entity.setTrailID(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TrailsEntity entity) {
        // A null entity gives a null key instead of an exception; an entity without an id also
        // gives null.
        if(entity != null) {
            return entity.getTrailID();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TrailsEntity entity) {
        // False means an insert will leave the key to SQLite.
        return entity.getTrailID() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class refill an existing instance through the
        // three-argument readEntity.
        return true;
    }

}
