/*
 * Describes the SQLite table prize and creates it from the column constants. Each row ties a prize
 * name and a time to a baby index.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class Prize implements BaseColumns { 
    @TableName
	public static final String TABLE_NAME = "prize";

    @TableCol
	public static final String INDEX = "my_index";
    
    @TableCol
	public static final String BABY_INDEX = "baby_index";
    
    @TableCol
	public static final String PRIZENAME = "prizename";
    
    /**
     * DATE names the column prizetime, not date.
     */
    @TableCol
	public static final String DATE = "prizetime";

    public static void createTable(SQLiteDatabase db) {
        // my_index is UNIQUE and no column is NOT NULL. prizetime has datetime type, which SQLite
        // stores with NUMERIC affinity.
        db.execSQL(String.format("CREATE TABLE %s("
        						   + "%s INTEGER PRIMARY KEY AUTOINCREMENT, "
        						   + "%s INTEGER UNIQUE, "  

        						   + "%s INTEGER, "  
        						   + "%s VARCHAR(50), "   

        						   + "%s datetime"   
        						   + ")", 
        		                           TABLE_NAME, 
                                   _ID,
                                   INDEX,
                                   BABY_INDEX,
                                   
                                   PRIZENAME,
                                   DATE
                                   ));
    }
}
