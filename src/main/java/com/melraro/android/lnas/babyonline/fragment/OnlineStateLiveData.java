/*
 * Online flag, false at start; setOnline posts, so any thread may call it.
 */
package com.melraro.android.lnas.babyonline.fragment;

import android.arch.lifecycle.LiveData;

public final class OnlineStateLiveData extends LiveData<Boolean> {

    public OnlineStateLiveData() {
        setValue(false);
    }

    public void setOnline(boolean online) {
        super.postValue(online);
    }
}
