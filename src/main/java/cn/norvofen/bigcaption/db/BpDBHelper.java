/*
 * Opens the app database through the generated OpenHelper and, when the schema version rises, runs
 * the library migration instead of the drop-everything development upgrade.
 */
package cn.norvofen.bigcaption.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.norvofen.bigcaption.utils.Logger;

import com.github.yuweiguocn.library.greendao.MigrationHelper;

import org.greenrobot.greendao.database.Database;

/**
 * 继承自OpenHelper重写onCreate和onUpgrade
 */
public class BpDBHelper extends DaoMaster.OpenHelper {

    private String TAG = BpDBHelper.class.getSimpleName();

    public BpDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    /**
     * 该方法只有在数据库没被创建时，调用一次
     */
    @Override
    public void onCreate(Database db) {
        // Table creation itself is left to super, which creates all tables.
        Logger.debug(TAG, "onCreate()");
        super.onCreate(db);
    }

    /**
     * 数据库需要升级时调用
     */
    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
        Logger.debug(TAG, oldVersion + " = oldVersion, onUpgrade( , ), newVersion = " + newVersion);

        // The migration keeps existing rows while the listener drops and recreates every table
        // through DaoMaster. The seven DAO classes passed here match the seven that DaoMaster
        // registers, and a new entity must be added to both lists so its rows survive an upgrade.
        MigrationHelper.migrate(db, new MigrationHelper.ReCreateAllTableListener() {
            @Override
            public void onCreateAllTables(Database db, boolean ifNotExists) {
                DaoMaster.createAllTables(db, ifNotExists);
            }

            @Override
            public void onDropAllTables(Database db, boolean ifExists) {
                DaoMaster.dropAllTables(db, ifExists);
            }
        }, WorksDao.class,
                WatermarkSettingsDao.class,
                TextWatermarkRecorderDao.class,
                OcrCaptionAreaDao.class,
                SplashImageDao.class,
                VideoWorksDao.class,
                ClipWatermarkSettingsDao.class);
    }
}
