/*
 * Callback pair reporting a page index when selected and when loaded.
 */
package com.melraro.android.babyonline;

interface IndexChangeListener {
    void onPageSelected(final int index);
    void onPageLoaded(final int index);
}
