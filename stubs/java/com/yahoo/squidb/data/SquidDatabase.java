// Stand-in for com.yahoo.squidb.data.SquidDatabase of SquiDB (not served): a database of model
// tables. A subclass names the database, its version, its tables and the open helper that opens
// the file; the helper calls back the OpenHelperDelegate, which creates the model tables. Models
// are fetched by a condition and persisted (inserted, or updated by row id) with a conflict rule.
package com.yahoo.squidb.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.yahoo.squidb.sql.Criterion;
import com.yahoo.squidb.sql.Table;
import com.yahoo.squidb.sql.TableStatement;

public abstract class SquidDatabase {

    private ISQLiteOpenHelper openHelper;
    private ISQLiteDatabase database;

    public abstract String getName();

    protected abstract Table[] getTables();

    protected abstract int getVersion();

    protected abstract ISQLiteOpenHelper createOpenHelper(String databaseName, OpenHelperDelegate delegate,
            int version);

    /** The open database, opened (and created or upgraded) on first use. */
    protected final synchronized ISQLiteDatabase getDatabase() {
        if (database == null) {
            if (openHelper == null) {
                openHelper = createOpenHelper(getName(), new OpenHelperDelegate(), getVersion());
            }
            database = openHelper.openForWriting();
        }
        return database;
    }

    public Cursor rawQuery(String sql, Object[] sqlArgs) {
        return getDatabase().rawQuery(sql, sqlArgs);
    }

    /** The first row of the model's table that meets the condition, or null when none does. */
    public <T extends TableModel> T fetchByCriterion(Class<T> modelClass, Criterion criterion) {
        Table table = tableOf(modelClass);
        Cursor cursor = rawQuery("SELECT * FROM " + table.getName() + " WHERE " + criterion.getSql() + " LIMIT 1",
                criterion.getArgs());
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            T model = modelClass.newInstance();
            model.readRow(cursor);
            return model;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(modelClass + " needs a public no-argument constructor", e);
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts a model that has no row id (and gives it the new one), or updates the row of one that
     * has. Returns whether a row was written.
     */
    public boolean persistWithOnConflict(TableModel item, TableStatement.ConflictAlgorithm conflictAlgorithm) {
        Table table = tableOf(item.getClass());
        ContentValues values = new ContentValues(item.values);
        values.remove(TableModel.ROWID);
        if (item.isSaved()) {
            return getDatabase().updateWithOnConflict(table.getName(), values, TableModel.ROWID + " = ?",
                    new String[]{String.valueOf(item.getRowId())}, conflictAlgorithm.androidValue) > 0;
        }
        long rowId = getDatabase().insertWithOnConflict(table.getName(), null, values, conflictAlgorithm.androidValue);
        if (rowId > 0) {
            item.values.put(TableModel.ROWID, rowId);
        }
        return rowId > 0;
    }

    private Table tableOf(Class<?> modelClass) {
        for (Table table : getTables()) {
            if (table.getModelClass() == modelClass) {
                return table;
            }
        }
        throw new IllegalArgumentException(modelClass + " has no table in " + getName());
    }

    /** Called by the open helper as it opens the database file. */
    public final class OpenHelperDelegate {

        private OpenHelperDelegate() {
        }

        public void onConfigure(ISQLiteDatabase db) {
            // no connection settings are needed
        }

        public void onCreate(ISQLiteDatabase db) {
            createTables(db);
        }

        public void onUpgrade(ISQLiteDatabase db, int oldVersion, int newVersion) {
            // model tables added since the old version are created; existing ones are kept
            createTables(db);
        }

        public void onDowngrade(ISQLiteDatabase db, int oldVersion, int newVersion) {
            createTables(db);
        }

        public void onOpen(ISQLiteDatabase db) {
            database = db;
        }

        private void createTables(ISQLiteDatabase db) {
            for (Table table : getTables()) {
                db.execSQL(table.getCreateTableSql());
            }
        }
    }
}
