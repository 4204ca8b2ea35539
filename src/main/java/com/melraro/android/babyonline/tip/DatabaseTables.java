package com.melraro.android.babyonline.tip;

import com.melraro.android.babyonline.db.schema.TableInfo;

import data.db.Database;

/**
 * One system message (tip) row; READ is 0 until the message has been shown.
 */
public class DatabaseTables extends Database.Model {

    public static final Database.Property READ = new Database.Property(TableInfo.READ);

    @Override
    protected String getTableName() {
        return TableInfo.tableName();
    }

    public void setTitle(String title) {
        values.put(TableInfo.TITLE, title);
    }

    public String getTitle() {
        return values.getAsString(TableInfo.TITLE);
    }

    public void setContent(String content) {
        values.put(TableInfo.CONTENT, content);
    }

    public String getContent() {
        return values.getAsString(TableInfo.CONTENT);
    }

    public void setType(int type) {
        values.put(TableInfo.TYPE, type);
    }

    public String getDetailUrl() {
        return values.getAsString(TableInfo.DETAIL_URL);
    }

    public void setRead(int read) {
        values.put(TableInfo.READ, read);
    }
}
