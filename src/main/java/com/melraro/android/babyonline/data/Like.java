/*
 * Describes the SQLite table support and creates it from the column constants. Each row ties a
 * topic index to a user index and name and a send time.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class Like implements BaseColumns { 
    /**
     * As in Discuss, these constants are static but not final, so any change to a field changes
     * the SQL built from it.
     */
    @TableName
	public static String TABLE_NAME = "support";

    @TableCol
	public static String INDEX =  "my_index";

    @TableCol
	public static String TOPIC_INDEX =  "topic_index";

    @TableCol
	public static String LIKE_USER_INDEX =  "user_index";

    @TableCol
	public static String SEND_DATE_TIME =  "sendtime";

    @TableCol
	public static String USER_NAME =  "user_name";
    
    public static void createTable(SQLiteDatabase db) {
        // user_index is the last column in the table even though its constant is declared before
        // the time and name. sendtime is NOT NULL, so each insert must supply it.
        db.execSQL(String.format("CREATE TABLE %s("
        						   + "%s INTEGER PRIMARY KEY AUTOINCREMENT, "
        						   + "%s INTEGER UNIQUE, "
        						   + "%s INTEGER, " 
        						   + "%s datetime not null,"
        						   + "%s VARCHAR(50),"
        						   + "%s INTEGER" 
        						   + ")", 
        						   TABLE_NAME, 
                                   _ID,
                                   INDEX,
                                   TOPIC_INDEX,
                                   SEND_DATE_TIME,

                                   USER_NAME,
                                   LIKE_USER_INDEX
                                   ));
    }
   
}
