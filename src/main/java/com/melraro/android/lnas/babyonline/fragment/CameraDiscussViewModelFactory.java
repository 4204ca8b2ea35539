/*
 * Builds CameraDiscussViewModel instances bound to one application, camera index and discussion
 * index, for use with ViewModelProviders.
 */
package com.melraro.android.lnas.babyonline.fragment;

import android.app.Application;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.annotation.NonNull;

public final class CameraDiscussViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    @NonNull
    private final Application application;
    private final int cameraIndex;
    private final int discussIndex;

    public CameraDiscussViewModelFactory(@NonNull Application app, int cameraIndex, int discussIndex) {
        super();
        if (app == null) throw new IllegalArgumentException("app");
        this.application = app;
        this.cameraIndex = cameraIndex;
        this.discussIndex = discussIndex;
    }

    /**
     * modelClass is only null-checked. Every call returns a CameraDiscussViewModel, so asking for
     * any other class fails with ClassCastException where the result is used.
     */
    @NonNull
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        if (modelClass == null) throw new IllegalArgumentException("modelClass");
        return (T) new CameraDiscussViewModel(this.application, this.cameraIndex, this.discussIndex);
    }
}
