/*
 * Describes the SQLite table notify, along with a content URI built from the table name, type
 * codes for school and class news, and a helper that formats the current time as text. createTable
 * builds the table from the @TableCol constants, and the three sender constants are not part of
 * it. getCurrentDateTime produces strings in a layout that a datetime column holds as text.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class News implements BaseColumns { 
    @TableName
	public static final String TABLE_NAME = "notify";

    /**
     * The last path segment is TABLE_NAME, so renaming the table also changes this URI.
     */
    public static final Uri URI = Uri.parse("content://com.melraro.android.babyonline.data/" + TABLE_NAME);
    
    public static final int TYPE_SCHOOL_NEWS = 0;
    public static final int TYPE_CLASS_NEWS = 2;
    
    @TableCol
	public static final String INDEX = "my_index";
    
    @TableCol
	public static final String TYPE = "type";
    
    @TableCol
	public static final String SCHOOL_INDEX = "school_index";
    
    @TableCol
	public static final String CLASS_INDEX = "class_index";
    
    @TableCol
	public static final String SEND_DATE_TIME = "sendtime";
    
    @TableCol
	public static final String READ_STATE = "read_state";
    
    @TableCol
	public static final String TITLE = "title";
    
    public static final String SENDER_PHOTO = "sender_photo";
    public static final String SENDER_NAME = "sender_name";
    public static final String SENDER = "sender";
    
    @TableCol
	public static final String SUMMARY = "summary";
    
    @TableCol
	public static final String DL = "dl";
    
    @TableCol
	public static final String URL = "url";

    public static void createTable(SQLiteDatabase db) {
        // read_state and dl are tinyint(1) default 0, sendtime is NOT NULL, and title and summary
        // are VARCHAR(50). The 12 placeholders match the 12 arguments.
        db.execSQL(String.format("CREATE TABLE %s("
        						   + "%s INTEGER PRIMARY KEY AUTOINCREMENT, "
        						   + "%s INTEGER UNIQUE, " 
        						   + "%s INTEGER, " 
        						   + "%s INTEGER, " 
        						   + "%s INTEGER, " 

        						   + "%s datetime not null,"
        						   + "%s tinyint(1) default 0,"
        						   + "%s VARCHAR(50),"
        						   + "%s VARCHAR(50),"
        						   + "%s tinyint(1) default 0,"
        						   + "%s VARCHAR(1024)"
        						   + ")", 
        		                           TABLE_NAME, 
                                   _ID,
                                   INDEX,
                                   SCHOOL_INDEX,
                                   CLASS_INDEX,
                                   TYPE,

                                   SEND_DATE_TIME,
                                   READ_STATE,
                                   TITLE,
                                   SUMMARY,
                                   DL,
                                   URL
                                   ));
    }
   
    /**
     * @return 当前日期时间 in string format (yyyy-MM-dd HH:mm:ss).
     */
    public static String getCurrentDateTime() {
        // The formatter uses the default time zone and locale. A new SimpleDateFormat is built for
        // each call, so no instance is shared between threads. The zero-padded, fixed-width fields
        // make these strings sort in time order when compared as text, and because they are not
        // well-formed numbers, SQLite keeps them as text in a datetime column.
        return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())).format(new Date());
    }
}
