// Stand-in for com.yahoo.squidb.sql.Table of SquiDB (not served): the table a model class is
// stored in, with its columns; every table has the row id column _id.
package com.yahoo.squidb.sql;

import com.yahoo.squidb.data.TableModel;

public class Table {

    private final Class<? extends TableModel> modelClass;
    private final Property<?>[] properties;
    private final String name;

    public Table(Class<? extends TableModel> modelClass, Property<?>[] properties, String name) {
        this.modelClass = modelClass;
        this.properties = properties;
        this.name = name;
    }

    public Class<? extends TableModel> getModelClass() {
        return modelClass;
    }

    public String getName() {
        return name;
    }

    /** Creates the table unless it exists. */
    public String getCreateTableSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                .append(" (").append(TableModel.ROWID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Property<?> property : properties) {
            if (!TableModel.ROWID.equals(property.getName())) {
                sql.append(", ").append(property.getName()).append(' ').append(property.getSqlType());
            }
        }
        return sql.append(')').toString();
    }
}
