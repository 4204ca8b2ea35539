/*
 * On an OK or ALREADY LIKED reply, moves the shared topic cursor back to the row and redraws its
 * like names and button from the local Like table. It then sets result 112, which
 * TopicsActivity.onActivityResult reads from a detail page as a cue to redraw that topic.
 */
package com.melraro.android.babyonline;

/**
 * 点赞响应Runnable
 */
class SupportSuccessRunnable implements Runnable {

    final SupportCallback callback;
    final String result;

    SupportSuccessRunnable(SupportCallback callback, String result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        if (result.equals("OK") || result.equals("ALREADY LIKED")) {
            if (callback.clickListener.cursor.moveToPosition(callback.position)) {
                TopicsActivity.renderLikes(callback.clickListener.activity,
                        callback.clickListener.cursor,
                        callback.holder.likeUsersView,
                        callback.holder.likeButton,
                        callback.clickListener.userIndex);
            }
            callback.clickListener.activity.setResult(112);
        }

    }
}
