/*
 * Drives the teacher's list of the class's babies under Robolectric. Each test signs in as the
 * teacher, starts the socket service, opens the screen with the intent
 * MainActivity.onViewAllBabies starts, and waits for its three rows, where row 1 holds baby 1 and
 * row 2 baby 2. Tests then act on a row and check the backend's store, the started intents, or the
 * rows left after a profile reports a deletion.
 */
package com.melraro.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.melraro.android.babyonline.AppHelper;
import com.melraro.android.babyonline.BabyProfileActivity;
import com.melraro.android.babyonline.MainActivity;
import com.melraro.android.babyonline.SocketIOService;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A teacher's babies of the class (MainActivity.onViewAllBabies): flowers and the baby's profile. */
@RunWith(RobolectricTestRunner.class)
public class BabiesActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;
    private ServiceController<SocketIOService> socket;
    private BabiesActivity screen;

    @Before
    public void start() throws Exception {
        backend = StandInBackend.start(folder.newFolder("server"));
        Application app = RuntimeEnvironment.getApplication();
        StandInBackend.signIn(app, StandInBackend.TEACHER);
        // The service stays up for the whole test and is destroyed in stop() before the backend
        // goes down.
        socket = AppSocket.start(app);
        // The intent as MainActivity.onViewAllBabies builds it from the signed-in user.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        main.onViewAllBabies(null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        screen = Robolectric.buildActivity(BabiesActivity.class, intent).setup().get();
        AppSocket.await("babies", () -> screen.recyclerView.getChildCount() == 3);
    }

    @After
    public void stop() {
        socket.destroy();
        backend.stop();
    }

    /**
     * Reads from the laid-out child views, so row means the row's current position on screen.
     */
    private TextView text(int row, int id) {
        return screen.recyclerView.getChildAt(row).findViewById(id);
    }

    @Test
    public void sendsAFlowerFromTheRowMenu() {
        assertEquals("Xiaoming", text(1, android.R.id.text1).getText().toString());
        android.view.View more = screen.recyclerView.getChildAt(1).findViewById(R.id.camera_item_more);
        assertTrue(more.isShown());
        more.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's item listener is called directly with the send-flower item, as a tap on that
        // menu item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_baby_send_flower));
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 of the flower types is the one stored with prizename Star.
        types.performItemClick(types.getChildAt(1), 1, 1);

        AppSocket.await("thanks", () -> screen.getString(R.string.thanks_for_the_flower).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Star", backend.store.first("prize", "baby_index", 1).get("prizename"));
        // The row's count text then shows one flower, formatted from has_gotton_d_flowers.
        AppSocket.await("count", () -> String.format(screen.getString(R.string.has_gotton_d_flowers), 1)
                .equals(text(1, android.R.id.text2).getText().toString()));
    }

    @Test
    public void opensTheBabysProfileAndDropsTheRowOfADeletedBaby() {
        screen.recyclerView.getChildAt(2).performClick();
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(BabyProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(2, profile.getIntExtra("extra-baby-idx", 0));
        assertEquals("drawing", profile.getStringExtra("extra_hobby"));
        // The user index passed on is that of the signed-in teacher in AppHelper.userInfo.
        assertEquals(AppHelper.userInfo.optInt("index"), profile.getIntExtra("extra_user_index", 0));

        // The baby is removed from the local database before the profile's delete result arrives;
        // once both have happened, the list drops to two rows and baby 1 is still in row 1.
        com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper.getDB().delete("baby", "my_index=2", null);
        shadowOf(screen).receiveResult(profile, Activity.RESULT_OK, new Intent().putExtra("EXTRA_DELETE_FAMILY_INFO", true));
        AppSocket.await("row gone", () -> screen.recyclerView.getChildCount() == 2);
        assertEquals("Xiaoming", text(1, android.R.id.text1).getText().toString());
    }

    @Test
    public void theLastBabyDeletedInItsProfileLeavesTheList() {
        // both babies deleted in their profiles, one after the other; the second is then the class's only baby
        for (int baby = 1; baby <= 2; baby++) {
            // Row 1 each time: after baby 1 is deleted, baby 2 moves up into it, as the extra
            // checked below confirms.
            screen.recyclerView.getChildAt(1).performClick();
            Intent profile = shadowOf(screen).getNextStartedActivity();
            assertEquals(baby, profile.getIntExtra("extra-baby-idx", 0));
            com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper.getDB().delete("baby", "my_index=" + baby, null);
            shadowOf(screen).receiveResult(profile, Activity.RESULT_OK, new Intent().putExtra("EXTRA_DELETE_FAMILY_INFO", true));
            // Three rows at first, so two remain after the first deletion and one after the
            // second; that last row belongs to neither baby.
            int rows = 3 - baby;
            AppSocket.await("row gone", () -> screen.recyclerView.getChildCount() == rows);
        }
    }
}
