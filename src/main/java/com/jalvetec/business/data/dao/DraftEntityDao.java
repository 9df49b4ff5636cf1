/*
 * Maps DraftEntity objects to rows of the DRAFT_ENTITY table and back for greenDAO's AbstractDao,
 * keyed by the string templateId. Each of the seventeen columns keeps one fixed position:
 * Properties ordinal n, the n-th column in createTable, SQL parameter n+1 in bindValues and cursor
 * column offset+n in the readers. Both bindValues overloads write the same values, one for each
 * statement type greenDAO may use. The two readEntity overloads either build a new entity or
 * refill an existing one. Changing a column means changing all of these places in step.
 */
package com.jalvetec.business.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.jalvetec.business.data.DraftEntity;

/**
 * DAO for table "DRAFT_ENTITY", in the form greenDAO's generator writes.
 */
public class DraftEntityDao extends AbstractDao<DraftEntity, String> {

    public static final String TABLENAME = "DRAFT_ENTITY";

    /**
     * Properties of entity DraftEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The boolean true marks templateId as the primary key; every other property passes false.
         * The ordinal, here 0, must equal the column's position in createTable.
         */
        public final static Property TemplateId = new Property(0, String.class, "templateId", true, "TEMPLATE_ID");
        public final static Property UserId = new Property(1, long.class, "userId", false, "USER_ID");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property ThumbnailUrl = new Property(3, String.class, "thumbnailUrl", false, "THUMBNAIL_URL");
        public final static Property StyleId = new Property(4, int.class, "styleId", false, "STYLE_ID");
        public final static Property Date = new Property(5, long.class, "date", false, "DATE");
        public final static Property TemplateJsonPath = new Property(6, String.class, "templateJsonPath", false, "TEMPLATE_JSON_PATH");
        public final static Property Id = new Property(7, String.class, "id", false, "ID");
        public final static Property IsNormalExit = new Property(8, boolean.class, "isNormalExit", false, "IS_NORMAL_EXIT");
        public final static Property IsFromTemplate = new Property(9, boolean.class, "isFromTemplate", false, "IS_FROM_TEMPLATE");
        /**
         * time is a float stored in a REAL column. It is bound with bindDouble and read back with
         * getFloat, so a value such as 1.5f makes the round trip unchanged.
         */
        public final static Property Time = new Property(10, float.class, "time", false, "TIME");
        public final static Property CollectTime = new Property(11, long.class, "collectTime", false, "COLLECT_TIME");
        /**
         * The column name FROM is an SQL keyword, which is why createTable wraps it, like every
         * column name, in double quotes.
         */
        public final static Property From = new Property(12, int.class, "from", false, "FROM");
        public final static Property Platform = new Property(13, int.class, "platform", false, "PLATFORM");
        public final static Property Times = new Property(14, int.class, "times", false, "TIMES");
        public final static Property Screen = new Property(15, String.class, "screen", false, "SCREEN");
        public final static Property Direction = new Property(16, int.class, "direction", false, "DIRECTION");
    }


    public DraftEntityDao(DaoConfig config) {
        super(config);
    }
    
    public DraftEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the IF NOT EXISTS prefix is added, so running this on a database
        // that already has the table does nothing instead of failing. With false, an existing
        // table makes execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Properties ordinals and the cursor offsets in
        // readEntity. Every primitive field maps to a NOT NULL column, and the text columns may
        // hold NULL except the key.
        db.execSQL("CREATE TABLE " + constraint + "\"DRAFT_ENTITY\" (" + //
                "\"TEMPLATE_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: templateId
                "\"USER_ID\" INTEGER NOT NULL ," + // 1: userId
                "\"TITLE\" TEXT ," + // 2: title
                "\"THUMBNAIL_URL\" TEXT ," + // 3: thumbnailUrl
                "\"STYLE_ID\" INTEGER NOT NULL ," + // 4: styleId
                "\"DATE\" INTEGER NOT NULL ," + // 5: date
                "\"TEMPLATE_JSON_PATH\" TEXT ," + // 6: templateJsonPath
                "\"ID\" TEXT ," + // 7: id
                "\"IS_NORMAL_EXIT\" INTEGER NOT NULL ," + // 8: isNormalExit
                "\"IS_FROM_TEMPLATE\" INTEGER NOT NULL ," + // 9: isFromTemplate
                "\"TIME\" REAL NOT NULL ," + // 10: time
                "\"COLLECT_TIME\" INTEGER NOT NULL ," + // 11: collectTime
                "\"FROM\" INTEGER NOT NULL ," + // 12: from
                "\"PLATFORM\" INTEGER NOT NULL ," + // 13: platform
                "\"TIMES\" INTEGER NOT NULL ," + // 14: times
                "\"SCREEN\" TEXT ," + // 15: screen
                "\"DIRECTION\" INTEGER NOT NULL);"); // 16: direction
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DRAFT_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DraftEntity entity) {
        // Clearing first matters because null strings are skipped rather than bound. Without it, a
        // reused statement would keep the previous entity's value in that slot; after clearing, an
        // unbound parameter is written as NULL.
        stmt.clearBindings();
 
        String templateId = entity.getTemplateId();
        // A null templateId leaves parameter 1 unbound, so the row would get NULL in a PRIMARY KEY
        // NOT NULL column and the constraint rejects the insert.
        if (templateId != null) {
            stmt.bindString(1, templateId);
        }
        stmt.bindLong(2, entity.getUserId());
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        String thumbnailUrl = entity.getThumbnailUrl();
        if (thumbnailUrl != null) {
            stmt.bindString(4, thumbnailUrl);
        }
        stmt.bindLong(5, entity.getStyleId());
        stmt.bindLong(6, entity.getDate());
 
        String templateJsonPath = entity.getTemplateJsonPath();
        if (templateJsonPath != null) {
            stmt.bindString(7, templateJsonPath);
        }
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(8, id);
        }
        // Booleans are stored as 1 or 0 in INTEGER columns.
        stmt.bindLong(9, entity.getIsNormalExit() ? 1L: 0L);
        stmt.bindLong(10, entity.getIsFromTemplate() ? 1L: 0L);
        // The float widens exactly to double for the REAL column.
        stmt.bindDouble(11, entity.getTime());
        stmt.bindLong(12, entity.getCollectTime());
        stmt.bindLong(13, entity.getFrom());
        stmt.bindLong(14, entity.getPlatform());
        stmt.bindLong(15, entity.getTimes());
 
        String screen = entity.getScreen();
        if (screen != null) {
            stmt.bindString(16, screen);
        }
        // Parameter indexes are one-based, so direction, ordinal 16, goes to parameter 17.
        stmt.bindLong(17, entity.getDirection());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DraftEntity entity) {
        // Same bindings as the DatabaseStatement overload, for the plain SQLiteStatement type;
        // both must change together.
        stmt.clearBindings();
 
        String templateId = entity.getTemplateId();
        if (templateId != null) {
            stmt.bindString(1, templateId);
        }
        stmt.bindLong(2, entity.getUserId());
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        String thumbnailUrl = entity.getThumbnailUrl();
        if (thumbnailUrl != null) {
            stmt.bindString(4, thumbnailUrl);
        }
        stmt.bindLong(5, entity.getStyleId());
        stmt.bindLong(6, entity.getDate());
 
        String templateJsonPath = entity.getTemplateJsonPath();
        if (templateJsonPath != null) {
            stmt.bindString(7, templateJsonPath);
        }
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(8, id);
        }
        stmt.bindLong(9, entity.getIsNormalExit() ? 1L: 0L);
        stmt.bindLong(10, entity.getIsFromTemplate() ? 1L: 0L);
        stmt.bindDouble(11, entity.getTime());
        stmt.bindLong(12, entity.getCollectTime());
        stmt.bindLong(13, entity.getFrom());
        stmt.bindLong(14, entity.getPlatform());
        stmt.bindLong(15, entity.getTimes());
 
        String screen = entity.getScreen();
        if (screen != null) {
            stmt.bindString(16, screen);
        }
        stmt.bindLong(17, entity.getDirection());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key sits in the first column of this entity's slice of the cursor, which starts at
        // offset; a NULL key reads as null.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public DraftEntity readEntity(Cursor cursor, int offset) {
        // Reads columns offset through offset+16 in the constructor's argument order.
        // getShort(...) != 0 turns any non-zero stored value into true, and NULL text columns
        // become null rather than empty strings.
        DraftEntity entity = new DraftEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // templateId
            cursor.getLong(offset + 1), // userId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // thumbnailUrl
            cursor.getInt(offset + 4), // styleId
            cursor.getLong(offset + 5), // date
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // templateJsonPath
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // id
            cursor.getShort(offset + 8) != 0, // isNormalExit
            cursor.getShort(offset + 9) != 0, // isFromTemplate
            cursor.getFloat(offset + 10), // time
            cursor.getLong(offset + 11), // collectTime
            cursor.getInt(offset + 12), // from
            cursor.getInt(offset + 13), // platform
            cursor.getInt(offset + 14), // times
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // screen
            cursor.getInt(offset + 16) // direction
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DraftEntity entity, int offset) {
        // Refills an existing entity using the same column mapping as the constructor form, one
        // setter per column.
        entity.setTemplateId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setUserId(cursor.getLong(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setThumbnailUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setStyleId(cursor.getInt(offset + 4));
        entity.setDate(cursor.getLong(offset + 5));
        entity.setTemplateJsonPath(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setIsNormalExit(cursor.getShort(offset + 8) != 0);
        entity.setIsFromTemplate(cursor.getShort(offset + 9) != 0);
        entity.setTime(cursor.getFloat(offset + 10));
        entity.setCollectTime(cursor.getLong(offset + 11));
        entity.setFrom(cursor.getInt(offset + 12));
        entity.setPlatform(cursor.getInt(offset + 13));
        entity.setTimes(cursor.getInt(offset + 14));
        entity.setScreen(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setDirection(cursor.getInt(offset + 16));
     }

    @Override
    protected final String updateKeyAfterInsert(DraftEntity entity, long rowId) {
        // The key is the entity's own templateId; the SQLite rowId is not the key for this table
        // and plays no part in the result.
        return entity.getTemplateId();
    }

    @Override
    public String getKey(DraftEntity entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getTemplateId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DraftEntity entity) {
        // Unlike getKey, this dereferences entity, so it needs a non-null entity; an entity
        // without a templateId counts as having no key.
        return entity.getTemplateId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
