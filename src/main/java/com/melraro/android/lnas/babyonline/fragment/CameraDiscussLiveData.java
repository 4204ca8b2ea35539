package com.melraro.android.lnas.babyonline.fragment;

import android.arch.lifecycle.LiveData;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

/**
 * Only setDiscussItem can change the value, and it rejects null. Each item is set on the main
 * thread in its own turn, so items that arrive together each reach the observers.
 */
public final class CameraDiscussLiveData extends LiveData<CameraDiscussItem> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CameraDiscussLiveData() {
    }

    public void setDiscussItem(@NonNull final CameraDiscussItem value) {
        if (value == null) throw new IllegalArgumentException("value");
        mainHandler.post(() -> setValue(value));
    }
}
