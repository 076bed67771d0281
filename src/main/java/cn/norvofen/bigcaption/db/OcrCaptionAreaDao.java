/*
 * Maps OcrCaptionArea objects to rows of OCR_CAPTION_AREA for greenDAO. Each Properties ordinal
 * fixes a column index: createTable lays the columns out in that order, bindValues writes to
 * position ordinal plus one, and the read methods use offset plus ordinal. The key is a nullable
 * Long, so a new area is inserted without an id, SQLite chooses the row id, and
 * updateKeyAfterInsert copies it back onto the object.
 */
package cn.norvofen.bigcaption.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

/**
 * DAO for table "OCR_CAPTION_AREA".
 */
public class OcrCaptionAreaDao extends AbstractDao<OcrCaptionArea, Long> {

    public static final String TABLENAME = "OCR_CAPTION_AREA";

    /**
     * Properties of entity OcrCaptionArea.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the key column "_id"; changing any ordinal needs the same change in
         * createTable, both bindValues overloads and both readEntity methods.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, long.class, "userId", false, "USER_ID");
        public final static Property VideoWidth = new Property(2, int.class, "videoWidth", false, "VIDEO_WIDTH");
        public final static Property VideoHeight = new Property(3, int.class, "videoHeight", false, "VIDEO_HEIGHT");
        /**
         * LEFT and RIGHT are SQL keywords, which is why createTable wraps every column name in
         * double quotes.
         */
        public final static Property Left = new Property(4, float.class, "left", false, "LEFT");
        public final static Property Top = new Property(5, float.class, "top", false, "TOP");
        public final static Property Right = new Property(6, float.class, "right", false, "RIGHT");
        public final static Property Bottom = new Property(7, float.class, "bottom", false, "BOTTOM");
    }


    public OcrCaptionAreaDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"OCR_CAPTION_AREA\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"USER_ID\" INTEGER NOT NULL ," + // 1: userId
                "\"VIDEO_WIDTH\" INTEGER NOT NULL ," + // 2: videoWidth
                "\"VIDEO_HEIGHT\" INTEGER NOT NULL ," + // 3: videoHeight
                "\"LEFT\" REAL NOT NULL ," + // 4: left
                "\"TOP\" REAL NOT NULL ," + // 5: top
                "\"RIGHT\" REAL NOT NULL ," + // 6: right
                "\"BOTTOM\" REAL NOT NULL );"); // 7: bottom
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OCR_CAPTION_AREA\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, OcrCaptionArea entity) {
        // The statement is reused between entities, so clearing is what leaves position 1 NULL
        // when the next entity has no id; otherwise the previous entity's id would stay bound.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves the INTEGER PRIMARY KEY column NULL, and SQLite then assigns the next
        // row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getUserId());
        stmt.bindLong(3, entity.getVideoWidth());
        stmt.bindLong(4, entity.getVideoHeight());
        // Float fields are widened to double for the REAL columns; getFloat narrows them back to
        // the same value, so 0.25f is stored and read as 0.25f.
        stmt.bindDouble(5, entity.getLeft());
        stmt.bindDouble(6, entity.getTop());
        stmt.bindDouble(7, entity.getRight());
        stmt.bindDouble(8, entity.getBottom());
    }

    /**
     * Same bindings as the DatabaseStatement overload, for a plain Android statement; the two must
     * change together.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, OcrCaptionArea entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getUserId());
        stmt.bindLong(3, entity.getVideoWidth());
        stmt.bindLong(4, entity.getVideoHeight());
        stmt.bindDouble(5, entity.getLeft());
        stmt.bindDouble(6, entity.getTop());
        stmt.bindDouble(7, entity.getRight());
        stmt.bindDouble(8, entity.getBottom());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Lets greenDAO look a row up in the identity scope before building an entity from it; a
        // NULL key column gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public OcrCaptionArea readEntity(Cursor cursor, int offset) {
        OcrCaptionArea entity = new OcrCaptionArea(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // userId
            cursor.getInt(offset + 2), // videoWidth
            cursor.getInt(offset + 3), // videoHeight
            cursor.getFloat(offset + 4), // left
            cursor.getFloat(offset + 5), // top
            cursor.getFloat(offset + 6), // right
            cursor.getFloat(offset + 7) // bottom
        );
        return entity;
    }
     
    /**
     * Overwrites every field of an existing object, so greenDAO can refresh a cached instance in
     * place.
     */
    @Override
    public void readEntity(Cursor cursor, OcrCaptionArea entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.getLong(offset + 1));
        entity.setVideoWidth(cursor.getInt(offset + 2));
        entity.setVideoHeight(cursor.getInt(offset + 3));
        entity.setLeft(cursor.getFloat(offset + 4));
        entity.setTop(cursor.getFloat(offset + 5));
        entity.setRight(cursor.getFloat(offset + 6));
        entity.setBottom(cursor.getFloat(offset + 7));
     }
    
    @Override
    public final Long updateKeyAfterInsert(OcrCaptionArea entity, long rowId) {
        // Example: inserting an area whose id is null, which SQLite stores as row 12, sets its id
        // to 12, so later updates and deletes address that row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(OcrCaptionArea entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(OcrCaptionArea entity) {
        // A null id means the area has not been inserted yet; the entity itself must not be null,
        // unlike in getKey.
        return entity.getId() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }
    
}
