package com.melraro.android.babyonline;

import android.view.Menu;
import android.view.MenuItem;

import com.melraro.android.WebViewActivity;
import com.melraro.android.kfkt.R;

/**
 * Shows the preview page of a notice ("extra-web-url"; the notice's server id comes as
 * "extra-notify-id"). The send action answers RESULT_OK, after which the composer sends the
 * notice for real.
 */
public class PreviewNotifyActivity extends WebViewActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.send_topic, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_send) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
