// Stand-in for the maker's common SDK: result of an image download, run on the main thread; the
// bitmap is put into the given cache first.
package com.igaworks.util.image;

import android.graphics.Bitmap;
import android.util.LruCache;

public abstract class ImageDownloadAsyncCallback {

	private final String url;
	private final LruCache<String, Bitmap> cache;

	// view and progress are not used by this stand-in.
	public ImageDownloadAsyncCallback(String url, Object view, LruCache<String, Bitmap> cache, Object progress) {
		this.url = url;
		this.cache = cache;
	}

	void onResult(Bitmap bitmap) {
		if (bitmap != null && cache != null && url != null) cache.put(url, bitmap);
		onResultCustom(bitmap);
	}

	public abstract void onResultCustom(Bitmap bitmap);
}
