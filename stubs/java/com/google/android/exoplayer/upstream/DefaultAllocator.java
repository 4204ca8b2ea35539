// Stand-in for com.google.android.exoplayer.upstream.DefaultAllocator of ExoPlayer r1 (not
// served). The stand-in player buffers inside the platform's MediaPlayer, so no memory is taken
// here.
package com.google.android.exoplayer.upstream;

public class DefaultAllocator implements Allocator {

    public DefaultAllocator(int individualAllocationSize) {
    }
}
