/*
 * Describes the SQLite table publish and creates it from the column constants. Each row has a
 * unique index, a title and content, type, read and top flags, a media text field, and send and
 * expire times.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class Publish implements BaseColumns {
    @TableName
	public static final String TABLE_NAME = "publish";

    @TableCol
	public static final String INDEX = "my_index";
	
    @TableCol
	public static final String TITLE = "title";
	
    @TableCol
	public static final String CONTENT = "content";
	
    @TableCol
	public static final String TYPE = "type";
	
    @TableCol
	public static final String MEDIAS = "medias";
	
    @TableCol
	public static final String READ = "read";
	
    /**
     * TOP maps to the column istop.
     */
    @TableCol
	public static final String TOP = "istop";
	
    @TableCol
	public static final String SEND_TIME = "sendtime";
	
    @TableCol
	public static final String EXPIRE_TIME = "expiretime";

    public static void createTable(SQLiteDatabase db) {
        // istop defaults to 1, while type and read default to 0. medias is TEXT with no length.
        // Both sendtime and expiretime are NOT NULL, so an insert missing either one fails.
        db.execSQL(String.format("CREATE TABLE %s("
        						   + "%s INTEGER PRIMARY KEY AUTOINCREMENT, "
        						   + "%s INTEGER UNIQUE, "
        						   + "%s VARCHAR(50),"
        						   + "%s VARCHAR(1024),"

        						   + "%s tinyint(1) default 0,"
        						   + "%s tinyint(1) default 0,"
        						   + "%s tinyint(1) default 1,"
        						   + "%s TEXT,"
        						   + "%s datetime not null,"
        						   + "%s datetime not null"
        						   + ")", 
        						   TABLE_NAME, 
                                   _ID,
                                   INDEX,
                                   TITLE,
                                   CONTENT,
                                   TYPE,
                                   READ,
                                   TOP,
                                   MEDIAS,
                                   SEND_TIME,
                                   EXPIRE_TIME
                                   ));
    }
}
