package com.melraro.android.babyonline.db.schema;

/**
 * The schema of the table of system messages (tips) that the server pushes.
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

    public static String createTableSql() {
        return "CREATE TABLE IF NOT EXISTS " + tableName() + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TITLE + " TEXT, " + CONTENT + " TEXT, " + TYPE + " INTEGER, " + DETAIL_URL + " TEXT, "
                + READ + " INTEGER DEFAULT 0)";
    }
}
