package com.melraro.android.babyonline.db.schema;

/**
 * The names of the table of system messages (tips) that the server pushes, and of its columns.
 */
public final class TableInfo {

    public static final String TITLE = "title";
    public static final String CONTENT = "content";
    public static final String TYPE = "type";
    public static final String DETAIL_URL = "detail_url";
    public static final String READ = "read";

    private TableInfo() {
    }

    public static String tableName() {
        return "tip";
    }
}
