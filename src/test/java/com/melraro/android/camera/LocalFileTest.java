/*
 * Checks the local files screen end to end under Robolectric. It seeds two recordings in the
 * Record folder under AppHelper.storageDir and builds LocalFileActivity. It then finds the list
 * fragment whose arguments carry key_last_selection, taps the first row to check the view intent,
 * and long-presses that row to delete it through the action mode.
 */
package com.melraro.android.camera;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.melraro.android.babyonline.AppHelper;
import com.melraro.android.babyonline.LocalFileActivity;
import com.melraro.android.kfkt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The local snapshots and recordings (job 6): browse, open and delete. */
@RunWith(RobolectricTestRunner.class)
public class LocalFileTest {

    @Test
    public void browsesOpensAndDeletesRecordings() throws Exception {
        // the Record folder is the one of the sandbox's first test (AppHelper.storageDir is fixed once)
        File folder = new File(AppHelper.storageDir, "Record");
        folder.mkdirs();
        // The folder outlives a single test, so leftovers are removed first; otherwise the count
        // of 2 below would include them.
        for (File old : folder.listFiles()) {
            old.delete();
        }
        Files.write(new File(folder, "Bears-1.mp4").toPath(), new byte[]{1});
        Files.write(new File(folder, "Bears-2.mp4").toPath(), new byte[]{2});
        // setup() takes the activity through create, start and resume, so its fragments are
        // attached before the fragment manager is searched.
        LocalFileActivity activity = Robolectric.buildActivity(LocalFileActivity.class).setup().get();
        LocalFileActivity.FileListFragment recordings = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof LocalFileActivity.FileListFragment && f.getArguments().getBoolean("key_last_selection")) {
                recordings = (LocalFileActivity.FileListFragment) f;
            }
        }
        ListView list = recordings.getListView();
        assertEquals(2, list.getAdapter().getCount());

        // a tap opens the recording in a video player
        list.performItemClick(null, 0, 0);
        // Robolectric records the started activity instead of launching it, so the intent can be
        // read back here.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals(list.getItemAtPosition(0), new File(view.getData().getPath()));

        // a long press selects, the action bar deletes
        File first = (File) list.getItemAtPosition(0);
        // The listener is called directly with the adapter's view for row 0; this checks the row
        // and starts the action mode used below.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(list.isItemChecked(0));
        // The action mode started by the long press is held in the private actionMode field. It is
        // read by reflection so that its delete item can be triggered.
        java.lang.reflect.Field mode = LocalFileActivity.FileListFragment.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        ((android.support.v7.view.ActionMode) mode.get(recordings)).getMenu().performIdentifierAction(R.id.action_delete_items, 0);
        assertFalse(first.exists());
        assertEquals(1, list.getAdapter().getCount());
    }
}
