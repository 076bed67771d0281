/*
 * Declares schema version 8 and ties the seven generated DAOs together. Static helpers create or
 * drop every table, the constructor registers each DAO class, and newSession passes the resulting
 * configs to a DaoSession. OpenHelper builds all tables when a database is first created, while
 * DevOpenHelper answers any upgrade by dropping all tables and recreating them, losing every row.
 * The table lists in createAllTables, dropAllTables and the constructor name the same seven DAOs.
 */
package cn.norvofen.bigcaption.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

import org.greenrobot.greendao.AbstractDaoMaster;

/**
 * Master of DAO (schema version 8): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {

    /**
     * The helpers pass this value to Android's open helper, so raising it sends an existing
     * database through onUpgrade, which BpDBHelper handles by migrating.
     */
    public static final int SCHEMA_VERSION = 8;

    /**
     * Creates underlying database table using DAOs.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // ifNotExists true turns each statement into CREATE TABLE IF NOT EXISTS, so existing
        // tables are skipped instead of failing.
        ClipWatermarkSettingsDao.createTable(db, ifNotExists);
        OcrCaptionAreaDao.createTable(db, ifNotExists);
        SplashImageDao.createTable(db, ifNotExists);
        TextWatermarkRecorderDao.createTable(db, ifNotExists);
        VideoWorksDao.createTable(db, ifNotExists);
        WatermarkSettingsDao.createTable(db, ifNotExists);
        WorksDao.createTable(db, ifNotExists);
    }

    /**
     * Drops underlying database table using DAOs.
     */
    public static void dropAllTables(Database db, boolean ifExists) {
        ClipWatermarkSettingsDao.dropTable(db, ifExists);
        OcrCaptionAreaDao.dropTable(db, ifExists);
        SplashImageDao.dropTable(db, ifExists);
        TextWatermarkRecorderDao.dropTable(db, ifExists);
        VideoWorksDao.dropTable(db, ifExists);
        WatermarkSettingsDao.dropTable(db, ifExists);
        WorksDao.dropTable(db, ifExists);
    }


    public static DaoSession newDevSession(Context context, String name) {
        // Uses DevOpenHelper, so a version change on this database drops every table and its rows.
        Database db = new DevOpenHelper(context, name).getWritableDb();
        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }

    public DaoMaster(SQLiteDatabase db) {
        // Wraps the platform database in greenDAO's Database interface and delegates.
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Registering builds a DaoConfig per class, which newSession passes to the session; a DAO
        // missing here has no config in the session.
        registerDaoClass(ClipWatermarkSettingsDao.class);
        registerDaoClass(OcrCaptionAreaDao.class);
        registerDaoClass(SplashImageDao.class);
        registerDaoClass(TextWatermarkRecorderDao.class);
        registerDaoClass(VideoWorksDao.class);
        registerDaoClass(WatermarkSettingsDao.class);
        registerDaoClass(WorksDao.class);
    }

    @Override
    public DaoSession newSession() {
        // Session scope caches loaded entities by key for the session's lifetime.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link OpenHelper#onCreate(Database)}.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {

        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // ifNotExists is false because on a fresh database no table exists yet.
            createAllTables(db, false);
        }
    }

    /**
     * WARNING: Drops all table on Upgrade! Use only during development.
     * Convenience subclass of {@link OpenHelper} that calls {@link #dropAllTables(Database, boolean)} and {@link OpenHelper#onCreate(Database)} on upgrade.
     */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // ifExists true lets the drop succeed even where a table is missing, and onCreate then
            // recreates the tables empty at the current version.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

}
