package com.melraro.android.babyonline;

import e.b.c_2;

import g.f0;
import g.f_2;
import g.g_2;

import java.io.IOException;

class RequestCallback implements g_2 {

    final c_2 callback;

    RequestCallback(MainActivity activity, c_2 callback) {
        this.callback = callback;
    }

    @Override
    public void a(f_2 call, f0 response) {
        callback.b();
    }

    @Override
    public void b(f_2 call, IOException e) {
        callback.a(e);
    }
}
