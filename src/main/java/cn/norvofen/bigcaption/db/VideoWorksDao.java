/*
 * Maps VideoWorks objects to the VIDEO_WORKS table for greenDAO's AbstractDao. AbstractDao calls
 * bindValues on insert and update, readEntity and readKey when loading rows, and
 * updateKeyAfterInsert once SQLite has assigned a row id. Only the _id key may be null; the four
 * other columns are NOT NULL and bound from primitives. Property ordinals, the CREATE TABLE column
 * order, bind indexes (ordinal + 1) and cursor offsets (offset + ordinal) must stay aligned.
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
 * DAO for table "VIDEO_WORKS".
 */
public class VideoWorksDao extends AbstractDao<VideoWorks, Long> {

    public static final String TABLENAME = "VIDEO_WORKS";

    /**
     * Properties of entity VideoWorks.
     */
    public static class Properties {
        /**
         * LocalId is the key (true flag) in _id. The other properties are primitives, so
         * bindValues always supplies a value for their columns.
         */
        public final static Property LocalId = new Property(0, Long.class, "localId", true, "_id");
        public final static Property ServerId = new Property(1, long.class, "serverId", false, "SERVER_ID");
        public final static Property CaptionOrderId = new Property(2, long.class, "captionOrderId", false, "CAPTION_ORDER_ID");
        public final static Property SyncedServer = new Property(3, int.class, "syncedServer", false, "SYNCED_SERVER");
        public final static Property UserId = new Property(4, long.class, "userId", false, "USER_ID");
    }


    public VideoWorksDao(DaoConfig config) {
        super(config);
    }
    
    public VideoWorksDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite hand out ids larger than any ever used in the table, so an id
        // freed by a delete is not given to a later row.
        db.execSQL("CREATE TABLE " + constraint + "\"VIDEO_WORKS\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: localId
                "\"SERVER_ID\" INTEGER NOT NULL ," + // 1: serverId
                "\"CAPTION_ORDER_ID\" INTEGER NOT NULL ," + // 2: captionOrderId
                "\"SYNCED_SERVER\" INTEGER NOT NULL ," + // 3: syncedServer
                "\"USER_ID\" INTEGER NOT NULL );"); // 4: userId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VIDEO_WORKS\"";
        db.execSQL(sql);
    }

    /**
     * Clearing drops values left from a previous use of the statement, so a null localId goes in
     * as NULL and SQLite generates the key. syncedServer is an int widened to long for binding.
     */
    @Override
    public final void bindValues(DatabaseStatement stmt, VideoWorks entity) {
        stmt.clearBindings();
 
        Long localId = entity.getLocalId();
        if (localId != null) {
            stmt.bindLong(1, localId);
        }
        stmt.bindLong(2, entity.getServerId());
        stmt.bindLong(3, entity.getCaptionOrderId());
        stmt.bindLong(4, entity.getSyncedServer());
        stmt.bindLong(5, entity.getUserId());
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, VideoWorks entity) {
        stmt.clearBindings();
 
        Long localId = entity.getLocalId();
        if (localId != null) {
            stmt.bindLong(1, localId);
        }
        stmt.bindLong(2, entity.getServerId());
        stmt.bindLong(3, entity.getCaptionOrderId());
        stmt.bindLong(4, entity.getSyncedServer());
        stmt.bindLong(5, entity.getUserId());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * Builds the entity from columns offset to offset + 4; only column offset + 0 is checked for
     * NULL, matching the single nullable column.
     */
    @Override
    public VideoWorks readEntity(Cursor cursor, int offset) {
        VideoWorks entity = new VideoWorks(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // localId
            cursor.getLong(offset + 1), // serverId
            cursor.getLong(offset + 2), // captionOrderId
            cursor.getInt(offset + 3), // syncedServer
            cursor.getLong(offset + 4) // userId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, VideoWorks entity, int offset) {
        entity.setLocalId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setServerId(cursor.getLong(offset + 1));
        entity.setCaptionOrderId(cursor.getLong(offset + 2));
        entity.setSyncedServer(cursor.getInt(offset + 3));
        entity.setUserId(cursor.getLong(offset + 4));
     }
    
    /**
     * Stores the row id SQLite returned into localId, which getKey and hasKey read afterwards.
     */
    @Override
    public final Long updateKeyAfterInsert(VideoWorks entity, long rowId) {
        entity.setLocalId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(VideoWorks entity) {
        if(entity != null) {
            return entity.getLocalId();
        } else {
            return null;
        }
    }

    /**
     * False for an entity made with the no-argument constructor and not yet inserted, since
     * localId starts null.
     */
    @Override
    public boolean hasKey(VideoWorks entity) {
        return entity.getLocalId() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }
    
}
