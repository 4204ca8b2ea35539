/*
 * Re-enables the like button after a like request ends, through itemEnableListener.onPageLoaded
 * when set so the stored per-position state clears, else on the holder's button directly.
 */
package com.melraro.android.babyonline;

/**
 * 点赞请求结束后恢复点赞按钮
 */
class SupportResetRunnable implements Runnable {
    final SupportCallback callback;

    SupportResetRunnable(SupportCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {

        if (callback.clickListener.itemEnableListener != null) {
            callback.clickListener.itemEnableListener.onPageLoaded(callback.position);
        } else {
            callback.holder.likeButton.setEnabled(true);
        }
    }
}
