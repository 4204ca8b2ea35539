/*
 * Describes the SQLite table school_message and creates it from the column constants.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class Message  implements BaseColumns { 
    @TableName
	public static final String TABLE_NAME = "school_message";

    @TableCol
	public static final String INDEX =  "my_index";

    @TableCol
	public static final String TYPE =  "type";

    @TableCol
	public static final String CONTENT =  "content";

    @TableCol
	public static final String TYPE_INDEX =  "type_index";

    @TableCol
	public static final String SENDTIME =  "sendtime";
    
    public static void createTable(SQLiteDatabase db) {
        // Declared types follow argument order: type and content are VARCHAR(128), type_index is
        // VARCHAR(512) with text affinity, and sendtime is NOT NULL. my_index has no UNIQUE
        // constraint, so duplicate indexes are accepted.
        db.execSQL(String.format("CREATE TABLE %s("
        						   + "%s INTEGER PRIMARY KEY AUTOINCREMENT, "
        						   + "%s INTEGER, " 
        						   + "%s VARCHAR(128), " 
        						   + "%s VARCHAR(128), "

        						   + "%s VARCHAR(512), "
        						   + "%s datetime not null"
        						   + ")", 
        						   TABLE_NAME, 
                                   _ID,
                                   INDEX,
                                   TYPE,
                                   CONTENT,

                                   TYPE_INDEX,
                                   SENDTIME
                                   ));
    }
   
}
