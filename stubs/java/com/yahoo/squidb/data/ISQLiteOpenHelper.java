// Stand-in for com.yahoo.squidb.data.ISQLiteOpenHelper of SquiDB (not served): opens (creating or
// upgrading) the database file of a SquidDatabase; made by SquidDatabase.createOpenHelper.
package com.yahoo.squidb.data;

public interface ISQLiteOpenHelper {

    ISQLiteDatabase openForWriting();

    boolean deleteDatabase();
}
