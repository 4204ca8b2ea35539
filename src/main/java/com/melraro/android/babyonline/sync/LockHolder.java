package com.melraro.android.babyonline.sync;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.record.RecordItem;
import com.melraro.android.babyonline.tip.DatabaseTables;
import com.melraro.android.kfkt.R;

import com.yahoo.squidb.sql.TableStatement;

import timber.log.Timber;

/**
 * Holds the activity that is in the foreground (MainActivity from onResume to onPause) and takes
 * what the socket pushes for it: a tip is stored unread, for MainFragment to show at the next
 * start; a tip preview is shown at once on the held activity.
 */
public class LockHolder {

    private Activity holder;

    public synchronized void acquire(Activity activity) {
        holder = activity;
    }

    public synchronized void release(Activity activity) {
        if (holder == activity) {
            holder = null;
        }
    }

    public void postMainTip(DatabaseTables tip) {
        tip.setRead(0);
        TheAppLike.database.persistWithOnConflict(tip, TableStatement.ConflictAlgorithm.REPLACE);
    }

    public void postMainTipPreview(final DatabaseTables tip) {
        final Activity activity;
        synchronized (this) {
            activity = holder;
        }
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(tip.getTitle())
                .setMessage(tip.getContent())
                .setPositiveButton(R.string.ok, null)
                .show());
    }

    public void postRecordFragment(RecordItem item) {
        Timber.i("record fragment %d/%d of baby %d", item.gid, item.pid, item.babyIndex);
    }
}
