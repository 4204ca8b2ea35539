package com.melraro.android.lnas.babyonline.fragment;

import android.app.Application;
import android.arch.lifecycle.q;
import android.arch.lifecycle.r;
import android.support.annotation.NonNull;

/**
 * Builds CameraDiscussViewModel with the application and both indices, since the model needs
 * constructor arguments.
 */
public final class CameraDiscussViewModelFactory extends r.c_2 {
    @NonNull
    private final Application application;
    private final int cameraIndex;
    private final int discussIndex;

    public CameraDiscussViewModelFactory(@NonNull Application app, int cameraIndex, int discussIndex) {
        super();
        f.t.d.i_2.c(app, "app");
        this.application = app;
        this.cameraIndex = cameraIndex;
        this.discussIndex = discussIndex;
    }

    @NonNull
    public <T extends q> T a(@NonNull Class<T> modelClass) {
        f.t.d.i_2.c(modelClass, "modelClass");
        // Whatever class is requested, this returns a CameraDiscussViewModel; asking for any other
        // class fails when the caller casts the result.
        return (T) new CameraDiscussViewModel(this.application, this.cameraIndex, this.discussIndex);
    }
}
