// Stand-in for com.burgstaller.okhttp.CachingAuthenticatorDecorator (okhttp-digest, not served):
// passes a challenge to the authenticator it wraps and, when that one can sign again
// (CachingAuthenticator), keeps it in the cache under the request's scheme, host and port, so that
// AuthenticationCacheInterceptor signs the next requests to that server up front.
package com.burgstaller.okhttp;

import com.burgstaller.okhttp.digest.CachingAuthenticator;

import java.io.IOException;
import java.util.Map;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class CachingAuthenticatorDecorator implements Authenticator {

    private final Authenticator innerAuthenticator;
    private final Map<String, CachingAuthenticator> authCache;

    public CachingAuthenticatorDecorator(Authenticator innerAuthenticator,
            Map<String, CachingAuthenticator> authCache) {
        this.innerAuthenticator = innerAuthenticator;
        this.authCache = authCache;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        Request authenticated = innerAuthenticator.authenticate(route, response);
        if (authenticated != null && innerAuthenticator instanceof CachingAuthenticator) {
            authCache.put(AuthenticationCacheInterceptor.key(authenticated),
                    (CachingAuthenticator) innerAuthenticator);
        }
        return authenticated;
    }
}
