/*
 * Bridges an OkHttp callback to an RxJava CompletableEmitter: a 2xx status completes it, while any
 * other status or a transport failure signals an IOException.
 */
package com.melraro.android.babyonline;

import io.reactivex.CompletableEmitter;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

class RequestCallback implements Callback {

    final CompletableEmitter callback;

    RequestCallback(MainActivity activity, CompletableEmitter callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Call call, Response response) {
        boolean successful = response.isSuccessful();
        int code = response.code();
        // The status and code are read first, then the response is closed, because its body is
        // never used.
        response.close();
        if (successful) {
            callback.onComplete();
        } else {
            callback.onError(new IOException("Unexpected HTTP status " + code));
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        callback.onError(e);
    }
}
