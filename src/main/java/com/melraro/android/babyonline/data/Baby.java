/*
 * Defines the baby table's column names as constants, and a createTable method that formats the
 * matching CREATE TABLE statement and runs it on the given SQLiteDatabase.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class Baby implements BaseColumns {
    @TableName
    public static final String TABLE_NAME = "baby";
    @TableCol
    public static final String INDEX = "my_index";

    @TableCol
    public static final String CLASS_INDEX = "class_index";
    @TableCol
    public static final String SCHOOL_INDEX = "school_index";
    @TableCol
    public static final String NAME = "name";
    @TableCol
    public static final String SEX = "sex";
    @TableCol
    public static final String HOBBY = "hobby";
    @TableCol
    public static final String BIRTH_DATE = "birthdate";
    @TableCol
    public static final String PHOTO = "photourl";

    /**
     * Each %s slot takes the argument at the same position, from TABLE_NAME through PHOTO. The
     * statement has no IF NOT EXISTS, so running it where the table already exists throws.
     */
    public static void createTable(SQLiteDatabase database) {
        // my_index is UNIQUE, so a second row with the same index fails to insert. sex and
        // birthdate are NOT NULL with defaults, so leaving them out of an insert works but writing
        // an explicit null fails.
        database.execSQL(String.format("CREATE TABLE %s(%s INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "%s INTEGER UNIQUE, "    //my_index
                        + "%s INTEGER, "      //class_index
                        + "%s INTEGER, "     //school_index
                        + "%s VARCHAR(10),"                 //name
                        + "%s tinyint(1) not null default 0, "               //sex
                        + "%s VARCHAR(10),"                 //hobby
                        + "%s datetime not null default '',"                 //birthdate
                        + "%s VARCHAR(50))"                    //photourl
                , TABLE_NAME, _ID, INDEX, CLASS_INDEX, SCHOOL_INDEX, NAME, SEX, HOBBY, BIRTH_DATE, PHOTO));
    }
}
