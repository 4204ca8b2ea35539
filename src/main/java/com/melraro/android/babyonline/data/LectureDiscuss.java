/*
 * Describes the SQLite table lecture_discuss and creates it from the column constants. Each row
 * records a sender's phone and name, an expert index, the content and the send time.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**专家讲座回复*/
public class LectureDiscuss implements BaseColumns { 
    @TableName
	public static final String TABLE_NAME = "lecture_discuss";

    @TableCol
	public static final String INDEX =  "my_index";

    @TableCol
	public static final String EXPERT_INDEX =  "expert_index";

    @TableCol
	public static final String MOBILEPHONE =  "mobilephone";

    @TableCol
	public static final String SENDTIME =  "sendtime";

    @TableCol
	public static final String DISCUSS_CONTENT =  "discuss_content";

    @TableCol
	public static final String USER_NAME =  "user_name";
    
    public static void createTable(SQLiteDatabase db) {
        // The arguments go MOBILEPHONE, USER_NAME, EXPERT_INDEX, so expert_index is created as
        // VARCHAR(128) with text affinity, and a number written to it is stored as text. my_index
        // is not unique in this table, and sendtime is the only NOT NULL column.
        db.execSQL(String.format("CREATE TABLE %s("
        						   + "%s INTEGER PRIMARY KEY AUTOINCREMENT, "
        						   + "%s INTEGER, " 
        						   + "%s VARCHAR(128), " 
        						   + "%s VARCHAR(128), "

        						   + "%s VARCHAR(128), "
        						   + "%s VARCHAR(512), "
        						   + "%s datetime not null"
        						   + ")", 
        						   TABLE_NAME, 
                                   _ID,
                                   INDEX,
                                   MOBILEPHONE,
                                   USER_NAME,

                                   EXPERT_INDEX,
                                   DISCUSS_CONTENT,
                                   SENDTIME
                                   ));
    }
   
}
