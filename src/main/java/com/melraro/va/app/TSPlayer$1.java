/*
 * Lifecycle observer that calls player.stopPlayback() on each ON_STOP; player must be set before
 * that event arrives.
 */
package com.melraro.va.app;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;

class TSPlayer$1 implements LifecycleObserver {
    PlaybackController player;

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void start() {
        this.player.stopPlayback();
    }
}
