package data.db;

import android.content.Context;
import android.database.Cursor;

import com.yahoo.squidb.data.SquidDatabase;

/**
 * The app's base for its SquiDB databases: it keeps the context that the open helper needs and
 * runs plain SQL queries.
 */
public abstract class Database extends SquidDatabase {

    protected final Context context;

    protected Database(Context context) {
        this.context = context.getApplicationContext();
    }

    public Cursor query(String sql, Object[] args) {
        return rawQuery(sql, args);
    }
}
