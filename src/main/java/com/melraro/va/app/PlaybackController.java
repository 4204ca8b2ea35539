/*
 * Holds a playback thread and acts as a lifecycle owner. startPlayback refuses to run while a
 * thread is still held, and stopPlayback interrupts and joins that thread before dropping the
 * reference.
 */
package com.melraro.va.app;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.support.annotation.NonNull;

import timber.log.Timber;

public class PlaybackController implements LifecycleOwner {
	private boolean running;
	private Thread thread;

	final void startPlayback() {
		running = true;

		if (thread != null) {
			throw new IllegalStateException("Thread already begin, call stop first!");
		}
		getLifecycle();
		throw null;
	}

	final void stopPlayback() {
		running = false;

		if (thread != null) {
			Timber.i("Play stop. destroy thread.");

			thread.interrupt();

			try {
				// join() waits for the thread to exit. Even if the wait is interrupted, thread is
				// still set to null below.
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			Timber.i("Play not stop. thread already destroyed.");
		}

		thread = null;
	}


	@Override
	public @NonNull
	Lifecycle getLifecycle() {
		throw null;
	}
}
