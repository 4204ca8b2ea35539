/*
 * Describes the SQLite table cookbook and turns its type codes into display text. createTable
 * builds the table from the column constants, and type2Desc maps a stored type value to a
 * localized label through the Context's string resources.
 */
package com.melraro.android.babyonline.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.melraro.android.kfkt.R;

public class Cookbook implements BaseColumns { 
    @TableName
	public static final String TABLE_NAME = "cookbook";

    @TableCol
	public static final String INDEX = "my_index";
    
    @TableCol
	public static final String SCHOOL_INDEX = "school_index";
    
    @TableCol
	public static final String TYPE = "type";

    @TableCol
	public static final String READ_STATE = "read_state";
    
    @TableCol
	public static final String NAME = "name";
    
    @TableCol
	public static final String INGREDIENTS = "ingredients";
    
    @TableCol
	public static final String PHOTOURL = "photourl";
    
    @TableCol
	public static final String DESCRIPTION = "description";
    
    @TableCol
	public static final String DATE = "date";

    /**
     * read_state defaults to 1 here, while type has no default and stays null when an insert
     * leaves it out; date has datetime type, which SQLite stores with NUMERIC affinity.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(String.format("CREATE TABLE %s("
        						   + "%s INTEGER PRIMARY KEY AUTOINCREMENT, "
        						   + "%s INTEGER UNIQUE, "
        						   + "%s INTEGER, "
        						   + "%s tinyint(1), "
        						   + "%s tinyint(1) DEFAULT 1, "
        						   + "%s VARCHAR(50), "
        						   + "%s VARCHAR(150), "
        						   + "%s VARCHAR(150), "
        						   + "%s VARCHAR(500), "
        						   + "%s datetime" 
        						   + ")",
        						   TABLE_NAME, 
        						   _ID, 
        						   INDEX,
        						   SCHOOL_INDEX,
        						   TYPE,
        						   READ_STATE,
        						   NAME,
        						   INGREDIENTS,
        						   PHOTOURL,
        						   DESCRIPTION,
        						   DATE
                                   ));
    }
	/**
	 * Only the codes 0, 2, 4 and 6 have labels. Any other value, including odd ones, falls out of
	 * the switch and returns an empty string rather than null, so callers can display the result
	 * directly. For example, t = 4 returns the supper string and t = 3 returns "".
	 */
	public final static String type2Desc(Context context, int t){
		switch (t) {
		case 0:
			return context.getString(R.string.breakfast);
		case 2:
			return context.getString(R.string.lunch);
		case 4:
			return context.getString(R.string.supper);
		case 6:
			return context.getString(R.string.snack);
		}
		return "";
	}
}
