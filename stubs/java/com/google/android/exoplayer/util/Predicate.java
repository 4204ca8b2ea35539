// Stand-in for com.google.android.exoplayer.util.Predicate of ExoPlayer r1 (not served).
package com.google.android.exoplayer.util;

public interface Predicate<T> {

    boolean evaluate(T input);
}
