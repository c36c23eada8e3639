// Stand-in for the maker's common SDK: result of an image download, run on the main thread.
package com.igaworks.util.image;

import android.graphics.Bitmap;
import android.util.LruCache;

public abstract class ImageDownloadAsyncCallback {

	// url, view, cache and progress are not used by this stand-in: ImageDownloader caches the bitmap.
	public ImageDownloadAsyncCallback(String url, Object view, LruCache<String, Bitmap> cache, Object progress) {
	}

	void onResult(Bitmap bitmap) {
		onResultCustom(bitmap);
	}

	public abstract void onResultCustom(Bitmap bitmap);
}
