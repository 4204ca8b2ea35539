/*
 * Handles the single Delete item of the long-press menu by opening a second dialog that asks for
 * confirmation; OK hands this object to ConfirmDeleteListener, and cancel just closes the dialog.
 */
package com.melraro.android;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.melraro.android.kfkt.R;

class DeleteItemListener implements DialogInterface.OnClickListener {
    /**
     * Captured at long-press time: groupId 0 means a private chat identified by endPoint, and
     * position is the adapter row reported as removed afterwards.
     */
    final int groupId, endPoint;
    final int position;

    final ChatHistoryActivity activity;

    DeleteItemListener(ChatHistoryActivity activity, int groupId, int endPoint, int position) {
        this.activity = activity;
        this.groupId = groupId;
        this.endPoint = endPoint;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.sure_to_delete_these_chat_record))
                .setPositiveButton(android.R.string.ok, new ConfirmDeleteListener(this))
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
