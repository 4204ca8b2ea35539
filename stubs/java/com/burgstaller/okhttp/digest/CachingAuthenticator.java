// Stand-in for com.burgstaller.okhttp.digest.CachingAuthenticator (okhttp-digest, not served): an
// OkHttp authenticator that can sign a new request again from the challenge it answered last.
package com.burgstaller.okhttp.digest;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Route;

public interface CachingAuthenticator extends Authenticator {

    /** The request with its authorization header, or null when no challenge was answered yet. */
    Request authenticateWithState(Route route, Request request) throws IOException;
}
