/*
 * Describes the SQLite table knowledge, where each row has a unique my_index, a title, a tag, a
 * read flag, a description and a detail text, and createTable builds it from these constants.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class Knowledge implements BaseColumns { 
    @TableName
	public static final String TABLE_NAME = "knowledge";

    @TableCol
	public static final String INDEX =  "my_index";
    
    @TableCol
	public static final String KEY_TITLE =  "title";

    @TableCol
	public static final String KEY_TAG =  "tag";
    
    @TableCol
	public static final String READ_STATE = "read_state";
    
    @TableCol
	public static final String KEY_DESC =  "desc";
    
    /**
     * KEY_URL names the column detail, so queries must use the constant rather than a literal url.
     */
    @TableCol
	public static final String KEY_URL =  "detail";
    
    public static void createTable(SQLiteDatabase db) {
        // title is VARCHAR(8) and tag is tinyint(1), and read_state defaults to 1 when an insert
        // omits it.
        db.execSQL(String.format("CREATE TABLE %s("
        						   + "%s INTEGER PRIMARY KEY AUTOINCREMENT, "
        						   + "%s INTEGER UNIQUE, "
        						   + "%s VARCHAR(8), "
        						   + "%s tinyint(1),"
        						   + "%s tinyint(1) DEFAULT 1, "
        						   + "%s VARCHAR(128), "
        						   + "%s VARCHAR(512) "
        						   + ")", 
                                   TABLE_NAME, 
                                   _ID,
                                   INDEX,
                                   KEY_TITLE,
                                   KEY_TAG,
                                   READ_STATE,
                                   KEY_DESC,
                                   KEY_URL
                                   ));
    }
   
}
