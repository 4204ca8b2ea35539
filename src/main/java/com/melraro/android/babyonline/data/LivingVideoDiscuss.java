/*
 * Describes the SQLite table living_video_discuss and creates it from the column constants. Each
 * row links to a camera and a user through integer indexes and keeps the content, the sender's
 * photo URL and name, a replay index and a send time.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class LivingVideoDiscuss  implements BaseColumns { 
    @TableName
	public static final String TABLE_NAME = "living_video_discuss";

    @TableCol
	public static final String INDEX =  "my_index";
    
    @TableCol
	public static final String CAMERA_INDEX =  "camera_index";
    
    @TableCol
	public static final String USER_INDEX =  "user_index";
    
    @TableCol
	public static final String CONTENT =  "content";
    
    /**
     * The constant names differ from their column names: SENDER_PHOTO is photourl and SENDER_NAME
     * is name.
     */
    @TableCol
	public static final String SENDER_PHOTO =  "photourl";
    
    @TableCol
	public static final String SENDER_NAME =  "name";

    @TableCol
	public static final String REPLAY_INDEX =  "replay_index";

    @TableCol
	public static final String SENDTIME =  "sendtime";

    public static void createTable(SQLiteDatabase db) {
        // content and photourl are both VARCHAR(512), name is VARCHAR(32), and sendtime is NOT
        // NULL. my_index is UNIQUE, so a second insert with the same index fails unless a conflict
        // strategy is given.
        db.execSQL(String.format("CREATE TABLE %s("
        						   + "%s INTEGER PRIMARY KEY AUTOINCREMENT, "
        						   + "%s INTEGER UNIQUE, "
        						   + "%s INTEGER, " 
        						   + "%s INTEGER, "
        						   
        						   + "%s VARCHAR(512), "
        						   + "%s VARCHAR(512), "
        						   + "%s VARCHAR(32), "
        						   + "%s INTEGER, "
        						   + "%s datetime not null"
        						   + ")", 
        						   TABLE_NAME, 
                                   _ID,
                                   INDEX,
                                   CAMERA_INDEX,
                                   USER_INDEX,

                                   CONTENT,
                                   SENDER_PHOTO,
                                   SENDER_NAME,
                                   REPLAY_INDEX,
                                   SENDTIME
                                   ));
    }
   
}
