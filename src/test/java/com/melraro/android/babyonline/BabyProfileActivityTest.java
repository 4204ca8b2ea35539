/*
 * Drives BabyProfileActivity under Robolectric against a backend that StandInBackend.start runs in
 * a new temporary folder for each test, signing in as a parent or a teacher before each screen is
 * built. profileOf reads a baby row from the app's local SQLite database and packs it into the
 * extras the app's callers use, so the screen starts from the locally cached data. The dialog
 * helpers take the latest AlertDialog and either click a list item, or fill its text field, press
 * OK and idle the main looper so the queued work runs. Each test that changes a baby then checks
 * both the backend's store and the local baby table.
 */
package com.melraro.android.babyonline;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import standin.backend.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A baby's profile as MainActivity.onAvatarClicked (a parent) and the class screens open it. */
@RunWith(RobolectricTestRunner.class)
public class BabyProfileActivityTest {

    /**
     * A new folder for each test, removed by JUnit afterwards, so each backend starts from its own
     * data directory.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        // Runs before every test; stop() in @After shuts the backend down whether the test passes
        // or fails.
        backend = StandInBackend.start(folder.newFolder("server"));
    }

    @After
    public void stop() {
        backend.stop();
    }

    /** The intent as MainActivity.onAvatarClicked and BabiesActivity.onClick build it from the baby row. */
    static Intent profileOf(Application app, int baby) {
        Intent intent = new Intent(app, BabyProfileActivity.class);
        // Reads the row the local database already holds for the signed-in account; moveToFirst
        // fails the test when that baby index is not cached, and try-with-resources closes the
        // cursor before the intent is returned.
        try (Cursor c = BabyOnlineSQLiteOpenHelper.getDB().rawQuery("SELECT * FROM baby WHERE my_index=" + baby, null)) {
            assertTrue(c.moveToFirst());
            // The keys must match the activity's spelling exactly, which mixes hyphens and
            // underscores; the user index comes from AppHelper.userInfo, so signIn has to run
            // before this.
            intent.putExtra("extra-baby-idx", baby).putExtra("extra-baby-name", c.getString(c.getColumnIndex("name")))
                    .putExtra("extra_age", c.getString(c.getColumnIndex("birthdate")))
                    .putExtra("extra_sex", c.getString(c.getColumnIndex("sex")))
                    .putExtra("extra_hobby", c.getString(c.getColumnIndex("hobby")))
                    .putExtra("extra-photo-url", c.getString(c.getColumnIndex("photourl")))
                    .putExtra("extra_user_index", AppHelper.userInfo.optInt("index"));
        }
        return intent;
    }

    private static AlertDialog dialog() {
        // ShadowDialog keeps the most recently shown dialog; the cast expects the support-library
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(int which) {
        ListView items = dialog().getListView();
        // Clicks the row view at position which, so that row must already be laid out; for
        // example, pick(1) on the sex dialog chooses the second entry.
        items.performItemClick(items.getChildAt(which), which, which);
    }

    static void type(String text) {
        // The text field is found by searching the dialog's whole view tree, not by id.
        EditText field = findEdit(dialog().getWindow().getDecorView());
        field.setText(text);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-looper tasks that the OK press queued, so the screen shows the new value
        // before the next step.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static EditText findEdit(View view) {
        // Depth-first search that returns the first EditText in child order, or null when the tree
        // holds none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void parentEditsNameSexHobbyAndACroppedPhotoFromTheGallery() throws Exception {
        StandInBackend.signIn(app, StandInBackend.PARENT);
        // Baby 1 is the signed-in parent's own child; setup() runs create, start and resume.
        BabyProfileActivity screen = Robolectric.buildActivity(BabyProfileActivity.class, profileOf(app, 1)).setup().get();
        assertEquals("Xiaoming", screen.mName.getText().toString());
        assertEquals(screen.getString(R.string.boy), screen.mSex.getText().toString());
        TextView relation = screen.mParentsContainer.getChildAt(0).findViewById(R.id.baby_parent_relation);
        // The first parent row marks the signed-in user by appending the 'me' string directly to
        // the relation.
        assertEquals("Mom" + screen.getString(R.string.me), relation.getText().toString());
        // A parent may add parents but cannot delete the baby; the teacher test checks the
        // opposite case for the delete row.
        assertTrue(screen.mAddParent.isShown());
        assertFalse(screen.mDeleteBaby.isShown());

        ((View) screen.mName.getParent()).performClick();
        // The click goes to the row that contains the value text, and that row opens the edit
        // dialog.
        type("Xiaoming Chen");
        ((View) screen.mSex.getParent()).performClick();
        // The second sex choice; the saved sex is later expected to be the female string.
        pick(1);
        ((View) screen.mHobby.getParent()).performClick();
        type("puzzles");

        // The avatar: the gallery, then the crop, as their screens answer.
        screen.mAvatar.performClick();
        // Item 1 of the avatar dialog is the gallery, while item 0 is the camera, as the
        // cancelled-camera test uses it.
        pick(1);
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        File picture = folder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 64x64 PNG is written so the crop screen has an image it can decode.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns the picker's result as if the user chose this file; the profile answers by
        // starting CropImage.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("EXTRA_IMAGE_URL", Uri.fromFile(picture)));
        Intent crop = shadowOf(screen).getNextStartedActivity();
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        CropImage cropping = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        // The picture loads asynchronously, so this waits until the crop view holds a drawable
        // before OK is pressed.
        AppSocket.await("picture", () -> ((android.widget.ImageView) cropping.findViewById(R.id.cropImageView)).getDrawable() != null);
        cropping.onOK(null);
        assertTrue(cropping.isFinishing());
        // Forwards the crop's own result code and intent, so the profile receives exactly what
        // CropImage set.
        shadowOf(screen).receiveResult(crop, shadowOf(cropping).getResultCode(), shadowOf(cropping).getResultIntent());

        // Confirm sends the edited fields and the photo, and the screen finishes only after the
        // save completes.
        screen.onConfirm(null);
        AppSocket.await("saved", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Map<String, Object> baby = backend.store.get("baby", 1);
        assertEquals("Xiaoming Chen", baby.get("name"));
        assertEquals(screen.getString(R.string.female), baby.get("sex"));
        assertEquals("puzzles", baby.get("hobby"));
        String photo = (String) baby.get("photourl");
        // The message argument prints the stored URL if the assertion fails.
        assertTrue(photo, photo.length() > 0);
        // The local cache must hold the same new name and the same photo URL that the server
        // stored.
        try (Cursor c = BabyOnlineSQLiteOpenHelper.getDB().rawQuery("SELECT name, photourl FROM baby WHERE my_index=1", null)) {
            c.moveToFirst();
            assertEquals("Xiaoming Chen", c.getString(0));
            assertEquals(photo, c.getString(1));
        }
    }

    @Test
    public void aRenamedBabyShowsInTheHomeHeaderOnReturn() {
        StandInBackend.signIn(app, StandInBackend.PARENT);
        MainActivity main = HomeTest.home();
        // Opens the profile the way the home's avatar does, so the intent under test is the one
        // the app builds.
        main.onAvatarClicked(null);
        Intent opened = shadowOf(main).getNextStartedActivity();
        BabyProfileActivity screen = Robolectric.buildActivity(BabyProfileActivity.class, opened).setup().get();
        ((View) screen.mName.getParent()).performClick();
        type("Xiaoming Chen");
        screen.onConfirm(null);
        AppSocket.await("saved", screen::isFinishing);
        // Hands the profile's result back to the home, after which its header must show the new
        // name.
        shadowOf(main).receiveResult(opened, shadowOf(screen).getResultCode(), null);
        assertEquals("Xiaoming Chen", ((TextView) main.findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void aCancelledCameraLeavesNoPhotoToUpload() {
        StandInBackend.signIn(app, StandInBackend.PARENT);
        // With the camera permission already granted, the camera item starts the capture intent
        // straight away.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        BabyProfileActivity screen = Robolectric.buildActivity(BabyProfileActivity.class, profileOf(app, 1)).setup().get();
        screen.mAvatar.performClick();
        pick(0);
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A cancelled capture that carries no data.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_CANCELED, null);
        screen.onConfirm(null);
        // With no picture pending, confirm finishes at once and shows no toast.
        assertTrue(screen.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void teacherAddsAParentAndDeletesABabyWithoutParents() {
        StandInBackend.signIn(app, StandInBackend.TEACHER);
        // Baby 2 has no parents in the seeded data, so the parent list is empty.
        BabyProfileActivity screen = Robolectric.buildActivity(BabyProfileActivity.class, profileOf(app, 2)).setup().get();
        assertEquals(0, screen.mParentsContainer.getChildCount());
        screen.onAddParent(null);
        Intent add = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddUserActivity.class.getName(), add.getComponent().getClassName());
        // The add-user screen gets the baby index under the same key the profile was opened with.
        assertEquals(2, add.getIntExtra("extra-baby-idx", 0));

        assertTrue(screen.mDeleteBaby.isShown());
        screen.mDeleteBaby.performClick();
        // Confirms the delete question.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppSocket.await("deleted", screen::isFinishing);
        assertNull(backend.store.get("baby", 2));
        // The result asks the caller to drop the baby's family data.
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("EXTRA_DELETE_FAMILY_INFO", false));
        // The local row is removed as well.
        try (Cursor c = BabyOnlineSQLiteOpenHelper.getDB().rawQuery("SELECT * FROM baby WHERE my_index=2", null)) {
            assertEquals(0, c.getCount());
        }
    }
}
