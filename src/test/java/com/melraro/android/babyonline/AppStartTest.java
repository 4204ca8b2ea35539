/*
 * Starts the app the way Robolectric does from the manifest and checks what the launcher and the
 * database bring up. launch builds MainActivity, which finishes and starts LoginActivity, then
 * builds that screen from the started intent. Both launches here end at the signature dialog,
 * whether or not an account is signed in. The upgrade tests use reopenFrom to seed rows, mark the
 * database with an older version and reopen it through AppDatabase. They then count which rows and
 * tables survived for each starting version.
 */
package com.melraro.android.babyonline;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.kfkt.R;
import com.melraro.android.babyonline.db.AppDatabase;
import com.melraro.android.babyonline.db.schema.TableInfo;
import com.melraro.android.testing.Screens;
import com.melraro.android.testing.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.backend.BackendServer;

import static org.junit.Assert.*;

/**
 * The app's start as Android runs it: the Application from the manifest, then the launcher. The start command of
 * the README runs {@link #startsFromManifestAndStopsAtSignatureCheck}, which prints the first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Holds the backend's files; a new folder is made for each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = StandInBackend.start(folder.newFolder("server"));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private LoginActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity finishes and hands on to LoginActivity; the assertions throw if it started
        // anything else.
        assertTrue(main.isFinishing());
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    @Test
    public void startsFromManifestAndStopsAtSignatureCheck() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof TheAppLike);
        assertNotNull(TheAppLike.httpClient);
        // The Application has already opened the HTTP client and the database before any activity
        // is built.
        assertTrue(BabyOnlineSQLiteOpenHelper.getDB().isOpen());

        LoginActivity login = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Prints the login screen and the dialog as text to standard output.
        System.out.println(Screens.describe(login, dialog));
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("APP签名已被篡改.请在应用市场下载正版后使用.", message.getText().toString());
        // The sign-in button has no click listener while the dialog is shown.
        assertFalse(login.findViewById(R.id.sign_in_button).hasOnClickListeners());

        // Confirming the dialog and idling the main looper closes the login screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
    }

    @Test
    public void signedInAccountStillStopsAtTheGate() {
        StandInBackend.signIn(RuntimeEnvironment.getApplication(), StandInBackend.TEACHER);
        // A saved sign-in does not pass the dialog: the launch below still shows it.
        assertFalse(LoginActivity.needsLogin());
        assertFalse(LoginActivity.isLoggedOut());

        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void startCreatesTheDatabaseAtItsVersion() {
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        assertEquals(AppDatabase.VERSION, db.getVersion());
        // Each table name must appear exactly once in sqlite_master.
        for (String table : new String[]{"im_msg", "topic", "person", "baby", "attendence", "publish", TableInfo.tableName()}) {
            try (Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE name = ?", new String[]{table})) {
                c.moveToFirst();
                assertEquals(table, 1, c.getInt(0));
            }
        }
    }

    /** Closes the open database, turns it back to {@code version} with one row in each table, then opens it again as the start does. */
    private SQLiteDatabase reopenFrom(int version) {
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        // Seeds a row in person and topic and adds an extra chat table, so the tests can tell
        // which tables were rebuilt.
        db.execSQL("INSERT INTO person (_id) VALUES (1)");
        db.execSQL("INSERT INTO topic (_id) VALUES (1)");
        db.execSQL("CREATE TABLE chat (_id INTEGER)");
        // A version below AppDatabase.VERSION makes the next open upgrade from that version.
        db.setVersion(version);
        File file = new File(db.getPath());
        db.close();
        // Any query through a new AppDatabase reopens the file; getDB then returns the reopened
        // handle, at the same path and the current version.
        new AppDatabase(RuntimeEnvironment.getApplication()).query("SELECT 1 from " + TableInfo.tableName() + " LIMIT 1;", null);
        SQLiteDatabase reopened = BabyOnlineSQLiteOpenHelper.getDB();
        assertEquals(file.getPath(), reopened.getPath());
        assertEquals(AppDatabase.VERSION, reopened.getVersion());
        return reopened;
    }

    private static int rows(SQLiteDatabase db, String table) {
        // The table name is joined into the SQL, so callers pass plain names only.
        try (Cursor c = db.rawQuery("SELECT count(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void upgradeFromBefore38RebuildsEveryTableAndSignsOut() {
        Application app = RuntimeEnvironment.getApplication();
        // Saves a token, so the sign-out after the upgrade can be seen.
        AppHelper.saveToken(app, "session");
        SQLiteDatabase db = reopenFrom(37);
        // From 37 every table is rebuilt, the chat table is dropped and the user is signed out;
        // getOldDBVersion still reports 37.
        assertEquals(0, rows(db, "person"));
        assertEquals(0, rows(db, "topic"));
        try (Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE name = 'chat'", null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
        assertTrue(LoginActivity.isLoggedOut());
        assertEquals(37, BabyOnlineSQLiteOpenHelper.getOldDBVersion(app));
    }

    @Test
    public void upgradeFrom60RebuildsOnlyTheLaterTables() {
        Application app = RuntimeEnvironment.getApplication();
        AppHelper.saveToken(app, "session");
        SQLiteDatabase db = reopenFrom(60);
        // From 60, person keeps its row while topic is emptied, the sign-in stays, and 60 is
        // stored under OLD_DB_VERSION.
        assertEquals(1, rows(db, "person"));
        assertEquals(0, rows(db, "topic"));
        assertFalse(LoginActivity.isLoggedOut());
        assertEquals(60, PreferenceManager.getDefaultSharedPreferences(app).getInt(BabyOnlineSQLiteOpenHelper.OLD_DB_VERSION, 0));
    }

    @Test
    public void upgradeFrom62RebuildsTheCameraAndAttendanceTables() {
        // Seeds key_camera and attendence in the current schema before the version is lowered.
        BabyOnlineSQLiteOpenHelper.getDB().execSQL("INSERT INTO key_camera (_id) VALUES (1)");
        BabyOnlineSQLiteOpenHelper.getDB().execSQL("INSERT INTO attendence (_id) VALUES (1)");
        SQLiteDatabase db = reopenFrom(62);
        assertEquals(0, rows(db, "key_camera"));
        assertEquals(0, rows(db, "attendence"));
        // From 62 those two tables are rebuilt, while topic keeps its row.
        assertEquals(1, rows(db, "topic"));
    }
}
