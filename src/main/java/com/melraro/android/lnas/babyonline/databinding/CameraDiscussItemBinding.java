// Written by hand in the shape of the data binding compiler's output (no processor runs in this
// build): the views of layout fragment_camera_discuss_item_send.
package com.melraro.android.lnas.babyonline.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.melraro.android.kfkt.R;

/**
 * Binds the five views of one discussion item, looking each up once at construction so callers
 * reach them through fields.
 */
public class CameraDiscussItemBinding extends ViewDataBinding {
    public final ImageView fragmentCameraDiscussItemAvatar;
    public final TextView fragmentCameraDiscussItemName;
    public final TextView fragmentCameraDiscussItemTime;
    public final TextView fragmentCameraDiscussItemContent;
    public final ImageView fragmentCameraDiscussItemContentImg;

    /**
     * Passing 0 local fields means there are no observed variables to track. A field is null when
     * the root has no view with that id.
     */
    public CameraDiscussItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        this.fragmentCameraDiscussItemAvatar = (ImageView) root.findViewById(R.id.fragment_camera_discuss_item_avatar);
        this.fragmentCameraDiscussItemName = (TextView) root.findViewById(R.id.fragment_camera_discuss_item_name);
        this.fragmentCameraDiscussItemTime = (TextView) root.findViewById(R.id.fragment_camera_discuss_item_time);
        this.fragmentCameraDiscussItemContent = (TextView) root.findViewById(R.id.fragment_camera_discuss_item_content);
        this.fragmentCameraDiscussItemContentImg = (ImageView) root.findViewById(R.id.fragment_camera_discuss_item_content_img);
    }
}
