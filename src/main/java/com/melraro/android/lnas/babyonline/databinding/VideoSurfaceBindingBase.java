// Written by hand in the shape of the data binding compiler's output (no processor runs in this
// build): the views of layout fragment_play2.
package com.melraro.android.lnas.babyonline.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import com.melraro.android.kfkt.R;
import com.melraro.va.TSTextureView;
import com.melraro.va.app.view.AngleView;

public class VideoSurfaceBindingBase extends ViewDataBinding {
    public final ImageView liveVideoSnapThumb;
    public final ProgressBar progress;
    public final AngleView renderAngleView;
    public final TSTextureView surfaceView;

    public VideoSurfaceBindingBase(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        this.liveVideoSnapThumb = (ImageView) root.findViewById(R.id.live_video_snap_thumb);
        this.progress = (ProgressBar) root.findViewById(R.id.progress);
        this.renderAngleView = (AngleView) root.findViewById(R.id.render_angle_view);
        this.surfaceView = (TSTextureView) root.findViewById(R.id.surface_view);
    }
}
