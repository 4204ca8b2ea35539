// Stand-in for com.google.android.exoplayer.upstream.Allocator of ExoPlayer r1 (not served): the
// buffer memory of a sample source.
package com.google.android.exoplayer.upstream;

public interface Allocator {
}
