/*
 * Defines a link table pairing baby index values with user index values. Annotated constants hold
 * the names, and createTable builds the table.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * 用户和宝宝的关系表
 */
public class UserBaby implements BaseColumns {

    @TableName
    public static final String TABLE_NAME = "BabyUserRelation";

    /** 宝宝index字段 */
    @TableCol
    public static final String BABY_INDEX = "b_index";

    /** 用户index字段 */

    @TableCol
    public static final String USER_INDEX = "u_index";

    /**
     * 创建用户宝宝关系表的SQL语句
     */
    public static void createTable(SQLiteDatabase db) {
        // The BABY_USER constraint makes each pair of baby and user unique. One baby may link to
        // many users, and one user to many babies, but inserting the same pair twice is rejected.
        String sql = String
                .format("CREATE TABLE %s(%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, %s INTEGER, CONSTRAINT BABY_USER UNIQUE (%s,%s))",
                        TABLE_NAME, _ID, BABY_INDEX, USER_INDEX, BABY_INDEX,
                        USER_INDEX);
        db.execSQL(sql);

    }

}
