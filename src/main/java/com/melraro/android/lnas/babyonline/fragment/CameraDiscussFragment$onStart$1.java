/*
 * Lifecycle observer that holds the discussion-loading subscription from
 * CameraDiscussFragment.onStart and disposes it when its owner reaches ON_STOP. The fragment adds
 * it on each start and removes it on each stop.
 */
package com.melraro.android.lnas.babyonline.fragment;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;

import io.reactivex.disposables.Disposable;

public final class CameraDiscussFragment$onStart$1
        implements LifecycleObserver {
    final Disposable disposable;

    CameraDiscussFragment$onStart$1(Disposable disposable) {
        this.disposable = disposable;
    }

    // Disposes the discussion subscription once the owner stops
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public final void stop() {
        disposable.dispose();
    }
}
