/*
 * The view that video is drawn on: its layout, output Surface, scale mode and video size.
 */
package com.melraro.va;

import android.view.Surface;
import android.view.ViewGroup;

public interface VideoRenderView {
    ViewGroup.LayoutParams getLayoutParams();

    Surface getSurface();

    void requestLayout();

    void setScaleMode(byte mode);

    void setVideoSize(int width, int height);
}
