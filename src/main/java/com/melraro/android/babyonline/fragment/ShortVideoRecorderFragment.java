/*
 * Launches the camera app's video capture as soon as the fragment is created, with a 10-second
 * limit. The clip is written to a new timestamped .mp4 under AppHelper.storageDir/Preview through
 * a FileProvider Uri. onActivityResult reports Uri.fromFile of that file, or null when the capture
 * was cancelled or left the file empty. videoFile is kept in saved state, so a recreated fragment
 * skips the launch and still checks the same file.
 */
package com.melraro.android.babyonline.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import com.melraro.android.babyonline.AppHelper;

import java.io.File;

/**
 * Records one short video with the device's camera app into AppHelper.storageDir/Preview and hands
 * the file Uri (null when nothing was recorded) to the activity, which implements
 * VideoRecordListener.
 */
public class ShortVideoRecorderFragment extends Fragment {
    /**
     * Matched in onActivityResult to pick out this capture's result.
     */
    private static final int REQUEST_VIDEO_CAPTURE = 1;
    /** Longest clip in seconds. */
    private static final int MAX_DURATION = 10;

    public interface VideoRecordListener {
        void onVideoRecorded(ShortVideoRecorderFragment videoRecorderFragment, Uri uri);
    }

    /**
     * The capture target. It is created once per fresh start and restored from saved state
     * afterwards.
     */
    private File videoFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored instance: capture was already launched, so only the file is recovered.
        if (savedInstanceState != null) {
            videoFile = (File) savedInstanceState.getSerializable("video-file");
            return;
        }
        File dir = new File(AppHelper.storageDir + "/Preview");
        dir.mkdirs();
        videoFile = new File(dir, System.currentTimeMillis() + ".mp4");
        Intent capture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        capture.putExtra(MediaStore.EXTRA_DURATION_LIMIT, MAX_DURATION);
        // The camera app writes through this content Uri; the write-permission flag below grants
        // it access.
        capture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(),
                "com.melraro.android.kfkt.fileProvider", videoFile));
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(capture, REQUEST_VIDEO_CAPTURE);
        } catch (ActivityNotFoundException e) {
            AppHelper.logError(e);
            // With no camera app, the activity gets null, as for a cancelled capture.
            report(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("video-file", videoFile);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VIDEO_CAPTURE) {
            // Both RESULT_OK and a non-empty file are required; length() is 0 for a file that was
            // never written.
            boolean recorded = resultCode == Activity.RESULT_OK && videoFile.length() > 0;
            report(recorded ? Uri.fromFile(videoFile) : null);
        }
    }

    private void report(Uri uri) {
        // Nothing is reported when there is no activity or it does not implement
        // VideoRecordListener.
        if (getActivity() instanceof VideoRecordListener) {
            ((VideoRecordListener) getActivity()).onVideoRecorded(this, uri);
        }
    }
}
