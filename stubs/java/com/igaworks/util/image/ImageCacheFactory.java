// Stand-in for the maker's common SDK: named in-memory bitmap caches.
package com.igaworks.util.image;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.HashMap;

public class ImageCacheFactory {

	private static final ImageCacheFactory instance = new ImageCacheFactory();
	private final HashMap<String, LruCache<String, Bitmap>> caches = new HashMap<String, LruCache<String, Bitmap>>();

	public static ImageCacheFactory getInstance() {
		return instance;
	}

	public synchronized LruCache<String, Bitmap> get(String name) {
		LruCache<String, Bitmap> cache = caches.get(name);
		if (cache == null) {
			cache = new LruCache<String, Bitmap>(20);
			caches.put(name, cache);
		}
		return cache;
	}
}
