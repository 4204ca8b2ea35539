/*
 * Describes the SQLite table prize_type, where each row is a name and a description under an
 * index, and createTable builds it from these constants.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class PrizeType  implements BaseColumns { 
    @TableName
	public static final String TABLE_NAME = "prize_type";

    @TableCol
	public static final String INDEX = "my_index";
    
    @TableCol
	public static final String PRIZE_NAME = "name";
    
    @TableCol
	public static final String PRIZE_DESC = "description";

    public static void createTable(SQLiteDatabase db) {
        // my_index has no UNIQUE constraint here, so the same index can appear in several rows.
        // name is VARCHAR(50) and description is VARCHAR(150).
        db.execSQL(String.format("CREATE TABLE %s("
        						   + "%s INTEGER PRIMARY KEY AUTOINCREMENT, "
        						   + "%s INTEGER, "  

        						   + "%s VARCHAR(50), "   
        						   
        						   + "%s VARCHAR(150)"  
        						   + ")", 
        		                           TABLE_NAME, 
                                   _ID,
                                   INDEX,

                                   PRIZE_NAME,
                                   PRIZE_DESC
                                   ));
    }
}
