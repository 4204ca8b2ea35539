/*
 * Reacts to playback result codes after the base TalkResultReceiver handling: 5 means a snapshot
 * was taken, 9 the first frame, and 10 and 11 that playback stopped. Every code first gives the
 * activity a boolean hook; returning true skips the default handling. A snapshot plays a shutter
 * sound, flashes a white cover over the render area and loads a thumbnail in the background.
 */
package com.melraro.va.app;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.view.View;

import com.melraro.android.resources.StringIds;

class PlaybackResultReceiver extends LiveVideoController.TalkResultReceiver {
	final LiveVideoController controller;

	PlaybackResultReceiver(LiveVideoController controller) {
		controller.super();
		this.controller = controller;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// The base handling runs before the playVideoTask check, so it sees every result even
		// after the task is gone.
		super.onReceiveResult(resultCode, resultData);

		if (controller.playVideoTask == null) {
			return;
		}

		if (resultCode == 5) {
			// 抓拍成功
			final String path = resultData.getString("extra-picture-path");
			if (controller.activity.onSnapshotTaken(path)) {
				return;
			}
			// Play a shutter sound
			controller.soundPool.play(controller.cameraClickSoundId,
					controller.volume, controller.volume, 1, 0, 1.0f);

			// Cover the drawing area with a full white picture, then let it fade away
			controller.renderCover.setImageDrawable(new ColorDrawable(controller.activity.getResources().getColor(android.R.color.white)));
			controller.renderCover.setVisibility(View.VISIBLE);
			controller.renderCover.setAlpha(1.0f);

			ViewPropertyAnimatorCompat animatorCompat = ViewCompat.animate(controller.renderCover);
			// Cancelling any fade still running lets a quick second snapshot restart from full
			// white. The cover then fades from 1.0 to 0.3 alpha, and HideOnAnimationEnd hides it.
			animatorCompat.cancel();
			animatorCompat
					.alpha(0.3f)
					.setListener(new HideOnAnimationEnd(this));

			// Only one thumbnail load is kept at a time: an earlier one is cancelled, and its
			// result is recycled in onPostExecute.
			if (controller.asyncTask != null) {
				controller.asyncTask.cancel(true);
			}

			controller.asyncTask = new ThumbnailLoadTask(this, path)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		} else if (resultCode == 9) {
			// Code 9 is the first decoded frame: it clears the progress indicator and marks playback
			// ready.
			final View progress = controller.activity.findViewById(android.R.id.progress);
			progress.setVisibility(View.GONE);

			controller.activity.setPlayReady(true);

			controller.activity.onFirstFrame();
		} else if (resultCode == 10) {
			// Code 10 passes true and code 11 passes false to onPlayStopped. A true return skips
			// both the dialog and stopPlayTask.
			if (controller.activity.onPlayStopped(true, resultData)) {
				return;
			}

			// Show only one error dialog at a time
			if (!controller.errorDialog.isShowing()) {
				String crashMsg = resultData == null ? null : resultData.getString("extra-crash-msg");
				if (crashMsg != null) {
					// The message is the localized error line, with the crash text on the line
					// below it.
					crashMsg = String.format("%s\n%s", controller.activity.getString(StringIds.error_occurs_during_play), crashMsg);
				} else {
					crashMsg = controller.activity.getString(StringIds.error_occurs_during_play);
				}

				controller.errorDialog.setMessage(crashMsg);
				controller.errorDialog.show();
			}

			// stopPlayTask runs even when an error dialog is already showing and no new message
			// was set.
			controller.stopPlayTask();
		} else if (resultCode == 11) {
			if (controller.activity.onPlayStopped(false, resultData)) {
				return;
			}

			// Show only one error dialog at a time
			if (!controller.errorDialog.isShowing()) {
				String crashMsg = resultData == null ? null : resultData.getString("extra-crash-msg");
				if (crashMsg != null) {
					crashMsg = String.format("%s\n%s", controller.activity.getString(StringIds.error_occurs_during_play), crashMsg);
				} else {
					crashMsg = controller.activity.getString(StringIds.error_occurs_during_play);
				}

				controller.errorDialog.setMessage(crashMsg);
				controller.errorDialog.show();
			}

			controller.stopPlayTask();
		}
	}
}
