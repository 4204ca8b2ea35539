/*
 * Immutable record of one discussion message: its text, send time and the author's index, name and
 * photo, plus the message index. The constructor rejects null strings, and the message index alone
 * defines equality and hash, so items can be matched by message even when their other fields
 * differ.
 */
package com.melraro.android.lnas.babyonline.fragment;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public final class CameraDiscussItem {
    private final String content;
    private final int index;
    private final int userIndex;
    private final String sendTime;
    private final String userName;
    private final String userPhoto;

    /**
     * Null strings throw IllegalArgumentException naming the field. Empty strings and any int
     * values are accepted.
     */
    public CameraDiscussItem(@NonNull String content, int index, int userIndex, @NonNull String sendTime, @NonNull String userName, @NonNull String userPhoto) {
        if (content == null) throw new IllegalArgumentException("content");
        if (sendTime == null) throw new IllegalArgumentException("sendtime");
        if (userName == null) throw new IllegalArgumentException("user_name");
        if (userPhoto == null) throw new IllegalArgumentException("userPhoto");
        this.content = content;
        this.index = index;
        this.userIndex = userIndex;
        this.sendTime = sendTime;
        this.userName = userName;
        this.userPhoto = userPhoto;
    }

    public final String getContent() {
        return this.content;
    }

    public final int getIndex() {
        return this.index;
    }

    public final String getSendTime() {
        return this.sendTime;
    }

    public final String getUserPhoto() {
        return this.userPhoto;
    }

    public final int getUserIndex() {
        return this.userIndex;
    }

    /**
     * Two items with index 7 are equal even if their content or author differ, while items with
     * indexes 7 and 8 never are. The class is final, so no subclass can break this symmetry.
     */
    public boolean equals(@Nullable Object other) {
        if (other instanceof CameraDiscussItem) {
            return ((CameraDiscussItem) other).index == this.index;
        }
        return false;
    }

    public final String getUserName() {
        return this.userName;
    }

    public int hashCode() {
        // equality is decided by the index alone
        return this.index;
    }

    public String toString() {
        return "CameraDiscussItem(content=" + this.content + ", index=" + this.index + ", user_index=" + this.userIndex + ", sendtime=" + this.sendTime + ", user_name=" + this.userName + ", userPhoto=" + this.userPhoto + ")";
    }
}
