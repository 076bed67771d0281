/*
 * Maps Works entities to rows of the SQLite table WORKS through greenDAO's AbstractDao, keyed by
 * orderId. Properties gives each column an ordinal, and createTable lays the columns out in that
 * same order. bindValues writes an entity into statement slot ordinal + 1, and both readEntity
 * methods read cursor column offset + ordinal. Because of this, Properties, the CREATE statement,
 * both bindValues overloads and both readers must be changed together when a column is added or
 * moved. Boxed or String fields map to nullable columns and primitive fields to NOT NULL columns,
 * and after an insert updateKeyAfterInsert copies the new row id back into orderId.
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
 * DAO for table "WORKS".
*/
public class WorksDao extends AbstractDao<Works, Long> {

    /**
     * createTable and dropTable spell the table name out literally rather than using this
     * constant, so a rename has to touch all three places.
     */
    public static final String TABLENAME = "WORKS";

    /**
     * Properties of entity Works.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, property name, primary-key flag and column name; the
         * key column is named _id, and as an INTEGER PRIMARY KEY it is SQLite's rowid alias.
         */
        public final static Property OrderId = new Property(0, Long.class, "orderId", true, "_id");
        public final static Property UserId = new Property(1, Long.class, "userId", false, "USER_ID");
        public final static Property VideoPath = new Property(2, String .class, "videoPath", false, "VIDEO_PATH");
        /**
         * Boxed Long here (and for userId) allows a NULL column, while the primitive long, int and
         * boolean properties below correspond to NOT NULL columns in createTable.
         */
        public final static Property Duration = new Property(3, Long.class, "duration", false, "DURATION");
        public final static Property VideoFileLength = new Property(4, long.class, "videoFileLength", false, "VIDEO_FILE_LENGTH");
        public final static Property OrderCreatedTime = new Property(5, long.class, "orderCreatedTime", false, "ORDER_CREATED_TIME");
        public final static Property LastEditTime = new Property(6, long.class, "lastEditTime", false, "LAST_EDIT_TIME");
        public final static Property IsUploaded = new Property(7, boolean.class, "isUploaded", false, "IS_UPLOADED");
        public final static Property SrtRasrJsonRemotePath = new Property(8, String.class, "srtRasrJsonRemotePath", false, "SRT_RASR_JSON_REMOTE_PATH");
        public final static Property SrtJsonLocalPath = new Property(9, String.class, "srtJsonLocalPath", false, "SRT_JSON_LOCAL_PATH");
        public final static Property PayType = new Property(10, int.class, "payType", false, "PAY_TYPE");
        public final static Property WordMaxCnt = new Property(11, int.class, "wordMaxCnt", false, "WORD_MAX_CNT");
        public final static Property ThumbnailCachePath = new Property(12, String .class, "thumbnailCachePath", false, "THUMBNAIL_CACHE_PATH");
        public final static Property RecoType = new Property(13, int.class, "recoType", false, "RECO_TYPE");
        public final static Property WorkType = new Property(14, int.class, "workType", false, "WORK_TYPE");
        public final static Property AudioPath = new Property(15, String.class, "audioPath", false, "AUDIO_PATH");
    }


    public WorksDao(DaoConfig config) {
        super(config);
    }
    
    public WorksDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, running this against a database that already has the table does
        // nothing instead of failing with an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must match the Properties ordinals; inserting a row whose _id is NULL lets
        // SQLite assign the next rowid, which updateKeyAfterInsert then stores in the entity.
        db.execSQL("CREATE TABLE " + constraint + "\"WORKS\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: orderId
                "\"USER_ID\" INTEGER," + // 1: userId
                "\"VIDEO_PATH\" TEXT," + // 2: videoPath
                "\"DURATION\" INTEGER," + // 3: duration
                "\"VIDEO_FILE_LENGTH\" INTEGER NOT NULL ," + // 4: videoFileLength
                "\"ORDER_CREATED_TIME\" INTEGER NOT NULL ," + // 5: orderCreatedTime
                "\"LAST_EDIT_TIME\" INTEGER NOT NULL ," + // 6: lastEditTime
                "\"IS_UPLOADED\" INTEGER NOT NULL ," + // 7: isUploaded
                "\"SRT_RASR_JSON_REMOTE_PATH\" TEXT," + // 8: srtRasrJsonRemotePath
                "\"SRT_JSON_LOCAL_PATH\" TEXT," + // 9: srtJsonLocalPath
                "\"PAY_TYPE\" INTEGER NOT NULL ," + // 10: payType
                "\"WORD_MAX_CNT\" INTEGER NOT NULL ," + // 11: wordMaxCnt
                "\"THUMBNAIL_CACHE_PATH\" TEXT," + // 12: thumbnailCachePath
                "\"RECO_TYPE\" INTEGER NOT NULL ," + // 13: recoType
                "\"WORK_TYPE\" INTEGER NOT NULL ," + // 14: workType
                "\"AUDIO_PATH\" TEXT);"); // 15: audioPath
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an SQL error instead of doing
        // nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WORKS\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public final void bindValues(DatabaseStatement stmt, Works entity) {
        // Clearing first matters because null fields below are skipped rather than bound; an
        // unbound slot reads as NULL, whereas a leftover value from the previous entity would be
        // written otherwise.
        stmt.clearBindings();
 
        Long orderId = entity.getOrderId();
        if (orderId != null) {
            // Statement parameters are 1-based, so each slot is the Property ordinal plus one; for
            // example VideoPath, ordinal 2, goes to slot 3.
            stmt.bindLong(1, orderId);
        }
 
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(2, userId);
        }
 
        String videoPath = entity.getVideoPath();
        if (videoPath != null) {
            stmt.bindString(3, videoPath);
        }
 
        Long duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(4, duration);
        }
        stmt.bindLong(5, entity.getVideoFileLength());
        stmt.bindLong(6, entity.getOrderCreatedTime());
        stmt.bindLong(7, entity.getLastEditTime());
        // The boolean is stored as integer 1 or 0; the readers turn any non-zero value back into
        // true.
        stmt.bindLong(8, entity.getIsUploaded() ? 1L: 0L);
 
        String srtRasrJsonRemotePath = entity.getSrtRasrJsonRemotePath();
        if (srtRasrJsonRemotePath != null) {
            stmt.bindString(9, srtRasrJsonRemotePath);
        }
 
        String srtJsonLocalPath = entity.getSrtJsonLocalPath();
        if (srtJsonLocalPath != null) {
            stmt.bindString(10, srtJsonLocalPath);
        }
        stmt.bindLong(11, entity.getPayType());
        stmt.bindLong(12, entity.getWordMaxCnt());
 
        String thumbnailCachePath = entity.getThumbnailCachePath();
        if (thumbnailCachePath != null) {
            stmt.bindString(13, thumbnailCachePath);
        }
        stmt.bindLong(14, entity.getRecoType());
        stmt.bindLong(15, entity.getWorkType());
 
        String audioPath = entity.getAudioPath();
        if (audioPath != null) {
            stmt.bindString(16, audioPath);
        }
    }

    /**
     * Same binding as the overload above but for the platform SQLiteStatement; the two bodies must
     * stay identical or rows would differ depending on which statement type greenDAO uses.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, Works entity) {
        stmt.clearBindings();
 
        Long orderId = entity.getOrderId();
        if (orderId != null) {
            stmt.bindLong(1, orderId);
        }
 
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(2, userId);
        }
 
        String videoPath = entity.getVideoPath();
        if (videoPath != null) {
            stmt.bindString(3, videoPath);
        }
 
        Long duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(4, duration);
        }
        stmt.bindLong(5, entity.getVideoFileLength());
        stmt.bindLong(6, entity.getOrderCreatedTime());
        stmt.bindLong(7, entity.getLastEditTime());
        stmt.bindLong(8, entity.getIsUploaded() ? 1L: 0L);
 
        String srtRasrJsonRemotePath = entity.getSrtRasrJsonRemotePath();
        if (srtRasrJsonRemotePath != null) {
            stmt.bindString(9, srtRasrJsonRemotePath);
        }
 
        String srtJsonLocalPath = entity.getSrtJsonLocalPath();
        if (srtJsonLocalPath != null) {
            stmt.bindString(10, srtJsonLocalPath);
        }
        stmt.bindLong(11, entity.getPayType());
        stmt.bindLong(12, entity.getWordMaxCnt());
 
        String thumbnailCachePath = entity.getThumbnailCachePath();
        if (thumbnailCachePath != null) {
            stmt.bindString(13, thumbnailCachePath);
        }
        stmt.bindLong(14, entity.getRecoType());
        stmt.bindLong(15, entity.getWorkType());
 
        String audioPath = entity.getAudioPath();
        if (audioPath != null) {
            stmt.bindString(16, audioPath);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns, so it sits exactly at offset; a NULL _id
        // yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Works readEntity(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column, so field i is read at offset +
        // i; nullable columns check isNull first so a NULL stays null instead of being read as a
        // number.
        Works entity = new Works( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // orderId
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // userId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // videoPath
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // duration
            cursor.getLong(offset + 4), // videoFileLength
            cursor.getLong(offset + 5), // orderCreatedTime
            cursor.getLong(offset + 6), // lastEditTime
            cursor.getShort(offset + 7) != 0, // isUploaded
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // srtRasrJsonRemotePath
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // srtJsonLocalPath
            cursor.getInt(offset + 10), // payType
            cursor.getInt(offset + 11), // wordMaxCnt
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // thumbnailCachePath
            cursor.getInt(offset + 13), // recoType
            cursor.getInt(offset + 14), // workType
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15) // audioPath
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Works entity, int offset) {
        // Refreshes an existing instance in place, overwriting every field with the same column
        // mapping as the constructor-based reader above.
        entity.setOrderId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setVideoPath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDuration(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setVideoFileLength(cursor.getLong(offset + 4));
        entity.setOrderCreatedTime(cursor.getLong(offset + 5));
        entity.setLastEditTime(cursor.getLong(offset + 6));
        entity.setIsUploaded(cursor.getShort(offset + 7) != 0);
        entity.setSrtRasrJsonRemotePath(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setSrtJsonLocalPath(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setPayType(cursor.getInt(offset + 10));
        entity.setWordMaxCnt(cursor.getInt(offset + 11));
        entity.setThumbnailCachePath(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setRecoType(cursor.getInt(offset + 13));
        entity.setWorkType(cursor.getInt(offset + 14));
        entity.setAudioPath(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
     }
    
    /** @inheritdoc */
    @Override
    public final Long updateKeyAfterInsert(Works entity, long rowId) {
        // Since _id aliases the rowid, the row id is the key itself; for example an entity
        // inserted with null orderId that SQLite stores as row 7 leaves with orderId 7.
        entity.setOrderId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Works entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getOrderId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(Works entity) {
        // entity is dereferenced without a check, so it must not be null; an entity whose orderId
        // is still null counts as having no key.
        return entity.getOrderId() != null;
    }

    /** @inheritdoc */
    @Override
    public final boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that update and refresh calls are allowed for this
        // entity type.
        return true;
    }
    
}
