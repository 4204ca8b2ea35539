// Stand-in for com.yahoo.squidb.sql.Property of SquiDB (not served): a column of a model's table,
// typed by its subclass (IntegerProperty, LongProperty, StringProperty), that reads and writes its
// value in a model's ContentValues and makes conditions on the column.
package com.yahoo.squidb.sql;

import android.content.ContentValues;

/**
 * Columns in this stub only read and write a model's ContentValues by name, give a SQL type for
 * CREATE TABLE and build an equality condition. SquiDB's properties also offer neq, gt, lt, like,
 * in and other operators.
 */
public abstract class Property<T> {

    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The column's type in CREATE TABLE. */
    public abstract String getSqlType();

    public abstract T getValue(ContentValues values);

    public abstract void putValue(ContentValues values, T value);

    public Criterion eq(Object value) {
        return value == null ? new Criterion(name + " IS NULL") : new Criterion(name + " = ?", value);
    }

    public static class IntegerProperty extends Property<Integer> {

        public IntegerProperty(String name) {
            super(name);
        }

        @Override
        public String getSqlType() {
            return "INTEGER";
        }

        @Override
        public Integer getValue(ContentValues values) {
            return values.getAsInteger(getName());
        }

        @Override
        public void putValue(ContentValues values, Integer value) {
            values.put(getName(), value);
        }
    }

    public static class LongProperty extends Property<Long> {

        public LongProperty(String name) {
            super(name);
        }

        @Override
        public String getSqlType() {
            return "INTEGER";
        }

        @Override
        public Long getValue(ContentValues values) {
            return values.getAsLong(getName());
        }

        @Override
        public void putValue(ContentValues values, Long value) {
            values.put(getName(), value);
        }
    }

    public static class StringProperty extends Property<String> {

        public StringProperty(String name) {
            super(name);
        }

        @Override
        public String getSqlType() {
            return "TEXT";
        }

        @Override
        public String getValue(ContentValues values) {
            return values.getAsString(getName());
        }

        @Override
        public void putValue(ContentValues values, String value) {
            values.put(getName(), value);
        }
    }
}
