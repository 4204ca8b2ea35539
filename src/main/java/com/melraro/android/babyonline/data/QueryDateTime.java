/*
 * Describes one SQLite table that stores pairs of begin and end times, with annotated constants
 * for its table and column names and a createTable method that builds the table.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class QueryDateTime implements BaseColumns {

	@TableName
	public static final String TABLE_NAME = "QueryDateTime";
	@TableCol
	public static final String BEGIN_TIME = "BEGIN_TIME";

	@TableCol
	public static final String END_TIME = "END_TIME";

    public static void createTable(SQLiteDatabase db) {
        // _ID comes from BaseColumns and becomes the autoincrement key; both time columns take
        // SQLite's datetime type name.
        String sql = String
                .format("CREATE TABLE %s(%s INTEGER PRIMARY KEY AUTOINCREMENT, %s datetime,%s datetime)",
                        TABLE_NAME, _ID, BEGIN_TIME,END_TIME);
        db.execSQL(sql);

    }


}
