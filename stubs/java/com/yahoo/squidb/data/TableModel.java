// Stand-in for com.yahoo.squidb.data.TableModel of SquiDB (not served): a row of a table, its
// values kept by column name; a model with a row id is saved already.
package com.yahoo.squidb.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.yahoo.squidb.sql.Property;

public abstract class TableModel {

    public static final String ROWID = "_id";

    final ContentValues values = new ContentValues();

    public long getRowId() {
        Long rowId = values.getAsLong(ROWID);
        return rowId == null ? 0 : rowId;
    }

    public boolean isSaved() {
        return getRowId() > 0;
    }

    protected <T> T get(Property<T> property) {
        return property.getValue(values);
    }

    protected <T> void set(Property<T> property, T value) {
        property.putValue(values, value);
    }

    void readRow(Cursor cursor) {
        values.clear();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String column = cursor.getColumnName(i);
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(column, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(column, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(column, cursor.getBlob(i));
                    break;
                case Cursor.FIELD_TYPE_NULL:
                    values.putNull(column);
                    break;
                default:
                    values.put(column, cursor.getString(i));
                    break;
            }
        }
    }
}
