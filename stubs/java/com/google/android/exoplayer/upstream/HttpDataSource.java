// Stand-in for com.google.android.exoplayer.upstream.HttpDataSource of ExoPlayer r1 (not served):
// a data source over HTTP, and the check that refuses a content type that is a web page instead
// of media.
package com.google.android.exoplayer.upstream;

import com.google.android.exoplayer.util.Predicate;

import java.util.Locale;

public interface HttpDataSource extends DataSource {

    Predicate<String> REJECT_PAYWALL_TYPES = contentType -> {
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.US);
        return !type.contains("text/html") && !type.contains("text/xml");
    };
}
