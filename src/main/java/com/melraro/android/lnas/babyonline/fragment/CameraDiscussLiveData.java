package com.melraro.android.lnas.babyonline.fragment;

import android.arch.lifecycle.LiveData;
import android.support.annotation.NonNull;

/**
 * Only setDiscussItem can change the value, and it rejects null.
 */
public final class CameraDiscussLiveData extends LiveData<CameraDiscussItem> {
    public CameraDiscussLiveData() {
    }

    public void setDiscussItem(@NonNull CameraDiscussItem value) {
        if (value == null) throw new IllegalArgumentException("value");
        super.postValue(value);
    }
}
