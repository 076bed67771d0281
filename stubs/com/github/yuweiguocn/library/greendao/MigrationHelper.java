/*
 * Stand-in for MigrationHelper of GreenDaoUpgradeHelper (com.github.yuweiguocn:GreenDaoUpgradeHelper),
 * which no registry serves here. Written from BpDBHelper's call: it keeps the rows of the given DAOs'
 * tables across a schema change.
 */
package com.github.yuweiguocn.library.greendao;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Only the migrate overload that takes a ReCreateAllTableListener is here; GreenDaoUpgradeHelper
 * also offers one without a listener, which drops and recreates the tables itself through the DAO
 * classes.
 */
public final class MigrationHelper {

    public interface ReCreateAllTableListener {
        void onCreateAllTables(Database db, boolean ifNotExists);

        void onDropAllTables(Database db, boolean ifExists);
    }

    private MigrationHelper() {
    }

    /**
     * Copies each listed table into a temporary table, lets the listener drop and create all tables,
     * then copies back the columns the old and new tables share. A NOT NULL column the old table
     * lacked gets 0.
     */
    @SafeVarargs
    public static void migrate(Database db, ReCreateAllTableListener listener,
                               Class<? extends AbstractDao<?, ?>>... daoClasses) {
        List<String> tables = new ArrayList<>();
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            String table = new DaoConfig(db, daoClass).tablename;
            if (tableExists(db, "sqlite_master", table)) {
                db.execSQL("DROP TABLE IF EXISTS " + quote(table + "_TEMP"));
                db.execSQL("CREATE TEMPORARY TABLE " + quote(table + "_TEMP")
                        + " AS SELECT * FROM " + quote(table));
                tables.add(table);
            }
        }

        listener.onDropAllTables(db, true);
        listener.onCreateAllTables(db, false);

        for (String table : tables) {
            String temp = table + "_TEMP";
            List<String> oldColumns = new ArrayList<>();
            readColumns(db, temp, oldColumns, null);
            List<String> newColumns = new ArrayList<>();
            List<Boolean> notNull = new ArrayList<>();
            readColumns(db, table, newColumns, notNull);

            StringBuilder into = new StringBuilder();
            StringBuilder select = new StringBuilder();
            for (int i = 0; i < newColumns.size(); i++) {
                String column = newColumns.get(i);
                String value;
                if (oldColumns.contains(column)) {
                    value = quote(column);
                } else if (notNull.get(i)) {
                    value = "0";
                } else {
                    continue;
                }
                if (into.length() > 0) {
                    into.append(',');
                    select.append(',');
                }
                into.append(quote(column));
                select.append(value);
            }
            if (into.length() > 0) {
                db.execSQL("INSERT INTO " + quote(table) + " (" + into + ") SELECT " + select
                        + " FROM " + quote(temp));
            }
            db.execSQL("DROP TABLE " + quote(temp));
        }
    }

    private static boolean tableExists(Database db, String master, String table) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + master + " WHERE type = 'table' AND name = ?",
                new String[]{table});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    private static void readColumns(Database db, String table, List<String> names, List<Boolean> notNull) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            int notNullIndex = cursor.getColumnIndex("notnull");
            while (cursor.moveToNext()) {
                names.add(cursor.getString(nameIndex));
                if (notNull != null) {
                    notNull.add(cursor.getInt(notNullIndex) != 0);
                }
            }
        } finally {
            cursor.close();
        }
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }
}
