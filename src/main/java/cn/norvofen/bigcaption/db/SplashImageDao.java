/*
 * Maps SplashImage objects to rows of SPLASH_IMAGE for greenDAO. The key column is bound from the
 * object's primitive id on every write, so rows keep the ids they arrive with, and hasKey reports
 * a key for any object. Numeric fields map to NOT NULL INTEGER columns, while the four String
 * fields map to nullable TEXT columns and are bound only when non-null. The Properties ordinals,
 * createTable's column order, the bind positions (ordinal plus one) and the cursor offsets must
 * all agree.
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
 * DAO for table "SPLASH_IMAGE".
 */
public class SplashImageDao extends AbstractDao<SplashImage, Long> {

    public static final String TABLENAME = "SPLASH_IMAGE";

    /**
     * Properties of entity SplashImage.
     */
    public static class Properties {
        /**
         * Id is the server's id; it is always bound, so SQLite never picks it.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        /**
         * Adding a column means appending a Property with the next ordinal and updating
         * createTable, both bindValues overloads and both readEntity methods.
         */
        public final static Property State = new Property(1, int.class, "state", false, "STATE");
        public final static Property StartTime = new Property(2, long.class, "startTime", false, "START_TIME");
        public final static Property EndTime = new Property(3, long.class, "endTime", false, "END_TIME");
        public final static Property VipState = new Property(4, int.class, "vipState", false, "VIP_STATE");
        /**
         * The String properties are the only nullable columns, matching the only fields that can
         * hold null.
         */
        public final static Property ImageUrl = new Property(5, String.class, "imageUrl", false, "IMAGE_URL");
        public final static Property ImageMd5 = new Property(6, String.class, "imageMd5", false, "IMAGE_MD5");
        public final static Property Weight = new Property(7, int.class, "weight", false, "WEIGHT");
        public final static Property ModifiedTime = new Property(8, long.class, "modifiedTime", false, "MODIFIED_TIME");
        public final static Property Type = new Property(9, int.class, "type", false, "TYPE");
        public final static Property JumpPageUrl = new Property(10, String.class, "jumpPageUrl", false, "JUMP_PAGE_URL");
        public final static Property LocalImagePath = new Property(11, String.class, "localImagePath", false, "LOCAL_IMAGE_PATH");
    }


    public SplashImageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing when the table already exists, so
        // stored splash rows survive.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"SPLASH_IMAGE\" (" +
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "\"STATE\" INTEGER NOT NULL ," + // 1: state
                "\"START_TIME\" INTEGER NOT NULL ," + // 2: startTime
                "\"END_TIME\" INTEGER NOT NULL ," + // 3: endTime
                "\"VIP_STATE\" INTEGER NOT NULL ," + // 4: vipState
                "\"IMAGE_URL\" TEXT," + // 5: imageUrl
                "\"IMAGE_MD5\" TEXT," + // 6: imageMd5
                "\"WEIGHT\" INTEGER NOT NULL ," + // 7: weight
                "\"MODIFIED_TIME\" INTEGER NOT NULL ," + // 8: modifiedTime
                "\"TYPE\" INTEGER NOT NULL ," + // 9: type
                "\"JUMP_PAGE_URL\" TEXT," + // 10: jumpPageUrl
                "\"LOCAL_IMAGE_PATH\" TEXT);"); // 11: localImagePath
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SPLASH_IMAGE\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, SplashImage entity) {
        // Clearing matters for the String columns: any of positions 6, 7, 11 and 12 that this
        // entity leaves unbound must read as NULL, not as the previous entity's value.
        stmt.clearBindings();
        // Bound every time, so the row takes this id; a plain insert with an id already in the
        // table fails the primary-key constraint, while an insert-or-replace overwrites that row.
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getState());
        stmt.bindLong(3, entity.getStartTime());
        stmt.bindLong(4, entity.getEndTime());
        stmt.bindLong(5, entity.getVipState());
 
        // Example: a null imageUrl skips position 6, so the row stores NULL and readEntity gives
        // back null, not an empty string.
        String imageUrl = entity.getImageUrl();
        if (imageUrl != null) {
            stmt.bindString(6, imageUrl);
        }
 
        String imageMd5 = entity.getImageMd5();
        if (imageMd5 != null) {
            stmt.bindString(7, imageMd5);
        }
        stmt.bindLong(8, entity.getWeight());
        stmt.bindLong(9, entity.getModifiedTime());
        stmt.bindLong(10, entity.getType());
 
        String jumpPageUrl = entity.getJumpPageUrl();
        if (jumpPageUrl != null) {
            stmt.bindString(11, jumpPageUrl);
        }
 
        String localImagePath = entity.getLocalImagePath();
        if (localImagePath != null) {
            stmt.bindString(12, localImagePath);
        }
    }

    /**
     * Mirror of the DatabaseStatement overload for a plain Android statement; both must bind the
     * same positions.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, SplashImage entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getState());
        stmt.bindLong(3, entity.getStartTime());
        stmt.bindLong(4, entity.getEndTime());
        stmt.bindLong(5, entity.getVipState());
 
        String imageUrl = entity.getImageUrl();
        if (imageUrl != null) {
            stmt.bindString(6, imageUrl);
        }
 
        String imageMd5 = entity.getImageMd5();
        if (imageMd5 != null) {
            stmt.bindString(7, imageMd5);
        }
        stmt.bindLong(8, entity.getWeight());
        stmt.bindLong(9, entity.getModifiedTime());
        stmt.bindLong(10, entity.getType());
 
        String jumpPageUrl = entity.getJumpPageUrl();
        if (jumpPageUrl != null) {
            stmt.bindString(11, jumpPageUrl);
        }
 
        String localImagePath = entity.getLocalImagePath();
        if (localImagePath != null) {
            stmt.bindString(12, localImagePath);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key column is NOT NULL, so there is no null check and the key of a stored row is
        // never null.
        return cursor.getLong(offset + 0);
    }    

    @Override
    public SplashImage readEntity(Cursor cursor, int offset) {
        // Primitive columns are read without null checks because the table declares them NOT NULL;
        // only the TEXT columns go through isNull.
        SplashImage entity = new SplashImage(
            cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // state
            cursor.getLong(offset + 2), // startTime
            cursor.getLong(offset + 3), // endTime
            cursor.getInt(offset + 4), // vipState
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // imageUrl
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // imageMd5
            cursor.getInt(offset + 7), // weight
            cursor.getLong(offset + 8), // modifiedTime
            cursor.getInt(offset + 9), // type
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // jumpPageUrl
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11) // localImagePath
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, SplashImage entity, int offset) {
        // Overwrites every field of an existing object, so greenDAO can refresh a cached instance
        // in place.
        entity.setId(cursor.getLong(offset + 0));
        entity.setState(cursor.getInt(offset + 1));
        entity.setStartTime(cursor.getLong(offset + 2));
        entity.setEndTime(cursor.getLong(offset + 3));
        entity.setVipState(cursor.getInt(offset + 4));
        entity.setImageUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setImageMd5(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setWeight(cursor.getInt(offset + 7));
        entity.setModifiedTime(cursor.getLong(offset + 8));
        entity.setType(cursor.getInt(offset + 9));
        entity.setJumpPageUrl(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setLocalImagePath(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
     }
    
    @Override
    public final Long updateKeyAfterInsert(SplashImage entity, long rowId) {
        // For an INTEGER PRIMARY KEY the row id is the key itself, so this writes back the id that
        // was bound; inserting id 42 returns row id 42 and leaves the object unchanged.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(SplashImage entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SplashImage entity) {
        // A primitive id is always set.
        return true;
    }

    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }
    
}
