/*
 * Maps TextWatermarkRecorder objects to the TEXT_WATERMARK_RECORDER SQLite table for greenDAO's
 * AbstractDao, which drives the methods here. bindValues fills insert and update statements,
 * readEntity and readKey turn cursor rows back into objects, and updateKeyAfterInsert writes the
 * new row id into the entity. All of them share one column layout: property ordinal n is cursor
 * column offset + n and statement parameter n + 1. So Properties, the CREATE TABLE column order
 * and both bind methods must change together.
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
 * DAO for table "TEXT_WATERMARK_RECORDER".
 */
public class TextWatermarkRecorderDao extends AbstractDao<TextWatermarkRecorder, Long> {

    public static final String TABLENAME = "TEXT_WATERMARK_RECORDER";

    /**
     * Properties of entity TextWatermarkRecorder.
     */
    public static class Properties {
        /**
         * The true flag marks orderId as the primary key, stored in _id; its Long type lets the
         * key stay null before an insert.
         */
        public final static Property OrderId = new Property(0, Long.class, "orderId", true, "_id");
        public final static Property Cnt = new Property(1, int.class, "cnt", false, "CNT");
        public final static Property First = new Property(2, String.class, "first", false, "FIRST");
        public final static Property Second = new Property(3, String.class, "second", false, "SECOND");
    }


    public TextWatermarkRecorderDao(DaoConfig config) {
        super(config);
    }
    
    public TextWatermarkRecorderDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS, so running it
        // against an existing schema does nothing instead of raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"TEXT_WATERMARK_RECORDER\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: orderId
                "\"CNT\" INTEGER NOT NULL ," + // 1: cnt
                "\"FIRST\" TEXT," + // 2: first
                "\"SECOND\" TEXT);"); // 3: second
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TEXT_WATERMARK_RECORDER\"";
        db.execSQL(sql);
    }

    /**
     * Bindings are cleared first because the statement may still hold an earlier entity's values;
     * each null field is then left unbound and goes in as SQL NULL. A null orderId therefore lets
     * SQLite choose the INTEGER PRIMARY KEY value itself. cnt is bound unconditionally because it
     * is a primitive and its column is NOT NULL.
     */
    @Override
    public final void bindValues(DatabaseStatement stmt, TextWatermarkRecorder entity) {
        stmt.clearBindings();
 
        Long orderId = entity.getOrderId();
        if (orderId != null) {
            stmt.bindLong(1, orderId);
        }
        stmt.bindLong(2, entity.getCnt());
 
        String first = entity.getFirst();
        if (first != null) {
            stmt.bindString(3, first);
        }
 
        String second = entity.getSecond();
        if (second != null) {
            stmt.bindString(4, second);
        }
    }

    /**
     * Same binding as the DatabaseStatement overload, but for a raw Android SQLiteStatement; the
     * two must stay in step.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, TextWatermarkRecorder entity) {
        stmt.clearBindings();
 
        Long orderId = entity.getOrderId();
        if (orderId != null) {
            stmt.bindLong(1, orderId);
        }
        stmt.bindLong(2, entity.getCnt());
 
        String first = entity.getFirst();
        if (first != null) {
            stmt.bindString(3, first);
        }
 
        String second = entity.getSecond();
        if (second != null) {
            stmt.bindString(4, second);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * offset lets the row start after other columns: with offset 3, orderId is column 3 and cnt
     * column 4. Only the three nullable columns are checked for NULL.
     */
    @Override
    public TextWatermarkRecorder readEntity(Cursor cursor, int offset) {
        TextWatermarkRecorder entity = new TextWatermarkRecorder(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // orderId
            cursor.getInt(offset + 1), // cnt
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // first
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // second
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, TextWatermarkRecorder entity, int offset) {
        entity.setOrderId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCnt(cursor.getInt(offset + 1));
        entity.setFirst(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSecond(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /**
     * Called after an insert with the row id SQLite returned; since _id is an INTEGER PRIMARY KEY
     * it is the rowid, so the entity's key now matches its row.
     */
    @Override
    public final Long updateKeyAfterInsert(TextWatermarkRecorder entity, long rowId) {
        entity.setOrderId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(TextWatermarkRecorder entity) {
        if(entity != null) {
            return entity.getOrderId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TextWatermarkRecorder entity) {
        return entity.getOrderId() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }
    
}
