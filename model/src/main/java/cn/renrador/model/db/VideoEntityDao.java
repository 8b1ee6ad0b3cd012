/*
 * Maps VideoEntity to VIDEO_ENTITY for greenDAO's AbstractDao. The base class runs its insert and
 * update statements through bindValues and builds entities from cursor rows through readEntity.
 * Each parameter number is the column index plus one, and cursor reads use offset plus the same
 * index. Properties, the CREATE TABLE order and both bind methods must therefore change together.
 * The key lives in the "_id" column: an insert without an id lets SQLite assign one, and
 * updateKeyAfterInsert copies it back.
 */
package cn.renrador.model.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import cn.renrador.model.entity.VideoEntity;

/**
 * DAO for table "VIDEO_ENTITY", written by hand in the form greenDAO 3.2.2 generates.
 */
public class VideoEntityDao extends AbstractDao<VideoEntity, Long> {

    public static final String TABLENAME = "VIDEO_ENTITY";

    /**
     * Properties of entity VideoEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The key column is named "_id" rather than ID; queries refer to it through Properties.Id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Path = new Property(2, String.class, "path", false, "PATH");
        public final static Property Size = new Property(3, long.class, "size", false, "SIZE");
        public final static Property Width = new Property(4, int.class, "width", false, "WIDTH");
        public final static Property Height = new Property(5, int.class, "height", false, "HEIGHT");
        public final static Property Length = new Property(6, long.class, "length", false, "LENGTH");
        public final static Property CreatedTime = new Property(7, long.class, "createdTime", false, "CREATED_TIME");
    }


    public VideoEntityDao(DaoConfig config) {
        super(config);
    }

    public VideoEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only name and path may be NULL; the numeric columns are NOT NULL because their fields
        // are primitives and are always bound.
        db.execSQL("CREATE TABLE " + constraint + "\"VIDEO_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"PATH\" TEXT," + // 2: path
                "\"SIZE\" INTEGER NOT NULL ," + // 3: size
                "\"WIDTH\" INTEGER NOT NULL ," + // 4: width
                "\"HEIGHT\" INTEGER NOT NULL ," + // 5: height
                "\"LENGTH\" INTEGER NOT NULL ," + // 6: length
                "\"CREATED_TIME\" INTEGER NOT NULL );"); // 7: createdTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VIDEO_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, VideoEntity entity) {
        // Clearing resets every parameter to NULL, so a null name or path is stored as NULL rather
        // than as the value bound for the previous entity on this reused statement.
        stmt.clearBindings();

        Long id = entity.getId();
        // An unset id stays NULL, which makes SQLite pick the next rowid on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(3, path);
        }
        // The primitive fields are bound unconditionally; the int width and height widen to long.
        stmt.bindLong(4, entity.getSize());
        stmt.bindLong(5, entity.getWidth());
        stmt.bindLong(6, entity.getHeight());
        stmt.bindLong(7, entity.getLength());
        stmt.bindLong(8, entity.getCreatedTime());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, VideoEntity entity) {
        // Mirrors the DatabaseStatement variant exactly, so keep the two in step.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(3, path);
        }
        stmt.bindLong(4, entity.getSize());
        stmt.bindLong(5, entity.getWidth());
        stmt.bindLong(6, entity.getHeight());
        stmt.bindLong(7, entity.getLength());
        stmt.bindLong(8, entity.getCreatedTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column 0 is _id, and a NULL there maps to a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public VideoEntity readEntity(Cursor cursor, int offset) {
        VideoEntity entity = new VideoEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, VideoEntity entity, int offset) {
        // Only the nullable columns are checked with isNull; the others are read as stored.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSize(cursor.getLong(offset + 3));
        entity.setWidth(cursor.getInt(offset + 4));
        entity.setHeight(cursor.getInt(offset + 5));
        entity.setLength(cursor.getLong(offset + 6));
        entity.setCreatedTime(cursor.getLong(offset + 7));
     }

    @Override
    protected final Long updateKeyAfterInsert(VideoEntity entity, long rowId) {
        // Copies the rowid SQLite assigned into the entity so later updates find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(VideoEntity entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(VideoEntity entity) {
        // Tells the base class whether the entity already carries a row id.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class reload an existing instance in place through the
        // three-argument readEntity.
        return true;
    }

}
