/*
 * Describes the SQLite table person and maps identity codes to badge drawables. The TYPE_
 * constants are the codes 0, 2, 4 and 6. createTable builds the table from the column constants,
 * and getIdentifyResource turns a code into a drawable resource id.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.melraro.android.kfkt.R;

public class Person implements BaseColumns {
	/**
	 * The codes step by two, and getIdentifyResource checks only the first three of them.
	 */
	public static final int TYPE_MANAGER = 0;
	public static final int TYPE_MASTER = 2;
	public static final int TYPE_TEACHER = 4;
	public static final int TYPE_USER = 6;

    @TableName
	public static final String TABLE_NAME = "person";

    @TableCol
	public static final String INDEX = "my_index";
	
    @TableCol
	public static final String NAME = "name";
	
    @TableCol
	public static final String PHOTO = "photourl";
	
    @TableCol
	public static final String MOBILE = "mobilephone";
	
    @TableCol
	public static final String IDENTIFY = "identify";
	
    @TableCol
	public static final String SCHOOL_INDEX = "school_index";
	
    @TableCol
	public static final String CLASS_INDEX = "class_index";
	
    @TableCol
	public static final String TYPE = "type";
	
    @TableCol
	public static final String STATUS = "status";
	
    @TableCol
	public static final String FAMILY = "family";
	
    @TableCol
	public static final String SEX = "sex";
	
    @TableCol
	public static final String RELATION = "relation";
	
    public static void createTable(SQLiteDatabase db) {
        // Column order follows the argument list: identify, type, status and family are tinyint(1)
        // not null default 0, name is VARCHAR(10), sex is VARCHAR(2), photourl is VARCHAR(50), and
        // mobilephone and relation are VARCHAR(15). my_index is UNIQUE.
        db.execSQL(String.format("CREATE TABLE %s("
        						   + "%s INTEGER PRIMARY KEY AUTOINCREMENT, " 
        						   + "%s INTEGER UNIQUE, " 
        						   + "%s INTEGER, " 
        						   + "%s INTEGER, "   
        						   + "%s tinyint(1) not null default 0, "   

        						   + "%s VARCHAR(10),"
        						   + "%s VARCHAR(2)," 
        						   + "%s tinyint(1) not null default 0, " 
        						   + "%s tinyint(1) not null default 0, " 
        						   + "%s tinyint(1) not null default 0, " 
        						   
        						   + "%s VARCHAR(50)," 
        						   + "%s VARCHAR(15), " 
        						   + "%s VARCHAR(15)" 
        						   
        						   + ")", 
        		                           TABLE_NAME, 
                                   _ID,
                                   INDEX, 
                                   SCHOOL_INDEX, 
                                   CLASS_INDEX, 
                                   IDENTIFY, 

                                   NAME,
                                   SEX,
                                   TYPE,
                                   STATUS,
                                   FAMILY,
                                   PHOTO,
                                   MOBILE,
                                   RELATION
                                   ));
    }
	/**
	 * resId starts at 0 and only three cases overwrite it, so TYPE_USER (6) and any code outside
	 * the switch, such as 1, return 0. Android treats resource id 0 as no resource, so callers
	 * must check for it before using the result as a drawable. For example, identify = 2 yields
	 * tag_member_master.
	 */
	public static int getIdentifyResource(int identify) {
		int resId = 0;
		switch (identify) {
		case Person.TYPE_MANAGER:
			resId = R.drawable.tag_member_admin;
			break;
		case Person.TYPE_MASTER:
			resId = R.drawable.tag_member_master;
			break;
		case Person.TYPE_TEACHER:
			resId = R.drawable.tag_member_teacher;
			break;
		}
		return resId;
	}
	
}
