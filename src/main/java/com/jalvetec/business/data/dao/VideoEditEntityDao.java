/*
 * Maps VideoEditEntity objects to the VIDEO_EDIT_ENTITY table for greenDAO, keyed by the string
 * id. Each of the eight columns keeps one position: Properties ordinal n, the n-th createTable
 * column, parameter n+1 in the bindValues overloads and cursor column offset+n in the readers.
 * Because VideoEditEntity.getAppend_info never returns null, a row written here always has a
 * string, possibly empty, in APPEND_INFO.
 */
package com.jalvetec.business.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.jalvetec.business.data.VideoEditEntity;

/**
 * DAO for table "VIDEO_EDIT_ENTITY", in the form greenDAO's generator writes.
 */
public class VideoEditEntityDao extends AbstractDao<VideoEditEntity, String> {

    public static final String TABLENAME = "VIDEO_EDIT_ENTITY";

    /**
     * Properties of entity VideoEditEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        /**
         * create_time and video_duration are long fields stored in INTEGER NOT NULL columns, so a
         * 64-bit millisecond value, such as 1000 for a one-second video, fits without loss.
         */
        public final static Property Create_time = new Property(1, long.class, "create_time", false, "CREATE_TIME");
        public final static Property Save_path = new Property(2, String.class, "save_path", false, "SAVE_PATH");
        public final static Property Thumb_path = new Property(3, String.class, "thumb_path", false, "THUMB_PATH");
        public final static Property Title = new Property(4, String.class, "title", false, "TITLE");
        public final static Property Video_duration = new Property(5, long.class, "video_duration", false, "VIDEO_DURATION");
        public final static Property UserId = new Property(6, long.class, "userId", false, "USER_ID");
        /**
         * append_info is the last column, ordinal 7. It is the only nullable column whose getter
         * turns null into an empty string.
         */
        public final static Property Append_info = new Property(7, String.class, "append_info", false, "APPEND_INFO");
    }


    public VideoEditEntityDao(DaoConfig config) {
        super(config);
    }
    
    public VideoEditEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, IF NOT EXISTS is added, so repeated creation does nothing instead
        // of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Among the text columns only ID is NOT NULL. CREATE_TIME, VIDEO_DURATION and USER_ID, the
        // three long fields, are INTEGER NOT NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"VIDEO_EDIT_ENTITY\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"CREATE_TIME\" INTEGER NOT NULL ," + // 1: create_time
                "\"SAVE_PATH\" TEXT ," + // 2: save_path
                "\"THUMB_PATH\" TEXT ," + // 3: thumb_path
                "\"TITLE\" TEXT ," + // 4: title
                "\"VIDEO_DURATION\" INTEGER NOT NULL ," + // 5: video_duration
                "\"USER_ID\" INTEGER NOT NULL ," + // 6: userId
                "\"APPEND_INFO\" TEXT);"); // 7: append_info
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table fails.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VIDEO_EDIT_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, VideoEditEntity entity) {
        // Clearing is needed because a null string skips its bind. An uncleared, reused statement
        // would keep the previous row's value there; a cleared one writes NULL.
        stmt.clearBindings();
 
        String id = entity.getId();
        // A null id leaves parameter 1 unbound, and the NOT NULL primary key rejects the row.
        if (id != null) {
            stmt.bindString(1, id);
        }
        stmt.bindLong(2, entity.getCreate_time());
 
        String save_path = entity.getSave_path();
        if (save_path != null) {
            stmt.bindString(3, save_path);
        }
 
        String thumb_path = entity.getThumb_path();
        if (thumb_path != null) {
            stmt.bindString(4, thumb_path);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(5, title);
        }
        stmt.bindLong(6, entity.getVideo_duration());
        stmt.bindLong(7, entity.getUserId());
 
        // getAppend_info maps null to "", so the check below always passes and parameter 8 always
        // gets a string. An entity with a null append_info is therefore stored as an empty string,
        // not NULL.
        String append_info = entity.getAppend_info();
        if (append_info != null) {
            stmt.bindString(8, append_info);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, VideoEditEntity entity) {
        // Same bindings as the DatabaseStatement overload, for the plain SQLiteStatement type;
        // keep both identical.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
        stmt.bindLong(2, entity.getCreate_time());
 
        String save_path = entity.getSave_path();
        if (save_path != null) {
            stmt.bindString(3, save_path);
        }
 
        String thumb_path = entity.getThumb_path();
        if (thumb_path != null) {
            stmt.bindString(4, thumb_path);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(5, title);
        }
        stmt.bindLong(6, entity.getVideo_duration());
        stmt.bindLong(7, entity.getUserId());
 
        String append_info = entity.getAppend_info();
        if (append_info != null) {
            stmt.bindString(8, append_info);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads the key from column offset, or null when that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public VideoEditEntity readEntity(Cursor cursor, int offset) {
        // Builds a new entity from columns offset through offset+7. A NULL APPEND_INFO arrives as
        // null, and the entity's getter then reports it as an empty string.
        VideoEditEntity entity = new VideoEditEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.getLong(offset + 1), // create_time
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // save_path
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // thumb_path
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // title
            cursor.getLong(offset + 5), // video_duration
            cursor.getLong(offset + 6), // userId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // append_info
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, VideoEditEntity entity, int offset) {
        // Refills an existing object, one setter per column in ordinal order.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setCreate_time(cursor.getLong(offset + 1));
        entity.setSave_path(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setThumb_path(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTitle(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setVideo_duration(cursor.getLong(offset + 5));
        entity.setUserId(cursor.getLong(offset + 6));
        entity.setAppend_info(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }

    @Override
    protected final String updateKeyAfterInsert(VideoEditEntity entity, long rowId) {
        // The key is the entity's own id; the rowId from SQLite is not used as the key.
        return entity.getId();
    }

    @Override
    public String getKey(VideoEditEntity entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(VideoEditEntity entity) {
        // Dereferences entity, so it must not be null; a null id means no key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
