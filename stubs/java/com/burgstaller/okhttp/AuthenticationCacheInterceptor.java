// Stand-in for com.burgstaller.okhttp.AuthenticationCacheInterceptor (okhttp-digest, not served):
// signs a request up front with the authenticator cached for its server, and drops that
// authenticator when the server still refuses.
package com.burgstaller.okhttp;

import com.burgstaller.okhttp.digest.CachingAuthenticator;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthenticationCacheInterceptor implements Interceptor {

    private final Map<String, CachingAuthenticator> authCache;

    public AuthenticationCacheInterceptor(Map<String, CachingAuthenticator> authCache) {
        this.authCache = authCache;
    }

    static String key(Request request) {
        HttpUrl url = request.url();
        return url.scheme() + "://" + url.host() + ":" + url.port();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String key = key(request);
        CachingAuthenticator authenticator = authCache.get(key);
        Request signed = authenticator == null ? null
                : authenticator.authenticateWithState(chain.connection() == null ? null : chain.connection().route(), request);
        Response response = chain.proceed(signed != null ? signed : request);
        if (signed != null && (response.code() == 401 || response.code() == 407)) {
            authCache.remove(key);
        }
        return response;
    }
}
