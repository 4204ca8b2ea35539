/*
 * Lifecycle observer that disposes the wrapped RxJava Disposable when its owner reaches ON_STOP.
 * It only acts once added to a Lifecycle.
 */
package com.melraro.android.babyonline.fragment;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;

import io.reactivex.disposables.Disposable;

public final class DisposeOnStop implements LifecycleObserver {
    final Disposable disposable;

    DisposeOnStop(Disposable bVar) {
        this.disposable = bVar;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public final void stop() {
        this.disposable.dispose();
    }
}
