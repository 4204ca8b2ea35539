/*
 * Holds the column names of the attendance table and the SQL that builds it. createTable takes an
 * open SQLiteDatabase and runs one CREATE TABLE whose column order follows these constants.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class Attendence implements BaseColumns {
    @TableName
    public static final String TABLE_NAME = "attendence";
    @TableCol
    public static String INDEX = "my_index";

    @TableCol
    public static final String BABY_INDEX = "baby_index";
    @TableCol
    public static final String KEY_DIRECT = "direct";//方向
    @TableCol
    public static final String USER_INDEX = "user_index";
    @TableCol
    public static final String SNAPSHOT = "snapshot";
    @TableCol
    public static final String DESCRIPTION = "description";
    @TableCol
    public static final String KEY_PUNCHED_TIME = "punchedtime";//打卡时间
    @TableCol
    public static final String Temperature = "temperature";//宝宝体温


    /**
     * The statement has no IF NOT EXISTS, so running it on a database that already has this table
     * makes execSQL throw a SQLException; call it once, when the database is first created.
     */
    public static void createTable(SQLiteDatabase database) {
        // The ten %s slots are filled by the arguments in order, with _ID coming from BaseColumns,
        // so a new column needs a slot and an argument at the same position.
        database.execSQL(String.format("CREATE TABLE %s("
                        + "%s INTEGER PRIMARY KEY AUTOINCREMENT, "          //_id
                        + "%s INTEGER UNIQUE, "    //my_index
                        + "%s INTEGER , "      //baby_index
                        + "%s INTEGER , "     //KEY_DIRECT
                        + "%s INTEGER DEFAULT 0, "         //user_index
                        + "%s VARCHAR(512), "               //snapshot
                        + "%s VARCHAR(512), "               //DESCRIPTION
                        + "%s datetime,"   //KEY_PUNCHED_TIME
                        + "%s FLOAT DEFAULT 0)"            //Temperature
                , TABLE_NAME, _ID, INDEX, BABY_INDEX, KEY_DIRECT, USER_INDEX, SNAPSHOT, DESCRIPTION, KEY_PUNCHED_TIME, Temperature));
    }


}
