/*
 * Lifecycle observer that passes player to PlaybackController.access$1300 on each ON_START; player
 * must be set before that event.
 */
package com.melraro.va.app;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;

class TSPlayer$2 implements LifecycleObserver {
    PlaybackController player;

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void start() {
        PlaybackController.access$1300(this.player);
    }
}
