/*
 * Runs when OK is pressed on the delete confirmation and starts MarkReadRunnable on AsyncTask's
 * serial executor, keeping the database update off the main thread.
 */
package com.melraro.android;

import android.content.DialogInterface;
import android.os.AsyncTask;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    final DeleteItemListener deleteListener;

    ConfirmDeleteListener(DeleteItemListener parent) {
        deleteListener = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AsyncTask.execute(new MarkReadRunnable(this));
    }

}
