package com.melraro.android.babyonline;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.widget.CheckBox;

import com.melraro.android.kfkt.R;
import com.melraro.android.testing.StandInMediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;

import static com.melraro.android.testing.AppSocket.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Picking pictures from the device's photos, one (as the chat asks) or several. */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerActivityTest {

    /**
     * Gives each test fresh files to list as photos; JUnit deletes them after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    private ImagePickerActivity open(boolean multiple) throws Exception {
        // Set before the provider is registered and the activity built, so the picker's first
        // query sees exactly these two paths.
        StandInMediaStore.paths = new String[]{folder.newFile().getPath(), folder.newFile().getPath()};
        Robolectric.setupContentProvider(StandInMediaStore.class, MediaStore.AUTHORITY);
        // Granted before the activity is built, so the permission is already held when the picker
        // queries the store.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, ImagePickerActivity.class);
        intent.putExtra("select_multiple_imgs", multiple);
        intent.putExtra("EXTRA_ORDER_BY", "date_added DESC");
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, intent).setup().get();
        await("the photos", () -> picker.recyclerView.getChildCount() == 2);
        return picker;
    }

    @Test
    public void singlePictureIsReturnedOnTap() throws Exception {
        ImagePickerActivity picker = open(false);
        // In single mode the row's checkbox stays hidden; a tap on the image itself picks it.
        assertEquals(android.view.View.GONE, picker.recyclerView.getChildAt(1).findViewById(android.R.id.checkbox).getVisibility());
        picker.recyclerView.getChildAt(1).findViewById(android.R.id.icon).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Uri picked = shadowOf(picker).getResultIntent().getParcelableExtra("EXTRA_IMAGE_URL");
        assertEquals(new File(StandInMediaStore.paths[1]).getPath(), picked.getPath());
    }

    @Test
    public void severalPicturesAreReturnedWhenChecked() throws Exception {
        ImagePickerActivity picker = open(true);
        ((CheckBox) picker.recyclerView.getChildAt(0).findViewById(android.R.id.checkbox)).setChecked(true);
        ((CheckBox) picker.recyclerView.getChildAt(1).findViewById(android.R.id.checkbox)).setChecked(true);
        // With pictures checked, tapping an image starts a preview gallery instead of finishing
        // the picker.
        picker.recyclerView.getChildAt(0).findViewById(android.R.id.icon).performClick();
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals("com.melraro.android.babyonline.fragment.ImageGalleryActivity", preview.getComponent().getClassName());
        // the OK of the action bar that checking pictures opened
        java.lang.reflect.Field callback = ImagePickerActivity.class.getDeclaredField("actionModeCallback");
        java.lang.reflect.Field mode = ImagePickerActivity.class.getDeclaredField("actionMode");
        callback.setAccessible(true);
        mode.setAccessible(true);
        assertNotNull(mode.get(picker));
        ((ActionMode.Callback) callback.get(picker)).onActionItemClicked((ActionMode) mode.get(picker), new RoboMenuItem(R.id.action_ok));
        assertTrue(picker.isFinishing());
        ArrayList<Uri> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("EXTRA_IMAGE_URLS");
        // Both checked rows come back as one list of URIs.
        assertEquals(2, picked.size());
    }
}
