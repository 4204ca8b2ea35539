package com.melraro.android.lnas.babyonline.fragment;

import android.arch.lifecycle.LiveData;

/**
 * Starts as offline, so observers never receive null.
 */
public final class OnlineStateLiveData extends LiveData<Boolean> {

    public OnlineStateLiveData() {
        p(false);
    }

    public void setOnline(boolean online) {
        super.n(online);
    }
}
