/*
 * Maps WatermarkSettings to the WATERMARK_SETTINGS table for greenDAO's AbstractDao. AbstractDao
 * calls bindValues to fill insert and update statements, readEntity and readKey to turn cursor
 * rows into objects, and updateKeyAfterInsert after an insert. Unlike the other tables here, the
 * key is a primitive long, so it is always bound and _id is declared NOT NULL: the caller supplies
 * the key, not SQLite. Column order in createTable, Properties ordinals, bind indexes (ordinal +
 * 1) and cursor offsets must stay aligned.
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
 * DAO for table "WATERMARK_SETTINGS".
 */
public class WatermarkSettingsDao extends AbstractDao<WatermarkSettings, Long> {

    public static final String TABLENAME = "WATERMARK_SETTINGS";

    /**
     * Properties of entity WatermarkSettings.
     */
    public static class Properties {
        public final static Property OrderId = new Property(0, long.class, "orderId", true, "_id");
        public final static Property WatermarkId = new Property(1, long.class, "watermarkId", false, "WATERMARK_ID");
        public final static Property MarginH = new Property(2, double.class, "marginH", false, "MARGIN_H");
        public final static Property MarginV = new Property(3, double.class, "marginV", false, "MARGIN_V");
        public final static Property Content = new Property(4, String.class, "content", false, "CONTENT");
        /**
         * SQLite has no boolean type, so this flag lives in an INTEGER column that bindValues
         * fills with 1 or 0.
         */
        public final static Property AlwaysShowWatermark = new Property(5, boolean.class, "alwaysShowWatermark", false, "ALWAYS_SHOW_WATERMARK");
    }


    public WatermarkSettingsDao(DaoConfig config) {
        super(config);
    }
    
    public WatermarkSettingsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"WATERMARK_SETTINGS\" (" +
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: orderId
                "\"WATERMARK_ID\" INTEGER NOT NULL ," + // 1: watermarkId
                "\"MARGIN_H\" REAL NOT NULL ," + // 2: marginH
                "\"MARGIN_V\" REAL NOT NULL ," + // 3: marginV
                "\"CONTENT\" TEXT," + // 4: content
                "\"ALWAYS_SHOW_WATERMARK\" INTEGER NOT NULL );"); // 5: alwaysShowWatermark
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WATERMARK_SETTINGS\"";
        db.execSQL(sql);
    }

    /**
     * orderId is bound unconditionally, so whatever the entity holds, 0 included, becomes the _id.
     * Clearing first matters for content, the one field that may be skipped and must then go in as
     * NULL rather than an earlier entity's text.
     */
    @Override
    public final void bindValues(DatabaseStatement stmt, WatermarkSettings entity) {
        stmt.clearBindings();
 
        stmt.bindLong(1, entity.getOrderId());
        stmt.bindLong(2, entity.getWatermarkId());
        stmt.bindDouble(3, entity.getMarginH());
        stmt.bindDouble(4, entity.getMarginV());
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(5, content);
        }
        // True binds 1L and false binds 0L; readEntity reverses this with getShort != 0.
        stmt.bindLong(6, entity.getAlwaysShowWatermark() ? 1L: 0L);
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, WatermarkSettings entity) {
        stmt.clearBindings();
 
        stmt.bindLong(1, entity.getOrderId());
        stmt.bindLong(2, entity.getWatermarkId());
        stmt.bindDouble(3, entity.getMarginH());
        stmt.bindDouble(4, entity.getMarginV());
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(5, content);
        }
        stmt.bindLong(6, entity.getAlwaysShowWatermark() ? 1L: 0L);
    }

    /**
     * No NULL check here: _id is NOT NULL, so a stored row's key column always has a value.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }    

    /**
     * Reads six columns from offset onward; with offset 0, a 1 in column 5 gives
     * alwaysShowWatermark true, as would any other nonzero value.
     */
    @Override
    public WatermarkSettings readEntity(Cursor cursor, int offset) {
        WatermarkSettings entity = new WatermarkSettings(
            cursor.getLong(offset + 0), // orderId
            cursor.getLong(offset + 1), // watermarkId
            cursor.getDouble(offset + 2), // marginH
            cursor.getDouble(offset + 3), // marginV
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // content
            cursor.getShort(offset + 5) != 0 // alwaysShowWatermark
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, WatermarkSettings entity, int offset) {
        entity.setOrderId(cursor.getLong(offset + 0));
        entity.setWatermarkId(cursor.getLong(offset + 1));
        entity.setMarginH(cursor.getDouble(offset + 2));
        entity.setMarginV(cursor.getDouble(offset + 3));
        entity.setContent(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAlwaysShowWatermark(cursor.getShort(offset + 5) != 0);
     }
    
    /**
     * Sets orderId to the returned row id. Because _id is the INTEGER PRIMARY KEY, that rowid
     * equals the orderId that was bound, so the value stays the same.
     */
    @Override
    public final Long updateKeyAfterInsert(WatermarkSettings entity, long rowId) {
        entity.setOrderId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(WatermarkSettings entity) {
        if(entity != null) {
            return entity.getOrderId();
        } else {
            return null;
        }
    }

    /**
     * Throws instead of answering, because a primitive key is never null and so cannot mark an
     * unsaved entity. AbstractDao operations that ask hasKey, such as save, fail with this
     * exception here, so call insert or update directly.
     */
    @Override
    public boolean hasKey(WatermarkSettings entity) {
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }
    
}
