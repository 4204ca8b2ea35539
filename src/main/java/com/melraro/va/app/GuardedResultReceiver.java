/*
 * Drops every result once the controller's playVideoTask is null; otherwise it hands the result to
 * the base TalkResultReceiver handling unchanged.
 */
package com.melraro.va.app;

import android.os.Bundle;

class GuardedResultReceiver extends LiveVideoController.TalkResultReceiver {
	final LiveVideoController controller;

	GuardedResultReceiver(LiveVideoController controller) {
		controller.super();
		this.controller = controller;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (controller.playVideoTask == null) {
			return;
		}

		super.onReceiveResult(resultCode, resultData);
	}
}
