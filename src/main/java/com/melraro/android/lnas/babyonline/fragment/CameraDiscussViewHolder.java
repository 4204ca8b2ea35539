/*
 * Holds the five child views of one discussion list row, found once by id when the holder is made,
 * so binding code can reach them through getters without searching again. A layout that lacks any
 * of these ids fails at construction.
 */
package com.melraro.android.lnas.babyonline.fragment;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melraro.android.kfkt.R;

public final class CameraDiscussViewHolder extends RecyclerView.ViewHolder {
    @NonNull
    private final ImageView avatar;
    @NonNull
    private final TextView name;
    @NonNull
    private final TextView time;
    @NonNull
    private final TextView content;
    @NonNull
    private final ImageView contentImage;

    @NonNull
    public final ImageView getAvatar() {
        return this.avatar;
    }

    @NonNull
    public final ImageView getContentImage() {
        return this.contentImage;
    }

    @NonNull
    public final TextView getName() {
        return this.name;
    }

    @NonNull
    public final TextView getTime() {
        return this.time;
    }

    @NonNull
    public final TextView getContent() {
        return this.content;
    }

    /**
     * Each lookup is checked before its cast. A missing id throws IllegalStateException, and a
     * view of the wrong type throws ClassCastException from the cast. Lookups run in the order
     * avatar, name, time, content, image, so the first missing one decides the message.
     */
    public CameraDiscussViewHolder(@NonNull View itemView) {
        super(itemView);
        if (itemView == null) throw new IllegalArgumentException("itemView");
        View view = itemView.findViewById(R.id.fragment_camera_discuss_item_avatar);
        if (view == null) throw new IllegalStateException("itemView.findViewById(R.\u2026mera_discuss_item_avatar)");
        this.avatar = (ImageView) view;
        view = itemView.findViewById(R.id.fragment_camera_discuss_item_name);
        if (view == null) throw new IllegalStateException("itemView.findViewById(R.\u2026camera_discuss_item_name)");
        this.name = (TextView) view;
        view = itemView.findViewById(R.id.fragment_camera_discuss_item_time);
        if (view == null) throw new IllegalStateException("itemView.findViewById(R.\u2026camera_discuss_item_time)");
        this.time = (TextView) view;
        view = itemView.findViewById(R.id.fragment_camera_discuss_item_content);
        if (view == null) throw new IllegalStateException("itemView.findViewById(R.\u2026era_discuss_item_content)");
        this.content = (TextView) view;
        view = itemView.findViewById(R.id.fragment_camera_discuss_item_content_img);
        if (view == null) throw new IllegalStateException("itemView.findViewById(R.\u2026discuss_item_content_img)");
        this.contentImage = (ImageView) view;
    }
}
