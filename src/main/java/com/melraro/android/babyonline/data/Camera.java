/*
 * Describes the SQLite table key_camera. Each column name is a string constant marked with
 * @TableCol, and createTable puts those same constants into one CREATE TABLE statement, so readers
 * and writers can use the constants instead of literal names. The _ID column from BaseColumns
 * becomes the autoincrement primary key, while my_index is a separate unique integer. The
 * statement has no IF NOT EXISTS clause, so createTable must run only when the table is absent; on
 * an existing table SQLite rejects it and execSQL throws.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * BaseColumns supplies the _ID constant, whose value "_id" is the column name that Android cursor
 * adapters expect.
 */
public class Camera implements BaseColumns { 
    @TableName
	public static final String TABLE_NAME = "key_camera";

    @TableCol
	public static final String INDEX =  "my_index";
    
    @TableCol
	public static final String CLASS_INDEX =  "class_index";
    
    @TableCol
	public static final String SCHOOL_INDEX =  "school_index";
    
    @TableCol
	public static final String KEY_PUID =  "puid";

    @TableCol
    public static final String KEY_IDX =  "idx";

    @TableCol
	public static final String KEY_ADDRESS =  "icvs2_host";

    /**
     * Declared as a plain INTEGER with no NOT NULL, so a row may hold no port at all.
     */
    @TableCol
	public static final String KEY_PORT =  "icvs2_port";
    
    @TableCol
	public static final String KEY_USR =  "icvs2_id";

    @TableCol
	public static final String KEY_PWD =  "icvs2_password";

    @TableCol
	public static final String KEY_EP =  "icvs2_epid";
    
    /**
     * enabletimes is VARCHAR(512), the widest column here; SQLite keeps the declared length only
     * as a type name and does not cut longer strings.
     */
    @TableCol
	public static final String KEY_ENABLED_TIME =  "enabletimes";
    
    @TableCol
	public static final String KEY_FIXADDRESS =  "icvs2_fix_addr";
    
    @TableCol
	public static final String KEY_FLAG =  "flag";
    
    @TableCol
	public static final String KEY_HAS_NEW =  "key_has_new";

    @TableCol
	public static final String KEY_ENABLE_RECORD =  "enable_record";

    @TableCol
	public static final String KEY_COMMENTABLE =  "commentable";

    @TableCol
	public static final String KEY_CALLABLE =  "callable";

    @TableCol
	public static final String KEY_AUDIBLE =  "audible";

    /**
     * Both counters are INTEGER not null default 0, so a new row starts at zero and an explicit
     * null on insert fails the constraint.
     */
    @TableCol
	public static final String KEY_PLAYED_TIMES =  "played_times";

    @TableCol
	public static final String KEY_LIKED_TIMES =  "liked_times";

    /**
     * open_class_camera is created as VARCHAR(32), so SQLite gives it text affinity and stores a
     * number such as 1 as the text "1".
     */
    @TableCol
	public static final String OPEN_CLASS_CAMERA =  "open_class_camera";

    @TableCol
	public static final String KEY_NAME =  "name";
    
    /**
     * Each %s is filled in argument order, so the 24 placeholders line up with the 24 arguments
     * below: the table name first, then _ID, then the columns. Reordering the SQL fragments or the
     * argument list without the other would attach column names to the wrong types and defaults.
     * The tinyint(1) types contain "INT", so SQLite gives those columns integer affinity.
     */
    public static void createTable(SQLiteDatabase db) {
        // INDEX is UNIQUE, so inserting a second row with the same my_index fails unless a
        // conflict strategy is used. KEY_FIXADDRESS and KEY_COMMENTABLE default to 1, and the
        // other tinyint flags default to 0.
        db.execSQL(String.format("CREATE TABLE %s("
        		+ "%s INTEGER PRIMARY KEY AUTOINCREMENT, "
        		+ "%s INTEGER UNIQUE, "
        		+ "%s INTEGER not null default 0, "
        		+ "%s INTEGER not null default 0, "
        		
        		+ "%s VARCHAR(32),"
        		+ "%s INTEGER not null default 0, "
        		+ "%s VARCHAR(32),"
        		+ "%s INTEGER, "
        		+ "%s VARCHAR(32),"
        		+ "%s VARCHAR(32),"
        		+ "%s VARCHAR(32),"
        		
        		+ "%s VARCHAR(512),"
        		+ "%s tinyint(1) not null default 1, "
        		
        		+ "%s tinyint(1) not null default 0, "
        		+ "%s tinyint(1) not null default 0, "
        		+ "%s tinyint(1) not null default 0, "
        		+ "%s tinyint(1) not null default 1, "
        		+ "%s tinyint(1) not null default 0, "
        		+ "%s tinyint(1) not null default 0, "
        		+ "%s INTEGER not null default 0, "
        		+ "%s INTEGER not null default 0, "
        		+ "%s VARCHAR(32),"
        		+ "%s VARCHAR(50)"
        		+ ")"
                , 
                TABLE_NAME, 
                _ID,
                INDEX, 
                CLASS_INDEX, 
                SCHOOL_INDEX, 
                KEY_PUID, 
                KEY_IDX, 
                KEY_ADDRESS,
                KEY_PORT, 
                KEY_USR, 
                KEY_PWD, 
                KEY_EP, 
                KEY_ENABLED_TIME,
                
                KEY_FIXADDRESS,
                KEY_FLAG,
                KEY_HAS_NEW,
                KEY_ENABLE_RECORD,
                KEY_COMMENTABLE,
                KEY_CALLABLE,
                KEY_AUDIBLE,
                
                KEY_PLAYED_TIMES,
                KEY_LIKED_TIMES,
                OPEN_CLASS_CAMERA,
                KEY_NAME
                
                ));
    }
}
