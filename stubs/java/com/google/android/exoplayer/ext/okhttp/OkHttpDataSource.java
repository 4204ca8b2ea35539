// Stand-in for com.google.android.exoplayer.ext.okhttp.OkHttpDataSource of ExoPlayer r1's OkHttp
// extension (not served): the HTTP source of a video. With the stand-in player the platform's
// MediaPlayer fetches the media; it is given this source's user agent and the cookies that the
// OkHttp client holds for the media's address.
package com.google.android.exoplayer.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.util.Predicate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class OkHttpDataSource implements HttpDataSource {

    private final OkHttpClient client;
    private final String userAgent;

    /** contentTypePredicate is not applied: MediaPlayer reads the content type itself. */
    public OkHttpDataSource(OkHttpClient client, String userAgent, Predicate<String> contentTypePredicate) {
        this.client = client;
        this.userAgent = userAgent;
    }

    /** The headers a request for the media at uri carries. */
    public Map<String, String> requestHeaders(Uri uri) {
        Map<String, String> headers = new HashMap<>();
        if (userAgent != null) {
            headers.put("User-Agent", userAgent);
        }
        HttpUrl url = HttpUrl.parse(uri.toString());
        if (client != null && url != null) {
            List<Cookie> cookies = client.cookieJar().loadForRequest(url);
            StringBuilder cookieHeader = new StringBuilder();
            for (Cookie cookie : cookies) {
                if (cookieHeader.length() > 0) {
                    cookieHeader.append("; ");
                }
                cookieHeader.append(cookie.name()).append('=').append(cookie.value());
            }
            if (cookieHeader.length() > 0) {
                headers.put("Cookie", cookieHeader.toString());
            }
        }
        return headers;
    }
}
