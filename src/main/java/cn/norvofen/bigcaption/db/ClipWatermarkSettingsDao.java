/*
 * Maps ClipWatermarkSettings to the CLIP_WATERMARK_SETTINGS table for greenDAO. Static methods
 * create and drop the table. The bindValues pair copies an entity into an insert or update
 * statement, and the readEntity pair rebuilds one from a cursor row; all of them rely on the
 * column order given by the Properties ordinals. The key is the primitive orderId, which is why
 * hasKey is unsupported.
 */
package cn.norvofen.bigcaption.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

public class ClipWatermarkSettingsDao extends AbstractDao<ClipWatermarkSettings, Long> {

    public static final String TABLENAME = "CLIP_WATERMARK_SETTINGS";

    /**
     * Properties of entity ClipWatermarkSettings.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the column's position in the table and the cursor; orderId is the key
         * and maps to _id.
         */
        public final static Property OrderId = new Property(0, long.class, "orderId", true, "_id");
        public final static Property WatermarkId = new Property(1, long.class, "watermarkId", false, "WATERMARK_ID");
        public final static Property MarginH = new Property(2, double.class, "marginH", false, "MARGIN_H");
        public final static Property MarginV = new Property(3, double.class, "marginV", false, "MARGIN_V");
        public final static Property Content = new Property(4, String.class, "content", false, "CONTENT");
        public final static Property AlwaysShowWatermark = new Property(5, boolean.class, "alwaysShowWatermark", false, "ALWAYS_SHOW_WATERMARK");
    }


    public ClipWatermarkSettingsDao(DaoConfig config) {
        super(config);
    }

    public ClipWatermarkSettingsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // CONTENT is the only nullable column, and the boolean is kept as an INTEGER of 0 or 1.
        db.execSQL("CREATE TABLE " + constraint + "\"CLIP_WATERMARK_SETTINGS\" (" +
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: orderId
                "\"WATERMARK_ID\" INTEGER NOT NULL ," + // 1: watermarkId
                "\"MARGIN_H\" REAL NOT NULL ," + // 2: marginH
                "\"MARGIN_V\" REAL NOT NULL ," + // 3: marginV
                "\"CONTENT\" TEXT," + // 4: content
                "\"ALWAYS_SHOW_WATERMARK\" INTEGER NOT NULL );"); // 5: alwaysShowWatermark
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CLIP_WATERMARK_SETTINGS\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, ClipWatermarkSettings entity) {
        // Statement parameters are 1-based while ordinals are 0-based, so the property with
        // ordinal n binds at n+1. Clearing first means a null content leaves parameter 5 as NULL
        // instead of the previous entity's text.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getOrderId());
        stmt.bindLong(2, entity.getWatermarkId());
        stmt.bindDouble(3, entity.getMarginH());
        stmt.bindDouble(4, entity.getMarginV());

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(5, content);
        }
        stmt.bindLong(6, entity.getAlwaysShowWatermark() ? 1L : 0L);
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, ClipWatermarkSettings entity) {
        // Same bindings as the DatabaseStatement overload; the two must change together.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getOrderId());
        stmt.bindLong(2, entity.getWatermarkId());
        stmt.bindDouble(3, entity.getMarginH());
        stmt.bindDouble(4, entity.getMarginV());

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(5, content);
        }
        stmt.bindLong(6, entity.getAlwaysShowWatermark() ? 1L : 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key column is NOT NULL, so the returned Long is never null here.
        return cursor.getLong(offset + 0);
    }

    @Override
    public ClipWatermarkSettings readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so the same code serves
        // joined queries. A stored 1 in column offset+5 becomes true, and any nonzero value counts
        // as true.
        ClipWatermarkSettings entity = new ClipWatermarkSettings( //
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
    public void readEntity(Cursor cursor, ClipWatermarkSettings entity, int offset) {
        entity.setOrderId(cursor.getLong(offset + 0));
        entity.setWatermarkId(cursor.getLong(offset + 1));
        entity.setMarginH(cursor.getDouble(offset + 2));
        entity.setMarginV(cursor.getDouble(offset + 3));
        entity.setContent(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAlwaysShowWatermark(cursor.getShort(offset + 5) != 0);
    }

    @Override
    public final Long updateKeyAfterInsert(ClipWatermarkSettings entity, long rowId) {
        // Writing the row id back means the entity carries the key of the row just stored.
        entity.setOrderId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ClipWatermarkSettings entity) {
        // The primitive key can't be null, so null comes back only for a null entity.
        if (entity != null) {
            return entity.getOrderId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ClipWatermarkSettings entity) {
        // With a primitive key there is no unset state to detect, so any base-class path that asks
        // whether the key is present throws.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }


}
