// Written by hand in the shape of the data binding compiler's output (no processor runs in this
// build): the views of layout attendance_item_user_profile; AvatarNameBindingImpl is the class the mapper makes.
package com.melraro.android.lnas.babyonline.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.melraro.android.kfkt.R;

public abstract class AvatarNameBinding extends ViewDataBinding {
    public final ImageView avatarImage;
    public final TextView nameText;

    protected AvatarNameBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
        this.avatarImage = (ImageView) root.findViewById(R.id.avatar_image);
        this.nameText = (TextView) root.findViewById(R.id.name_text);
    }
}
