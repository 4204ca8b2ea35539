package com.melraro.android.babyonline;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

/**
 * Builds a video thumbnail from the URI's path off the UI thread, then posts it back to the view.
 */
class ThumbnailLoader implements Runnable {
	final Uri uri;
	final ImageView view;
	
	ThumbnailLoader(SendTopicActivity sendTopicActivity, Uri uri2, ImageView imageView) {
		uri = uri2;
		view = imageView;
	}
	
	@Override
	public void run() {
		// Reads uri.getPath() as a file path. It returns null when the thumbnail cannot be made,
		// which leaves the view empty.
		Bitmap thumb = ThumbnailUtils.createVideoThumbnail(uri.getPath(), 
				MediaStore.Video.Thumbnails.MINI_KIND);
		view.post(new ThumbnailSetter(this, thumb));
	}

}
