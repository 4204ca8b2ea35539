package data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * The app's database owner: it opens the database file through the open helper that a subclass
 * creates, has the subclass create its own tables through the helper's callbacks, and reads and
 * writes Model rows.
 */
public abstract class Database {

    /**
     * Opens the database file and calls the delegate back at each step of opening it.
     */
    public interface OpenHelper {
        SQLiteDatabase openForWriting();

        boolean deleteDatabase();
    }

    public interface OpenHelperDelegate {
        void onConfigure(SQLiteDatabase db);

        void onCreate(SQLiteDatabase db);

        void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion);

        void onOpen(SQLiteDatabase db);

        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    /**
     * In the order of SQLiteDatabase's CONFLICT_ constants, so that the ordinal is the constant.
     */
    public enum ConflictAlgorithm {
        NONE, ROLLBACK, ABORT, FAIL, IGNORE, REPLACE
    }

    public static final class Criterion {
        final String selection;
        final String[] args;

        Criterion(String selection, String[] args) {
            this.selection = selection;
            this.args = args;
        }
    }

    public static final class Property {
        public final String name;

        public Property(String name) {
            this.name = name;
        }

        public Criterion eq(Object value) {
            return new Criterion("`" + name + "` = ?", new String[]{String.valueOf(value)});
        }
    }

    /**
     * One row of a table; a row that was never stored has no row id.
     */
    public abstract static class Model {
        protected final ContentValues values = new ContentValues();
        long rowId;

        protected abstract String getTableName();
    }

    private final OpenHelper openHelper;
    private SQLiteDatabase database;

    protected Database(Context context, String name, int version) {
        openHelper = createOpenHelper(context, name, new OpenHelperDelegate() {
            @Override
            public void onConfigure(SQLiteDatabase db) {
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db);
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                createTables(db);
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                createTables(db);
            }
        }, version);
    }

    protected abstract OpenHelper createOpenHelper(Context context, String name, OpenHelperDelegate delegate, int version);

    /**
     * Creates this database's own tables where they do not exist yet.
     */
    protected abstract void createTables(SQLiteDatabase db);

    public final synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            database = openHelper.openForWriting();
        }
        return database;
    }

    public Cursor query(String sql, Object[] args) {
        String[] sqlArgs = null;
        if (args != null) {
            sqlArgs = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                sqlArgs[i] = String.valueOf(args[i]);
            }
        }
        return getDatabase().rawQuery(sql, sqlArgs);
    }

    /**
     * The first row of the model's table that meets the criterion, or null when none does.
     */
    public <T extends Model> T fetchByCriterion(Class<T> cls, Criterion criterion) {
        T model;
        try {
            model = cls.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        Cursor cursor = getDatabase().query(model.getTableName(), null, criterion.selection, criterion.args,
                null, null, "_id", "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            DatabaseUtils.cursorRowToContentValues(cursor, model.values);
            model.rowId = model.values.getAsLong("_id");
            model.values.remove("_id");
            return model;
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts a new row or updates the stored one; true when a row was written.
     */
    public boolean persistWithOnConflict(Model model, ConflictAlgorithm conflictAlgorithm) {
        SQLiteDatabase db = getDatabase();
        if (model.rowId == 0) {
            long rowId = db.insertWithOnConflict(model.getTableName(), null, model.values, conflictAlgorithm.ordinal());
            if (rowId == -1) {
                return false;
            }
            model.rowId = rowId;
            return true;
        }
        return db.updateWithOnConflict(model.getTableName(), model.values, "_id = ?",
                new String[]{String.valueOf(model.rowId)}, conflictAlgorithm.ordinal()) > 0;
    }
}
