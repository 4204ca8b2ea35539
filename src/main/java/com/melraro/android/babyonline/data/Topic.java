/*
 * Defines the local topic table. Each column name is a constant tagged with TableCol and the table
 * name is tagged with TableName, so code can find them through runtime reflection. createTable
 * then builds the table from those same constants in a single statement. The placeholders in the
 * SQL and the arguments to String.format pair up by position, so adding a column means changing
 * both in the same order.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class Topic implements BaseColumns {

    /** 表名 */
    @TableName
    public static final String TABLE_NAME = "topic";

    /** 服务器中的index */
    @TableCol
    public static final String INDEX = "my_index";

    /** 发送主题的用户的用户id字段 */

    @TableCol
    public static final String SENDER_INDEX = "sender_user_index";

    /** 读取状态字段，0为未读，1为读取过 */
    @TableCol
    public static final String READ_STATE = "read_state";

    /** 主题内容字段 */
    @TableCol
    public static final String THEME = "theme";

    /** 主题链接字段 */
    @TableCol
    public static final String URL = "url";

    /** 图像链接字段 */
    @TableCol
    public static final String PHOTO_URL = "photourl";

    /** 发送主题的用户的用户name字段 */

    @TableCol
    public static final String SENDER_NAME = "sender_user_name";

    /** 发送主题的用户的用户图标字段 */

    @TableCol
    public static final String SENDER_PHOTO = "sender_user_photo";

    /** 发送主题的用户的用户的类型字段，0为老师，1为家长 */
    @TableCol
    public static final String SENDER_TYPE = "sender_user_type";

    /** 是否仅下载 */
    @TableCol
    public static final String DL = "dl";

    /** 用户是否可以讨论 */
    @TableCol
    public static final String DISCUSSABLE = "discussable";

    /** 是否置顶 */
    @TableCol
    public static final String TOP = "top";

    /** 学校索引 */
    @TableCol
    public static final String SCHOOL_INDEX = "school_index";

    /** 班级索引 */
    @TableCol
    public static final String CLASS_INDEX = "class_index";

    /** 学校名称 */
    @TableCol
    public static final String SCHOOL_NAME = "school_name";

    /** 班级名称 */
    @TableCol
    public static final String CLASS_NAME = "class_name";

    /** 发送时间 */
    @TableCol
    public static final String SEND_TIME = "sendtime";

    /**
     * 创建主题表的SQL语句
     */
    public static void createTable(SQLiteDatabase db) {
        // Nineteen placeholders match nineteen arguments: TABLE_NAME, _ID, then each column in
        // field order. Defaults fill in what an insert leaves out. For example, a row given only
        // INDEX and THEME gets read_state 0, sender_user_type 0, dl 0, discussable 1 and top 0.
        // INDEX is unique, so one server index can be stored only once. SQLite does not enforce
        // VARCHAR lengths, so the sizes only set text affinity.
        String sql = String
                .format("CREATE TABLE %s(%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER UNIQUE, %s INTEGER, %s TINYINT DEFAULT 0, %s VARCHAR(512), %s VARCHAR(512), %s VARCHAR(512), %s VARCHAR(50), %s VARCHAR(128), %s tinyint(1) default 0, %s tinyint(1) default 0,%s TINYINT(1) NOT NULL DEFAULT 1 ,%s TINYINT(1) NOT NULL DEFAULT 0 ,%s INTEGER, %s INTEGER, %s VARCHAR(128), %s VARCHAR(128), %s datetime)",
                        TABLE_NAME, _ID, INDEX, SENDER_INDEX, READ_STATE,
                        THEME, URL, PHOTO_URL, SENDER_NAME, SENDER_PHOTO,
                        SENDER_TYPE, DL, DISCUSSABLE, TOP, SCHOOL_INDEX,
                        CLASS_INDEX, SCHOOL_NAME, CLASS_NAME, SEND_TIME);
        // The statement has no IF NOT EXISTS clause, so running it when the topic table already
        // exists makes execSQL throw an SQLException.
        db.execSQL(sql);

    }

}
