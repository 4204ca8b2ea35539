// Written by hand in the shape of the data binding compiler's output (no processor runs in this
// build): the views of layout open_class; DiscussBindingImpl is the class the mapper makes.
package com.melraro.android.lnas.babyonline.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import com.melraro.android.kfkt.R;

public abstract class DiscussBinding extends ViewDataBinding {
    public final FrameLayout discussFragmentHolder;
    public final EditText discussionEditText;
    public final FrameLayout mainPlayerFragmentHolder;
    public final FrameLayout playerFragmentHolder;
    public final Button sendDiscussButton;

    protected DiscussBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
        this.discussFragmentHolder = (FrameLayout) root.findViewById(R.id.discuss_fragment_holder);
        this.discussionEditText = (EditText) root.findViewById(R.id.discussion_edit_text);
        this.mainPlayerFragmentHolder = (FrameLayout) root.findViewById(R.id.main_player_fragment_holder);
        this.playerFragmentHolder = (FrameLayout) root.findViewById(R.id._player_fragment_holder);
        this.sendDiscussButton = (Button) root.findViewById(R.id.send_discuss_button);
    }
}
