/*
 * Describes the SQLite table im_msg and creates it from the column constants. A row carries a
 * unique my_index, an order_index and a group id, along with source and target details, content, a
 * file URL, a send time and a read flag.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class ImMsg implements BaseColumns {
    @TableName
	public static final String TABLE_NAME = "im_msg";

    @TableCol
	public static final String INDEX = "my_index";
    
    @TableCol
	public static final String ORDER_INDEX = "order_index";

    @TableCol
	public static final String SOURCE = "source";
    
    @TableCol
	public static final String SOURCE_NAME = "source_name";

    @TableCol
	public static final String SOURCE_PHOTO = "source_photo";

    @TableCol
	public static final String CONTENT = "content";

    @TableCol
	public static final String FILE_URL = "file_url";

    @TableCol
	public static final String SEND_TIME = "send_time";

    @TableCol
	public static final String RECEIVER_ID = "receiver_id";
    
    @TableCol
	public static final String GROUP_INDEX = "g_id";
    
    @TableCol
	public static final String READ_STATE = "read_state";

    @TableCol
	public static final String END_POINT = "end_point";
	public static final String TARGET = "target";

	/**
	 * Table column order follows the argument list, not the field order, so end_point and target
	 * come right after source. order_index defaults to 999999999 when an insert omits it, and g_id
	 * and target default to 0. send_time is NOT NULL. The 15 placeholders match the 15 arguments.
	 */
	public static void createTable(SQLiteDatabase db) {
        db.execSQL(String.format("CREATE TABLE %s("
        						   + "%s INTEGER PRIMARY KEY AUTOINCREMENT, "
        						   + "%s INTEGER UNIQUE, "
        						   + "%s INTEGER default 999999999, " 
        						   + "%s INTEGER default 0, "
        						   + "%s INTEGER, "

        						   + "%s INTEGER, "
        						   + "%s INTEGER default 0, "
        						   
        						   + "%s VARCHAR(50), " 
        						   + "%s INTEGER, " 
        						   + "%s VARCHAR(1024), " 
        						   + "%s VARCHAR(256), " 
        						   + "%s VARCHAR(256), " 
        						   + "%s datetime not null," 
        						   + "%s tinyint(1) default 0 "
        						   + ")", 
        						   TABLE_NAME, 
                                   _ID,
                                   INDEX,
                                   ORDER_INDEX,
                                   GROUP_INDEX,
                                   SOURCE,

								   END_POINT,
								   TARGET,
                                   
                                   SOURCE_NAME,
                                   RECEIVER_ID,
                                   CONTENT,
                                   FILE_URL,
                                   SOURCE_PHOTO,
                                   SEND_TIME,
                                   READ_STATE
                                   ));
    }
   
}
