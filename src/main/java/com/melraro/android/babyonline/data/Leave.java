/*
 * Describes the SQLite table leave and creates it from the column constants. Each row holds a
 * request id, a baby index and name, a reason, and begin and end times.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class Leave implements BaseColumns { 
    @TableName
	public static final String TABLE_NAME = "leave";

    /**
     * INDEX and BABY_INDEX are not final, unlike the other constants, so reassigning them changes
     * the names that createTable and later queries use.
     */
    @TableCol
	public static String INDEX = "my_index";
    
    @TableCol
	public static String BABY_INDEX = "baby_index";

    @TableCol
	public static final String KEY_REQUEST_ID = "ask_for_leave_request_id";
    
    @TableCol
	public static final String KEY_BABYNAME = "babyname";
    
    @TableCol
	public static final String KEY_REASON = "reason";
    
    @TableCol
	public static final String KEY_BEGIN_TIME = "begtime";
    
    @TableCol
	public static final String KEY_END_TIME = "endtime";
    
    public static void createTable(SQLiteDatabase db) {
        // Here my_index has no UNIQUE constraint, so several rows may share one value. No column
        // is NOT NULL, so any of them can be left null. begtime and endtime are datetime, stored
        // with NUMERIC affinity.
        db.execSQL(String.format("CREATE TABLE %s("
        						   + "%s INTEGER PRIMARY KEY AUTOINCREMENT, " 

        						   + "%s INTEGER , "     
        						   + "%s INTEGER , "     
        						   
        						   + "%s INTEGER , "    
        						   + "%s VARCHAR(10)," 
        						   + "%s VARCHAR(128),"
        						   + "%s datetime ,"
        						   + "%s datetime" 
        						   + ")", 
                                   TABLE_NAME, 
                                   _ID,
                                   INDEX,
                                   BABY_INDEX,
                                   
                                   KEY_REQUEST_ID, 
                                   KEY_BABYNAME,
                                   KEY_REASON,

                                   KEY_BEGIN_TIME,
                                   KEY_END_TIME
                                   ));
    }
   
}
