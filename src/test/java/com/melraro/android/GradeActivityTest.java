package com.melraro.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.melraro.android.babyonline.AddUserActivity;
import com.melraro.android.babyonline.AppHelper;
import com.melraro.android.babyonline.UserProfileActivity;
import com.melraro.android.kfkt.R;
import com.melraro.android.lnas.babyonline.AddBabyActivity;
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
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Map;

import standin.backend.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The master's classes (MainActivity.onViewAllClass) and a class's teachers and babies. */
@RunWith(RobolectricTestRunner.class)
public class GradeActivityTest {

    /**
     * TemporaryFolder gives each test a fresh directory for the backend's data and deletes it
     * afterwards, so users and babies added in one test never reach the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;
    /**
     * Robolectric's application, used as the context for start intents and for signing in.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start and read by every test and by list.
     */
    private GradeDetailActivity detail;

    @Before
    public void start() throws Exception {
        // A new backend per test, kept in a subfolder of the rule's folder.
        backend = StandInBackend.start(folder.newFolder("server"));
        StandInBackend.signIn(app, StandInBackend.MASTER);
        // The extras are read from AppHelper.userInfo after sign-in; optInt and optString fall
        // back to 0 and an empty string when a key is absent, rather than throwing.
        Intent classes = new Intent(app, GradeActivity.class).putExtra("extra_user_index", AppHelper.userInfo.optInt("index"))
                .putExtra("extra-school-idx", AppHelper.userInfo.optInt("school_index"))
                .putExtra("extra-user-name", AppHelper.userInfo.optString("name"));
        GradeActivity grades = Robolectric.buildActivity(GradeActivity.class, classes).setup().get();
        // The class list fills asynchronously, so setup waits until both class rows are laid out
        // before reading the first one.
        AppSocket.await("classes", () -> grades.recyclerView.getChildCount() == 2);
        TextView name = grades.recyclerView.getChildAt(0).findViewById(android.R.id.text1);
        assertEquals("Little Bears", name.getText().toString());
        grades.recyclerView.getChildAt(0).performClick();
        // Robolectric records the started intent instead of launching it, so its extras can be
        // checked: class index 1 and school index 1.
        Intent open = shadowOf(grades).getNextStartedActivity();
        assertEquals(1, open.getIntExtra("extra-class-idx", 0));
        assertEquals(1, open.getIntExtra("extra-school-idx", 0));
        // Built from the recorded intent itself, so the detail screen gets exactly the extras the
        // list sent.
        detail = Robolectric.buildActivity(GradeDetailActivity.class, open).setup().get();
        assertEquals("Little Bears", detail.getTitle().toString());
    }

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * The tests use tab 0 for teachers and tab 1 for babies; the method waits until the tab's list
     * has at least one row.
     */
    private RecyclerView list(int tab) {
        RecyclerView list = ((BaseRecyclerFragment) detail.fragments.get(tab)).recyclerView;
        AppSocket.await("rows", () -> list.getChildCount() > 0);
        return list;
    }

    private static String name(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(android.R.id.text1)).getText().toString();
    }

    /**
     * Always opens the more button of row 0, so it acts on the first person only. It calls the
     * popup's click listener directly with the item, not a tap on the menu.
     */
    private void menu(RecyclerView list, int item) {
        list.getChildAt(0).findViewById(R.id.camera_item_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    @Test
    public void teachersTabCallsTextsOpensAndAddsATeacher() {
        RecyclerView teachers = list(0);
        assertEquals(1, teachers.getChildCount());
        assertEquals("Teacher Li", name(teachers, 0));

        menu(teachers, R.id.action_contact_send_message);
        // Sending a message starts an smsto intent carrying the teacher's number.
        assertEquals("smsto:13800000004", shadowOf(detail).getNextStartedActivity().getDataString());
        menu(teachers, R.id.action_contact_call);
        // Both the permission grant and the result callback are supplied by hand. The ACTION_CALL
        // intent is read only after onRequestPermissionsResult has run.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        detail.onRequestPermissionsResult(1004, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000004", call.getDataString());

        teachers.getChildAt(0).performClick();
        Intent profile = shadowOf(detail).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Tapping the row opens the profile of user index 2.
        assertEquals(2, profile.getIntExtra("extra_user_index", 0));

        detail.findViewById(R.id.fab).performClick();
        Intent addIntent = shadowOf(detail).getNextStartedActivity();
        // The activity's own fab opens the add screen in teacher mode.
        assertTrue(addIntent.getBooleanExtra("extra-add-teacher", false));
        AddUserActivity add = Robolectric.buildActivity(AddUserActivity.class, addIntent).setup().get();
        ((TextView) add.findViewById(R.id.add_user_phone)).setText("13900000002");
        // A confirm with a phone but no name is refused with the name error. The later lookup can
        // then only find the user saved by the second confirm.
        add.onConfirm(null);
        assertEquals(add.getString(R.string.please_input_name), ((TextView) add.findViewById(R.id.add_user_name)).getError().toString());
        ((TextView) add.findViewById(R.id.add_user_name)).setText("Teacher Sun");
        add.onConfirm(null);
        // The add screen finishes once the backend has answered.
        AppSocket.await("teacher added", add::isFinishing);
        Map<String, Object> user = backend.store.first("user", "mobilephone", "13900000002");
        // Saved as type 4, in class 1, the class opened in start.
        assertEquals(4, ((Number) user.get("type")).intValue());
        assertEquals(1, ((Number) user.get("class_index")).intValue());

        // Passes the add screen's own result code back, so the detail screen reloads and shows two
        // teachers.
        shadowOf(detail).receiveResult(addIntent, shadowOf(add).getResultCode(), null);
        AppSocket.await("two teachers", () -> teachers.getChildCount() == 2);
    }

    @Test
    public void babiesTabAddsABabyToTheClassButNotWithoutAName() {
        RecyclerView babies = list(1);
        assertEquals(2, babies.getChildCount());
        assertEquals("Xiaoming", name(babies, 0));

        // The babies tab's fab sits in the fragment's view, not in the activity's layout.
        detail.fragments.get(1).getView().findViewById(R.id.fab).performClick();
        Intent addIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(AddBabyActivity.class.getName(), addIntent.getComponent().getClassName());
        AddBabyActivity add = Robolectric.buildActivity(AddBabyActivity.class, addIntent).setup().get();
        add.onConfirm(null);
        assertFalse(add.isFinishing());
        // The refused confirm keeps the screen open and leaves the baby table at the three rows it
        // already held.
        assertEquals(3, backend.store.table("baby").size());

        ((TextView) add.findViewById(R.id.add_baby_name)).setText("Lele");
        ((TextView) add.findViewById(R.id.add_baby_hobby)).setText("dancing");
        ((android.view.View) add.findViewById(R.id.add_baby_sex).getParent()).performClick();
        // Clicking the sex field's parent opens a list dialog.
        android.widget.ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks the second entry; the check below expects it to be stored as the girl string.
        items.performItemClick(items.getChildAt(1), 1, 1);
        add.onConfirm(null);
        // Waits until the latest dialog's message shows the add_baby_success text.
        AppSocket.await("success", () -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && add.getString(R.string.add_baby_success).equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        Map<String, Object> baby = backend.store.first("baby", "name", "Lele");
        assertEquals(1, ((Number) baby.get("class_index")).intValue());
        assertEquals(add.getString(R.string.girl), baby.get("sex"));
        assertEquals("dancing", baby.get("hobby"));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        shadowOf(detail).receiveResult(addIntent, Activity.RESULT_OK, null);
        AppSocket.await("three babies", () -> babies.getChildCount() == 3);
    }

    @Test
    public void underAChineseLocaleAnAddedBabysQrCodeIsOffered() {
        // The qualifiers are set before the add screen is built, so it is created under the zh-CN
        // locale.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        detail.fragments.get(1).getView().findViewById(R.id.fab).performClick();
        AddBabyActivity add = Robolectric.buildActivity(AddBabyActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        ((TextView) add.findViewById(R.id.add_baby_name)).setText("Lele");
        // Only a name is entered, and the confirm still goes through.
        add.onConfirm(null);
        // Waits for an alert that has a positive button, the QR offer.
        AppSocket.await("offer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE) != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains the main looper so work posted by the click has run before the started intent is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent qr = shadowOf(add).getNextStartedActivity();
        assertEquals(com.melraro.android.lnas.babyonline.BabyQRCodeActivity.class.getName(), qr.getComponent().getClassName());
        assertEquals("Lele", qr.getStringExtra("extra-baby-name"));
    }
}
