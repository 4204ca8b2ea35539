/*
 * Describes the SQLite table grade, which holds a name of up to ten characters under a unique
 * my_index, and createTable builds it from these constants.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class Claz  implements BaseColumns { 
    @TableName
	public static final String TABLE_NAME = "grade";

    @TableCol
	public static final String NAME =  "name";

    @TableCol
	public static final String INDEX =  "my_index";
    
    public static void createTable(SQLiteDatabase db) {
        // my_index appears twice in the arguments, once as the UNIQUE column and once in the
        // trailing UNIQUE(...) table constraint, so the five placeholders need five arguments.
        db.execSQL(String.format("CREATE TABLE %s("
        						   + "%s INTEGER PRIMARY KEY AUTOINCREMENT, "
        						   + "%s INTEGER UNIQUE, "
        						   + "%s VARCHAR(10)," 
        						   + "UNIQUE (%s)" 
        						   + ")", 
        						   TABLE_NAME, 
                                   _ID,
                                   INDEX,
                                   NAME,
                                   INDEX
                                   ));
    }
   
}
