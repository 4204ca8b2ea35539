/*
 * Defines the school table: the table and column names are constants tagged with the runtime
 * annotations, and createTable builds the table from those constants in one statement.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class School implements BaseColumns {

    @TableName
    public static final String TABLE_NAME = "school";

    /** 索引 */
    @TableCol
    public static final String INDEX = "my_index";

    /** 学校名称 */
    @TableCol
    public static final String NAME = "name";

    /**
     * 创建学校表的SQL语句
     */
    public static void createTable(SQLiteDatabase db) {
        // INDEX carries a unique constraint, so SQLite rejects a second row with a my_index value
        // that is already stored.
        String sql = String
                .format("CREATE TABLE %s(%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER UNIQUE, %s VARCHAR(10),UNIQUE (%s))",
                        TABLE_NAME, _ID, INDEX, NAME, INDEX);
        db.execSQL(sql);

    }

}
