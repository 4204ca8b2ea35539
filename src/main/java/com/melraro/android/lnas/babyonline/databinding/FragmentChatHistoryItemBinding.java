// Written by hand in the shape of the data binding compiler's output (no processor runs in this
// build): the views of layout fragment_chat_history_item.
package com.melraro.android.lnas.babyonline.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.melraro.android.kfkt.R;

/**
 * Binding for one chat history row. Unlike the abstract bindings beside it, it is concrete and has
 * no Impl subclass; its public constructor looks up every view itself.
 */
public class FragmentChatHistoryItemBinding extends ViewDataBinding {
    public final ImageView chatItemMessageGroupTalk;
    public final TextView chatItemMessageGroupName;
    public final ImageView chatItemMessageNew;
    public final TextView homeItemSendtime;
    public final TextView homeItemText;
    public final ImageView homeItemTopicUserIcon;
    public final TextView homeItemTopicUserName;

    /**
     * Each field comes from root.findViewById, so an id missing from the inflated layout leaves
     * its field null. The 0 passed up means the binding watches no observable fields.
     */
    public FragmentChatHistoryItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        this.chatItemMessageGroupTalk = (ImageView) root.findViewById(R.id.chat_item_message_group_talk);
        this.chatItemMessageGroupName = (TextView) root.findViewById(R.id.chat_item_message_group_name);
        this.chatItemMessageNew = (ImageView) root.findViewById(R.id.chat_item_message_new);
        this.homeItemSendtime = (TextView) root.findViewById(R.id.home_item_sendtime);
        this.homeItemText = (TextView) root.findViewById(R.id.home_item_text);
        this.homeItemTopicUserIcon = (ImageView) root.findViewById(R.id.home_item_topic_user_icon);
        this.homeItemTopicUserName = (TextView) root.findViewById(R.id.home_item_topic_user_name);
    }
}
