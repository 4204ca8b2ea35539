package com.melraro.android.babyonline;

import android.graphics.Bitmap;

/**
 * Sets the loaded thumbnail on the loader's view; posted so that it runs on the view's thread.
 */
class ThumbnailSetter implements Runnable {
	final ThumbnailLoader loader;
	final Bitmap bitmap;
	
	ThumbnailSetter(ThumbnailLoader thumbnailLoader, Bitmap b) {
		loader = thumbnailLoader;
		bitmap = b;
	}
	
	@Override
	public void run() {
		loader.view.setImageBitmap(bitmap);
	}
}
