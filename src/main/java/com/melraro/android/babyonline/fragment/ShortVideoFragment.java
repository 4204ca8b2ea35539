/*
 * Shows one short video over the activity's content area. TopicMenuBuilder gathers the size, the
 * Uri and a listener, and show adds a new fragment on android.R.id.content as a back-stack entry.
 * onCreateView reads the arguments back, sizes the VideoView, starts it looping and pops the back
 * stack on a tap. Popping ends the fragment, and onDestroy then tells the listener.
 */
package com.melraro.android.babyonline.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.melraro.android.kfkt.R;

/**
 * Plays one short video over the whole screen, looping, through the platform player; a tap or
 * Back closes it, and the preview listener then hears onDismissed.
 */
public class ShortVideoFragment extends Fragment {

    /**
     * Called from onDestroy, so it fires whenever the fragment is destroyed, after a tap or Back
     * included.
     */
    public interface VideoPreviewListener {
        void onDismissed();
    }

    private VideoPreviewListener previewListener;

    /**
     * The setters fill one Bundle under the keys video-width, video-height and video-uri, which
     * onCreateView reads. Each setter returns the builder for chaining, and each setVideo/setTopic
     * pair writes the same key.
     */
    public static class TopicMenuBuilder {
        private final FragmentActivity activity;
        private final Bundle args = new Bundle();
        private VideoPreviewListener previewListener;

        public TopicMenuBuilder(FragmentActivity activity) {
            this.activity = activity;
        }

        /** The view the video was shown in; the preview covers the screen whatever it is. */
        public TopicMenuBuilder setAnchor(View anchor) {
            return this;
        }

        public TopicMenuBuilder setAnchorView(View anchor) {
            return setAnchor(anchor);
        }

        public TopicMenuBuilder setTopicWidth(int width) {
            // An unset width reads back as 0 in onCreateView, which then keeps the layout's own
            // size.
            args.putInt("video-width", width);
            return this;
        }

        public TopicMenuBuilder setVideoWidth(int width) {
            return setTopicWidth(width);
        }

        public TopicMenuBuilder setTopicHeight(int height) {
            args.putInt("video-height", height);
            return this;
        }

        public TopicMenuBuilder setVideoHeight(int height) {
            return setTopicHeight(height);
        }

        public TopicMenuBuilder setUri(Uri uri) {
            args.putParcelable("video-uri", uri);
            return this;
        }

        public TopicMenuBuilder setVideoUri(Uri uri) {
            return setUri(uri);
        }

        public TopicMenuBuilder setPreviewListener(VideoPreviewListener listener) {
            this.previewListener = listener;
            return this;
        }

        public void show() {
            ShortVideoFragment fragment = new ShortVideoFragment();
            fragment.setArguments(args);
            // The listener is held only by this instance; the Bundle carries just the size and the
            // Uri.
            fragment.previewListener = previewListener;
            // Adding on android.R.id.content stacks the preview above the activity's views.
            // addToBackStack lets Back and popBackStack remove it.
            activity.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment)
                    .addToBackStack(null)
                    .commit();
        }

        public void start() {
            show();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_short_video, container, false);
        // A tap pops the back-stack entry that show made, which removes this fragment.
        root.setOnClickListener(v -> getFragmentManager().popBackStack());
        VideoView videoView = root.findViewById(R.id.short_video_render);
        Bundle args = getArguments();
        // getInt returns 0 for a missing key, so with no size set the resize below is skipped.
        int width = args.getInt("video-width"), height = args.getInt("video-height");
        if (width > 0 && height > 0) {
            // Known size: fill the screen width at the video's aspect until the player reports.
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Height is screenWidth * height / width in int arithmetic. A 1080 px screen with a
            // 1920x1080 video gives 1080 * 1080 / 1920 = 607 px, centered.
            videoView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenWidth * height / width, android.view.Gravity.CENTER));
        }
        // Looping is set on the MediaPlayer once it is prepared, so the clip restarts by itself.
        videoView.setOnPreparedListener(mp -> mp.setLooping(true));
        // VideoView consumes its own clicks, so it needs the same handler as root for a tap on the
        // video to close the preview.
        videoView.setOnClickListener(v -> getFragmentManager().popBackStack());
        videoView.setVideoURI((Uri) args.getParcelable("video-uri"));
        // This may run before the player is prepared; VideoView then starts playback once
        // preparation finishes.
        videoView.start();
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when show was given no listener.
        if (previewListener != null) {
            previewListener.onDismissed();
        }
    }
}
