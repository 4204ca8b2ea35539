package com.melraro.android.babyonline.fragment;

import android.arch.lifecycle.e_2;
import android.arch.lifecycle.g_2;
import android.arch.lifecycle.n;

/**
 * Ties a subscription to the lifecycle it is registered on and disposes it on stop.
 */
public final class DisposeOnStop implements g_2 {
    final e.b.y.b disposable;

    DisposeOnStop(e.b.y.b bVar) {
        this.disposable = bVar;
    }

    @n(e_2.a.ON_STOP)
    public final void stop() {
        this.disposable.f();
    }
}
