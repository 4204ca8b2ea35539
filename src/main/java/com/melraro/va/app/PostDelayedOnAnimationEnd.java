/*
 * After the thumbnail's scale-in animation ends, schedules the controller's hideSnapThumbTask on
 * that view 4000 ms later; a new thumbnail removes that pending callback first.
 */
package com.melraro.va.app;

import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.view.View;

class PostDelayedOnAnimationEnd extends ViewPropertyAnimatorListenerAdapter {
	final ThumbnailLoadTask task;

	PostDelayedOnAnimationEnd(ThumbnailLoadTask task) {
		this.task = task;
	}

	@Override
	public void onAnimationEnd(View view) {
		super.onAnimationEnd(view);

		// Hide the thumbnail again after a delay
		view.postOnAnimationDelayed(task.receiver.controller.hideSnapThumbTask, 4000);
	}
}
