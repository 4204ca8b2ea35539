/*
 * Drives the bind-baby screen under Robolectric for an account with no baby yet, whose relation
 * rows carry user_index 6 in the backend's store. One test binds to a baby found by name. The
 * other finds none, follows the link in the no-result text to pick a school and a class, and adds
 * a new baby after checking that an empty name or relation is refused.
 */
package com.melraro.android;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;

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

import java.util.Map;

import standin.backend.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Binding an account with no baby (LoginActivity opens this screen for it, request 4421). */
@RunWith(RobolectricTestRunner.class)
public class BindBabyActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;
    private BindBabyActivity screen;

    @Before
    public void start() throws Exception {
        backend = StandInBackend.start(folder.newFolder("server"));
        StandInBackend.signIn(RuntimeEnvironment.getApplication(), StandInBackend.PARENT_WITHOUT_NAME);
        screen = Robolectric.buildActivity(BindBabyActivity.class, new Intent()).setup().get();
    }

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * Counts this account's relation rows; the value is read through Number so that any stored
     * numeric type compares.
     */
    private int relationsOf6() {
        return backend.store.find("relation", r -> ((Number) r.get("user_index")).intValue() == 6).size();
    }

    /**
     * Waits for the list to have rows before tapping the first, since it fills in after a backend
     * search.
     */
    private void pickFirst(RecyclerView list) {
        AppSocket.await("rows", () -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
    }

    private void pickItem(int which) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // which is passed as both the position and the id of the clicked item.
        items.performItemClick(items.getChildAt(which), which, which);
    }

    @Test
    public void searchesABabyByNameAndBindsWithARelation() {
        // A partial name finds baby 2; item 1 of the relation dialog is the mom relation.
        screen.mBabyName.setText("Xiaoh");
        screen.onSearchBaby(null);
        pickFirst(screen.mBabyRecycler);
        pickItem(1);
        AppSocket.await("bound", () -> relationsOf6() == 1);
        Map<String, Object> relation = backend.store.find("relation", r -> ((Number) r.get("user_index")).intValue() == 6).get(0);
        assertEquals(2, ((Number) relation.get("baby_index")).intValue());
        assertEquals(screen.getString(R.string.mom), relation.get("relation"));
        AppSocket.await("success", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void picksSchoolAndClassAndAddsANewBabyButRefusesAnEmptyName() {
        screen.mBabyName.setText("Lele");
        screen.onSearchBaby(null);
        AppSocket.await("no baby found", () -> screen.mNoResultFound.isShown());
        Spanned text = (Spanned) screen.mNoResultFound.getText();
        // The first clickable span of the no-result text leads on to the school search.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(screen.mNoResultFound);
        screen.mSchoolName.setText("Sunflower");
        screen.onSearchSchool(null);
        pickFirst(screen.mSchoolRecycler);
        pickFirst(screen.mClassRecycler);
        // After a school and a class are chosen, the animator shows its third page, the new-baby
        // form, which starts with the searched name.
        assertEquals(2, screen.mAnimator.getDisplayedChild());

        assertEquals("Lele", screen.mNewBabyName.getText().toString());
        screen.mNewBabyName.setText("");
        screen.onAddBaby(null);
        assertEquals(screen.getString(R.string.plz_input_baby_name), screen.mNewBabyName.getError().toString());
        // The baby table still has three rows, so the empty name stopped the request.
        assertEquals(3, backend.store.table("baby").size());

        screen.mNewBabyName.setText("Lele");
        screen.mNewBabyRelation.setText("");
        screen.onAddBaby(null);
        assertEquals(screen.getString(R.string.plz_select_relation), screen.mNewBabyRelation.getError().toString());
        screen.findViewById(R.id.bind_baby_new_baby_relation).performClick();
        pickItem(0);
        // With relation item 0 picked, the add goes through; the new baby takes class_index 1 from
        // the chosen class, and no toast appears.
        screen.onAddBaby(null);
        AppSocket.await("added", () -> relationsOf6() == 1);
        Map<String, Object> baby = backend.store.first("baby", "name", "Lele");
        assertEquals(1, ((Number) baby.get("class_index")).intValue());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
