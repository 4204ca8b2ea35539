/*
 * Decodes the snapshot file off the main thread into a bitmap sized for the thumbnail, then shows
 * it in the controller's snapThumb with a scale-to-full animation; PostDelayedOnAnimationEnd then
 * schedules the hide. The image view is held weakly, so the task does not keep the view alive, and
 * a vanished view just drops the result.
 */
package com.melraro.va.app;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.melraro.android.resources.DimenRes;

import java.lang.ref.WeakReference;

class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {
	final PlaybackResultReceiver receiver;
	final WeakReference<ImageView> imageRef;
	final String filePath;

	ThumbnailLoadTask(PlaybackResultReceiver receiver, String path) {
		this.receiver = receiver;
		imageRef = new WeakReference<ImageView>(receiver.controller.snapThumb);
		filePath = path;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		DisplayMetrics metrics = this.receiver.controller.activity.getResources().getDisplayMetrics();

		// Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the value is multiplied by the display
		// density; for example, 100 at density 2.0 becomes 200.
		int width = (int) TypedValue.applyDimension(1,
				this.receiver.controller.activity.getResources().getDimension(DimenRes.live_video_snap_thumb_width), metrics);

		int height = (int) TypedValue.applyDimension(1,
				this.receiver.controller.activity.getResources().getDimension(DimenRes.live_video_snap_thumb_height), metrics);

		return LiveVideoController.decodeSampledBitmap(this.filePath, width, height);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		super.onPostExecute(bitmap);
		// A task replaced by a newer snapshot recycles its bitmap instead of showing it.
		if (isCancelled()) {
			bitmap.recycle();
			return;
		}
		ImageView imageView = this.imageRef.get();
		if (imageView == null) {
			return;
		}

		imageView.setImageBitmap(bitmap);
		imageView.setVisibility(View.VISIBLE);

		// Removing the pending hide from an earlier thumbnail keeps the new one from vanishing
		// early, and clearAnimation stops any view animation still running.
		imageView.removeCallbacks(this.receiver.controller.hideSnapThumbTask);
		imageView.clearAnimation();

		ViewPropertyAnimatorCompat viewPropertyAnimator = ViewCompat.animate(imageView);
		viewPropertyAnimator
				.scaleX(1.0F)
				.scaleY(1.0F)
				.setListener(new PostDelayedOnAnimationEnd(this));
	}
}
