package com.melraro.android.babyonline.db;

import android.content.Context;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.tip.DatabaseTables;
import com.yahoo.squidb.data.ISQLiteOpenHelper;
import com.yahoo.squidb.sql.Table;

import data.db.Database;

/**
 * The app's one database: BabyOnlineSQLiteOpenHelper opens it with the app's own tables, and the
 * model tables (the tips) are created beside them.
 */
public class AppDatabase extends Database {

    /**
     * One above the last step of BabyOnlineSQLiteOpenHelper.onUpgrade.
     */
    public static final int VERSION = 69;

    public AppDatabase(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "babyonline.db";
    }

    @Override
    protected Table[] getTables() {
        return new Table[]{DatabaseTables.TABLE};
    }

    @Override
    protected int getVersion() {
        return VERSION;
    }

    @Override
    protected ISQLiteOpenHelper createOpenHelper(String databaseName, OpenHelperDelegate delegate, int version) {
        return new BabyOnlineSQLiteOpenHelper(context, databaseName, delegate, version);
    }
}
