// Written by hand in the shape of the data binding compiler's output (no processor runs in this
// build): the views of layout activity_history_video; PlayBindingImpl is the class the mapper makes.
package com.melraro.android.lnas.babyonline.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.melraro.android.babyonline.view.TimeLineView;
import com.melraro.android.kfkt.R;
import com.melraro.va.TSTextureView;

/**
 * Abstract base for the history video screen. Subclasses pass their own local field count, and the
 * views are looked up once here, so every subclass shares the same references.
 */
public abstract class PlayBinding extends ViewDataBinding {
    public final TextView beginPointView;
    public final Button fullscreenButton;
    public final Button historyVideoPlayOrPause;
    public final TextView historyVideoRenderTimeDay;
    public final TSTextureView historyVideoRenderView;
    public final ProgressBar progress;
    public final TimeLineView timeLine;
    public final Toolbar toolbar;

    /**
     * Each cast must match the widget in the layout, or building the binding throws
     * ClassCastException. An id absent from the layout leaves its field null instead.
     */
    protected PlayBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
        this.beginPointView = (TextView) root.findViewById(R.id.begin_point_view);
        this.fullscreenButton = (Button) root.findViewById(R.id.fullscreen_button);
        this.historyVideoPlayOrPause = (Button) root.findViewById(R.id.history_video_play_or_pause);
        this.historyVideoRenderTimeDay = (TextView) root.findViewById(R.id.history_video_render_time_day);
        // The render target is a TSTextureView, so the layout must declare that exact view class
        // under this id.
        this.historyVideoRenderView = (TSTextureView) root.findViewById(R.id.history_video_render_view);
        this.progress = (ProgressBar) root.findViewById(R.id.progress);
        this.timeLine = (TimeLineView) root.findViewById(R.id.time_line);
        this.toolbar = (Toolbar) root.findViewById(R.id.toolbar);
    }
}
