/*
 * Holds references to the views of one list row, together with that row's root view, position and
 * cursor id, as plain public fields with no behavior of their own.
 */
package com.melraro.android.babyonline.data;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
    public ImageView mHeadIcon;
    public TextView mUserName;
    public TextView mSendTimer;
    public TextView mThemeText;
    public ViewGroup mTopicImageGrid;
    public ImageView mTopicImage;
    public View mCookbookBigImageContainer;
    public TextView mContentText;
    public ImageView mNewMessage;
    public ViewGroup mDiscussContainer;
    public WebView mWebView;
    public TextView mLikeTV;
    /**
     * Both int fields default to 0 until a caller assigns them.
     */
    public int mCursorId;
    public View mReplayBtn;
    public View mLikeActionProgress;
    public View mLikeBtn;
    public View mConvertView;
    public int mPosition;
}
