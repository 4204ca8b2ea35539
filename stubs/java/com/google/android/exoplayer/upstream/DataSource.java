// Stand-in for com.google.android.exoplayer.upstream.DataSource of ExoPlayer r1 (not served):
// where a sample source reads its media from.
package com.google.android.exoplayer.upstream;

public interface DataSource {
}
