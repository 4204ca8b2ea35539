// Stand-in for com.google.android.exoplayer.SampleSource of ExoPlayer r1 (not served): where a
// renderer's media comes from.
package com.google.android.exoplayer;

public interface SampleSource {
}
