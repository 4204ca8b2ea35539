/*
 * Squidb model for the tips table. The five Property constants take their column names from
 * TableInfo, and TABLE binds them to this class and to TableInfo's table name. The getters and
 * setters read and write those columns on the model's values. LockHolder sets READ to 0 before
 * persisting with REPLACE.
 */
package com.melraro.android.babyonline.tip;

import com.melraro.android.babyonline.db.schema.TableInfo;
import com.yahoo.squidb.data.TableModel;
import com.yahoo.squidb.sql.Property;
import com.yahoo.squidb.sql.Table;

/**
 * One system message (tip); READ is 0 until the message has been shown.
 */
public class DatabaseTables extends TableModel {

    public static final Property.StringProperty TITLE = new Property.StringProperty(TableInfo.TITLE);
    public static final Property.StringProperty CONTENT = new Property.StringProperty(TableInfo.CONTENT);
    public static final Property.IntegerProperty TYPE = new Property.IntegerProperty(TableInfo.TYPE);
    public static final Property.StringProperty DETAIL_URL = new Property.StringProperty(TableInfo.DETAIL_URL);
    public static final Property.IntegerProperty READ = new Property.IntegerProperty(TableInfo.READ);

    /**
     * The table's columns are the properties listed in this array; a new constant must also be
     * listed here.
     */
    public static final Table TABLE = new Table(DatabaseTables.class,
            new Property<?>[]{TITLE, CONTENT, TYPE, DETAIL_URL, READ}, TableInfo.tableName());

    public String getTitle() {
        return get(TITLE);
    }

    public void setTitle(String title) {
        set(TITLE, title);
    }

    public String getContent() {
        return get(CONTENT);
    }

    public void setContent(String content) {
        set(CONTENT, content);
    }

    public void setType(int type) {
        set(TYPE, type);
    }

    public String getDetailUrl() {
        return get(DETAIL_URL);
    }

    public void setRead(int read) {
        set(READ, read);
    }
}
