// Stand-in for com.google.android.exoplayer.extractor.ExtractorSampleSource of ExoPlayer r1 (not
// served): the media at a Uri, read through a data source, with a listener for load errors.
package com.google.android.exoplayer.extractor;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

public final class ExtractorSampleSource implements SampleSource {

    public interface EventListener {
        void onLoadError(int sourceId, IOException e);
    }

    public final Uri uri;
    private final DataSource dataSource;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int eventSourceId;

    /** allocator and requestedBufferSize are the platform player's business in this stand-in. */
    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize,
            Handler eventHandler, EventListener eventListener, int eventSourceId) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
    }

    /** The headers the player's requests for this media carry. */
    public Map<String, String> requestHeaders() {
        return dataSource instanceof OkHttpDataSource
                ? ((OkHttpDataSource) dataSource).requestHeaders(uri)
                : Collections.<String, String>emptyMap();
    }

    /** Tells the listener, on the event handler's thread, that the media could not be loaded. */
    public void loadError(final IOException e) {
        if (eventListener == null) {
            return;
        }
        if (eventHandler != null) {
            eventHandler.post(() -> eventListener.onLoadError(eventSourceId, e));
        } else {
            eventListener.onLoadError(eventSourceId, e);
        }
    }
}
