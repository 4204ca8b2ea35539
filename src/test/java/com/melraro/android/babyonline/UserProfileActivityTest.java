/*
 * Drives the person-profile and add-member screens with Robolectric, against a backend that each
 * test starts in its own temporary folder and stops afterwards. Each test signs in a role and
 * builds screens from intents. These are made by hand through open or captured from the screen
 * that starts them. The test then taps views and checks both the backend's store and the local
 * SQLite person table. Steps that save or delete wait with AppSocket.await until the screen
 * finishes, so the assertions after them read the settled state.
 */
package com.melraro.android.babyonline;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.melraro.android.WebViewActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.kfkt.R;
import com.melraro.android.testing.AppSocket;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import standin.backend.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** People: a person's profile (UserProfileActivity) and adding a family member (AddUserActivity). */
@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

    /**
     * A fresh directory per test for the backend's data, removed after the test, so users and
     * relations one test adds never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;
    /**
     * Robolectric's application, used to build intents, sign in and grant permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        // Started before every test, so each one begins from the backend's initial data; stop()
        // shuts it down again.
        backend = StandInBackend.start(folder.newFolder("server"));
    }

    @After
    public void stop() {
        backend.stop();
    }

    private static AlertDialog dialog() {
        // The most recent dialog cast to the support AlertDialog; the tests call this only right
        // after a tap that opens one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(int which) {
        ListView items = dialog().getListView();
        // getChildAt counts laid-out rows, so the index matches the adapter position only while
        // the list shows its first item at the top.
        items.performItemClick(items.getChildAt(which), which, which);
    }

    /** As MainActivity.onAvatarClicked (not a parent) and the contact lists open a person. */
    private UserProfileActivity open(int me, int person) {
        // Both indexes travel as extras, the signed-in user's and the shown person's; the tests
        // below show the visible buttons change with this pair and the signed-in role.
        Intent intent = new Intent(app, UserProfileActivity.class).putExtra("key-my-index", me).putExtra("extra_user_index", person);
        // setup() runs create, start and resume, so the screen has bound its views before it is
        // returned.
        return Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
    }

    private static int rows(String sql) {
        // try-with-resources closes the cursor even if counting fails; a query that matches
        // nothing gives 0.
        try (Cursor c = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(sql, null)) {
            return c.getCount();
        }
    }

    @Test
    public void parentAddsAFamilyMemberAndDeletesHimWhileInactive() {
        StandInBackend.signIn(app, StandInBackend.PARENT);
        BabyProfileActivity baby = Robolectric.buildActivity(BabyProfileActivity.class, BabyProfileActivityTest.profileOf(app, 1)).setup().get();
        // Taps the add-parent action and captures the intent the baby profile started, so the add
        // screen gets exactly what it would in the app.
        baby.onAddParent(null);
        Intent addIntent = shadowOf(baby).getNextStartedActivity();
        AddUserActivity add = Robolectric.buildActivity(AddUserActivity.class, addIntent).setup().get();

        // Confirming the empty form must not save: the phone field shows the
        // please_input_or_chose_number error.
        add.onConfirm(null);
        assertEquals(add.getString(R.string.please_input_or_chose_number), add.mPhone.getError().toString());
        add.mPhone.setText("13900000001");
        ((View) add.mRelation.getParent()).performClick();
        // Tapping the relation field's parent opens the relation choice dialog, and the first
        // option is taken.
        pick(0);
        add.mName.setText("Dad Chen");
        add.onConfirm(null);
        // The assertions below need the save to have reached the backend, so the test waits for
        // the add screen to finish.
        AppSocket.await("added", add::isFinishing);
        Map<String, Object> user = backend.store.first("user", "mobilephone", "13900000001");
        assertEquals("Dad Chen", user.get("name"));
        int index = ((Number) user.get("index")).intValue();
        // The new user is found by phone number, and exactly one relation row must link his index
        // to baby 1.
        assertEquals(1, backend.store.find("relation", r -> ((Number) r.get("user_index")).intValue() == index
                && ((Number) r.get("baby_index")).intValue() == 1).size());

        // The two activities were built separately, so the add screen's result code is passed to
        // the baby profile by hand; it then lists two parents.
        shadowOf(baby).receiveResult(addIntent, shadowOf(add).getResultCode(), null);
        assertEquals(2, baby.mParentsContainer.getChildCount());
        // Tapping the second parent opens his profile with his index as extra_user_index.
        baby.mParentsContainer.getChildAt(1).performClick();
        Intent profile = shadowOf(baby).getNextStartedActivity();
        assertEquals(index, profile.getIntExtra("extra_user_index", 0));

        UserProfileActivity screen = Robolectric.buildActivity(UserProfileActivity.class, profile).setup().get();
        assertEquals("Dad Chen", screen.mName.getText().toString());
        // A parent viewing another family member gets no chat button, but does get a delete
        // button.
        assertFalse(screen.mChat.isShown());
        screen.mDelete.performClick();
        // Deleting asks first; the positive button goes ahead.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppSocket.await("deleted", screen::isFinishing);
        assertNull(backend.store.get("user", index));
        // Deletion removes the user from the backend and from the local person table, where his
        // index is stored as my_index.
        assertEquals(0, rows("SELECT * FROM person WHERE my_index=" + index));
    }

    @Test
    public void editsOwnNameAndRelationAndOpensTheCameraOnceAllowed() {
        StandInBackend.signIn(app, "13800000007");
        // open(5, 5) shows the signed-in user his own profile, so neither chat nor delete is
        // offered.
        UserProfileActivity screen = open(5, 5);
        assertFalse(screen.mChat.isShown());
        assertFalse(screen.mDelete.isShown());

        screen.mAvatar.performClick();
        pick(0);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The first avatar option needs the CAMERA permission: the grant is recorded and the
        // result callback is called by hand, as the system dialog would call it.
        screen.onRequestPermissionsResult(1004, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture is cancelled so the edit can go on without a picture.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_CANCELED, null);

        ((View) screen.mName.getParent()).performClick();
        BabyProfileActivityTest.type("Dad Liu Wei");
        screen.mRelationContainer.performClick();
        // The third relation option is the one saved as the grandpa string, as the assertion below
        // checks.
        pick(2);
        screen.onConfirm(null);
        AppSocket.await("saved", screen::isFinishing);
        // One save updates the backend user and relation, AppHelper.userInfo in memory and the
        // local person row, all checked once the screen has finished.
        assertEquals("Dad Liu Wei", backend.store.get("user", 5).get("name"));
        assertEquals(screen.getString(R.string.grandpa), backend.store.first("relation", "user_index", 5).get("relation"));
        assertEquals("Dad Liu Wei", AppHelper.userInfo.optString("name"));
        assertEquals(1, rows("SELECT * FROM person WHERE my_index=5 AND name='Dad Liu Wei'"));
    }

    @Test
    public void teacherChatsWithAParentAndOpensTheMastersWebProfile() {
        StandInBackend.signIn(app, StandInBackend.TEACHER);
        UserProfileActivity parent = open(2, 4);
        // A teacher viewing a parent sees the chat button but not the web page button.
        assertTrue(parent.mChat.isShown());
        assertFalse(parent.mPage.isShown());
        parent.mChat.performClick();
        Intent chat = shadowOf(parent).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat gets the viewed person (4) as sender_id and the viewer (2) as extra_user_index,
        // the reverse of how the profile was opened.
        assertEquals(4, chat.getIntExtra("sender_id", 0));
        assertEquals(2, chat.getIntExtra("extra_user_index", 0));

        UserProfileActivity master = open(2, 1);
        master.mPage.performClick();
        Intent page = shadowOf(master).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The web page button opens WebViewActivity at the backend's URL followed by /profile/ and
        // the viewed index, here 1.
        assertEquals(backend.url() + "/profile/1", page.getStringExtra("extra-web-url"));
    }
}
