/*
 * Animation listener that sets the controller's render cover to GONE when its fade ends, reaching
 * the controller through the receiver that started the fade.
 */
package com.melraro.va.app;

import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.view.View;

class HideOnAnimationEnd extends ViewPropertyAnimatorListenerAdapter {
	final PlaybackResultReceiver receiver;

	HideOnAnimationEnd(PlaybackResultReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onAnimationEnd(View view) {
		super.onAnimationEnd(view);

		receiver.controller.renderCover.setVisibility(View.GONE);
	}
}
