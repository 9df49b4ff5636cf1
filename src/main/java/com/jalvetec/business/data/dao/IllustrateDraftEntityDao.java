/*
 * Maps IllustrateDraftEntity objects to the ILLUSTRATE_DRAFT_ENTITY table for greenDAO, keyed by
 * the string id, with templateId an ordinary nullable column here. Each of the ten columns keeps
 * one position throughout: Properties ordinal n, the n-th column of createTable, SQL parameter n+1
 * in both bindValues overloads and cursor column offset+n in both readEntity overloads. A new
 * column has to be added in all of these places at the same position.
 */
package com.jalvetec.business.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.jalvetec.business.data.illustrate.IllustrateDraftEntity;

/**
 * DAO for table "ILLUSTRATE_DRAFT_ENTITY", in the form greenDAO's generator writes.
 */
public class IllustrateDraftEntityDao extends AbstractDao<IllustrateDraftEntity, String> {

    public static final String TABLENAME = "ILLUSTRATE_DRAFT_ENTITY";

    /**
     * Properties of entity IllustrateDraftEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Only id is flagged as primary key. templateId, the key of the draft table, is a plain
         * column here and may repeat or be null.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property TemplateId = new Property(1, String.class, "templateId", false, "TEMPLATE_ID");
        public final static Property UserId = new Property(2, long.class, "userId", false, "USER_ID");
        public final static Property Title = new Property(3, String.class, "title", false, "TITLE");
        public final static Property ThumbnailUrl = new Property(4, String.class, "thumbnailUrl", false, "THUMBNAIL_URL");
        /**
         * date and modifyDate are separate NOT NULL integers; nothing in this class keeps
         * modifyDate at or after date.
         */
        public final static Property Date = new Property(5, long.class, "date", false, "DATE");
        public final static Property ModifyDate = new Property(6, long.class, "modifyDate", false, "MODIFY_DATE");
        public final static Property DraftJsonPath = new Property(7, String.class, "draftJsonPath", false, "DRAFT_JSON_PATH");
        public final static Property From = new Property(8, int.class, "from", false, "FROM");
        public final static Property Platform = new Property(9, int.class, "platform", false, "PLATFORM");
    }


    public IllustrateDraftEntityDao(DaoConfig config) {
        super(config);
    }
    
    public IllustrateDraftEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the IF NOT EXISTS prefix makes the call harmless on a database
        // that already has the table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ID is the only text column declared NOT NULL; the other text columns accept NULL. Every
        // int and long field maps to an INTEGER NOT NULL column.
        db.execSQL("CREATE TABLE " + constraint + "\"ILLUSTRATE_DRAFT_ENTITY\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"TEMPLATE_ID\" TEXT ," + // 1: templateId
                "\"USER_ID\" INTEGER NOT NULL ," + // 2: userId
                "\"TITLE\" TEXT ," + // 3: title
                "\"THUMBNAIL_URL\" TEXT ," + // 4: thumbnailUrl
                "\"DATE\" INTEGER NOT NULL ," + // 5: date
                "\"MODIFY_DATE\" INTEGER NOT NULL ," + // 6: modifyDate
                "\"DRAFT_JSON_PATH\" TEXT ," + // 7: draftJsonPath
                "\"FROM\" INTEGER NOT NULL ," + // 8: from
                "\"PLATFORM\" INTEGER NOT NULL);"); // 9: platform
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table is an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ILLUSTRATE_DRAFT_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, IllustrateDraftEntity entity) {
        // Clearing matters because null strings are not bound. An uncleared, reused statement
        // would carry the previous entity's value, while a cleared, unbound parameter is written
        // as NULL.
        stmt.clearBindings();
 
        String id = entity.getId();
        // A null id leaves parameter 1 unbound, so the NOT NULL primary key rejects the row.
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String templateId = entity.getTemplateId();
        if (templateId != null) {
            stmt.bindString(2, templateId);
        }
        stmt.bindLong(3, entity.getUserId());
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(4, title);
        }
 
        String thumbnailUrl = entity.getThumbnailUrl();
        if (thumbnailUrl != null) {
            stmt.bindString(5, thumbnailUrl);
        }
        // date and modifyDate are bound as parameters 6 and 7, matching ordinals 5 and 6.
        stmt.bindLong(6, entity.getDate());
        stmt.bindLong(7, entity.getModifyDate());
 
        String draftJsonPath = entity.getDraftJsonPath();
        if (draftJsonPath != null) {
            stmt.bindString(8, draftJsonPath);
        }
        stmt.bindLong(9, entity.getFrom());
        // platform, ordinal 9, is the last parameter, number 10.
        stmt.bindLong(10, entity.getPlatform());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, IllustrateDraftEntity entity) {
        // Same values as the DatabaseStatement overload, for the plain SQLiteStatement; both
        // overloads must stay in step.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String templateId = entity.getTemplateId();
        if (templateId != null) {
            stmt.bindString(2, templateId);
        }
        stmt.bindLong(3, entity.getUserId());
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(4, title);
        }
 
        String thumbnailUrl = entity.getThumbnailUrl();
        if (thumbnailUrl != null) {
            stmt.bindString(5, thumbnailUrl);
        }
        stmt.bindLong(6, entity.getDate());
        stmt.bindLong(7, entity.getModifyDate());
 
        String draftJsonPath = entity.getDraftJsonPath();
        if (draftJsonPath != null) {
            stmt.bindString(8, draftJsonPath);
        }
        stmt.bindLong(9, entity.getFrom());
        stmt.bindLong(10, entity.getPlatform());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads the key from the first column of this entity's cursor slice, or null if that
        // column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public IllustrateDraftEntity readEntity(Cursor cursor, int offset) {
        // Builds a new entity from columns offset through offset+9 in constructor order; NULL text
        // columns become null.
        IllustrateDraftEntity entity = new IllustrateDraftEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // templateId
            cursor.getLong(offset + 2), // userId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // title
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // thumbnailUrl
            cursor.getLong(offset + 5), // date
            cursor.getLong(offset + 6), // modifyDate
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // draftJsonPath
            cursor.getInt(offset + 8), // from
            cursor.getInt(offset + 9) // platform
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, IllustrateDraftEntity entity, int offset) {
        // Refreshes an existing object with the same mapping, one setter per column.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTemplateId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserId(cursor.getLong(offset + 2));
        entity.setTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setThumbnailUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDate(cursor.getLong(offset + 5));
        entity.setModifyDate(cursor.getLong(offset + 6));
        entity.setDraftJsonPath(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setFrom(cursor.getInt(offset + 8));
        entity.setPlatform(cursor.getInt(offset + 9));
     }

    @Override
    protected final String updateKeyAfterInsert(IllustrateDraftEntity entity, long rowId) {
        // Returns the entity's own id as the key; the SQLite rowId passed in does not become the
        // key.
        return entity.getId();
    }

    @Override
    public String getKey(IllustrateDraftEntity entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(IllustrateDraftEntity entity) {
        // Needs a non-null entity; a null id counts as no key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
