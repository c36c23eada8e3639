// Stand-in for the maker's common SDK: downloads a bitmap (or takes it from the named cache) and hands
// it, or null, to the callback on the main thread.
package com.igaworks.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader {

	private final LruCache<String, Bitmap> cache;

	public ImageDownloader(Context context, String cacheName) {
		cache = ImageCacheFactory.getInstance().get(cacheName);
	}

	// view, progress and options are not used by this stand-in.
	public void download(final String url, Object view, Object progress, Object options, final ImageDownloadAsyncCallback callback) {
		Bitmap cached = url == null ? null : cache.get(url);
		if (cached != null) {
			deliver(callback, cached);
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					InputStream in = conn.getInputStream();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
					conn.disconnect();
				} catch (Exception e) {
					Log.e("IgawCommon", "image download error: " + e.getMessage());
				}
				if (bitmap != null) cache.put(url, bitmap);
				deliver(callback, bitmap);
			}
		}).start();
	}

	private static void deliver(final ImageDownloadAsyncCallback callback, final Bitmap bitmap) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onResult(bitmap);
			}
		});
	}
}
