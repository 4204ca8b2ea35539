/*
 * List screen using the framework list_content layout and its own options menu. Its settings item
 * is consumed without further action.
 */
package com.melraro.va.app;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.melraro.android.resources.MenuIds;
import com.melraro.android.resources.ViewIds;

public class RemoteFileDatePicker extends ListActivity {
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(android.R.layout.list_content);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.menu_remote_file_date_picker, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == ViewIds.action_settings) {
            // Returning true marks the item handled, so the default handling never runs.
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
