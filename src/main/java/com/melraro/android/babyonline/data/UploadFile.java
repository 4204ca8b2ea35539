/*
 * Defines the table of uploaded files. Annotated constants hold the table and column names, and
 * createTable builds the table from them.
 */
package com.melraro.android.babyonline.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

//已发送的文件
public class UploadFile implements BaseColumns {

    @TableName
    public static String TABLE_NAME = "uploadedFile";

    /**
     * 文件路径
     */
    @TableCol
    public static String PATH ="path";

    /**
     * 文件大小
     */
    @TableCol
    public static String SIZE = "size";
    /**
     * 文件链接
     */
    @TableCol
    public static String URL ="url";

    /**
     * 上传的错误码
     */
    @TableCol
    public static String ERROR_CODE = "code";

    /**
     *已经上传的大小
     */
    @TableCol
    public static String UPLOADED_SIZE = "uploaded_size";

    /**
     * 创建上传文件表的SQL语句
     */
    public static void createTable(SQLiteDatabase db) {
        // Columns are created in a different order than the fields are declared: SIZE comes last,
        // after ERROR_CODE and UPLOADED_SIZE. A new row that omits those two gets code 0 and
        // uploaded_size 0.
        String sql = String
                .format("CREATE TABLE %s(%s INTEGER PRIMARY KEY AUTOINCREMENT, %s VARCHAR(256), %s VARCHAR(256), %s INTEGER default 0, %s INTEGER default 0,%s INTEGER)",
                        TABLE_NAME, _ID, PATH, URL, ERROR_CODE, UPLOADED_SIZE,  SIZE);
        db.execSQL(sql);

    }


}
