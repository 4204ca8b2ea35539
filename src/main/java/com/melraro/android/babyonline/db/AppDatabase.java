package com.melraro.android.babyonline.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.db.schema.TableInfo;

import data.db.Database;

/**
 * The app's one database: BabyOnlineSQLiteOpenHelper opens it with the app's tables, and the tip
 * table is added beside them.
 */
public class AppDatabase extends Database {

    public static final String NAME = "babyonline.db";

    /**
     * One above the last step of BabyOnlineSQLiteOpenHelper.onUpgrade.
     */
    public static final int VERSION = 69;

    public AppDatabase(Context context) {
        super(context, NAME, VERSION);
    }

    @Override
    protected OpenHelper createOpenHelper(Context context, String name, OpenHelperDelegate delegate, int version) {
        return new BabyOnlineSQLiteOpenHelper(context, name, delegate, version);
    }

    @Override
    protected void createTables(SQLiteDatabase db) {
        db.execSQL(TableInfo.createTableSql());
    }
}
