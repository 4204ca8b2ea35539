// Stand-in for com.yahoo.squidb.data.ISQLiteDatabase of SquiDB (not served): the SQLite
// database that SquidDatabase reads and writes through.
package com.yahoo.squidb.data;

import android.content.ContentValues;
import android.database.Cursor;

public interface ISQLiteDatabase {

    Cursor rawQuery(String sql, Object[] bindArgs);

    void execSQL(String sql);

    long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm);

    int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs,
            int conflictAlgorithm);
}
