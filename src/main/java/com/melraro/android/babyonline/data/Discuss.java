/*
 * Describes the SQLite table discuss and creates it from the column constants. Each row links to a
 * topic through topic_index and stores the receiver and the sender both as integer indexes and as
 * copied name or photo text.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**话题回复*/
public class Discuss implements BaseColumns { 
    /**
     * These constants are static but not final, so createTable and any query built from them use
     * whatever value each field holds at that moment.
     */
    @TableName
	public static String TABLE_NAME = "discuss";

    @TableCol
	public static String INDEX =  "my_index";

    @TableCol
	public static String TOPIC_INDEX =  "topic_index";

    @TableCol
	public static String RECEIVER_INDEX =  "discuss_receiver_index";

    @TableCol
	public static String RECEIVER_NAME =  "discuss_receiver_name";

    @TableCol
	public static String SEND_DATE_TIME =  "sendtime";

    @TableCol
	public static String DISCUSS_CONTENT =  "discuss_content";

    @TableCol
	public static String SENDER_NAME =  "discuss_senduser_name";

    @TableCol
	public static String SENDER_PHOTO =  "discuss_senduser_photourl";
    
    @TableCol
	public static String DISCUSS_SENDUSER_INDEX =  "discuss_senduser_index";
    
    /**
     * sendtime is declared not null, so an insert without it fails; every other column accepts
     * null. The receiver and sender names are VARCHAR(20), and 11 placeholders match 11 arguments.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(String.format("CREATE TABLE %s("
        						   + "%s INTEGER PRIMARY KEY AUTOINCREMENT, "
        						   + "%s INTEGER UNIQUE, "
        						   + "%s INTEGER, " 
        						   + "%s INTEGER, " 
        						   + "%s VARCHAR(20)," 
        						   + "%s datetime not null," 
        						   + "%s VARCHAR(1024)," 
        						   + "%s VARCHAR(20)," 
        						   + "%s VARCHAR(128)," 
        						   + "%s INTEGER" 
        						   + ")", 
        						   TABLE_NAME, 
                                   _ID,
                                   INDEX,
                                   TOPIC_INDEX,
                                   RECEIVER_INDEX,
                                   RECEIVER_NAME,
                                   SEND_DATE_TIME,
                                   DISCUSS_CONTENT,
                                   SENDER_NAME,
                                   SENDER_PHOTO,
                                   DISCUSS_SENDUSER_INDEX
                                   ));
    }
   
}
