/*
 * Defines the table linking class index values to user index values. Annotated constants hold the
 * names, and createTable builds the table.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class UserClass implements BaseColumns {

    @TableName
    public static final String TABLE_NAME = "grade_teacher";

    /** 班级index字段 */
    @TableCol
    public static final String CLASS_INDEX = "class_index";

    /** 用户index字段 */

    @TableCol
    public static final String USER_INDEX = "user_index";

    /**
     * 创建用户班级关系表的SQL语句
     */
    public static void createTable(SQLiteDatabase db) {
        // The CLASS_USER constraint makes each pair unique. For example, rows (3,7) and (3,8) can
        // both exist, but a second (3,7) insert fails.
        String sql = String
                .format("CREATE TABLE %s(%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, %s INTEGER,CONSTRAINT CLASS_USER UNIQUE (%s,%s))",
                        TABLE_NAME, _ID, CLASS_INDEX, USER_INDEX, CLASS_INDEX,
                        USER_INDEX);
        db.execSQL(sql);

    }

}
