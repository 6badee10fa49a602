/*
 * In-memory LRU bitmap cache used by Volley's ImageLoader, keyed by URL and bounded by the total
 * bytes of its bitmaps.
 */
package com.dorlero.farfaria.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache
extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
	
	public BitmapLruCache(Context context) {
		super(maxCacheSize(context));
	}
	
	@Override
    protected int sizeOf(String key, Bitmap bitmap) {
		// Counts bytes: for example, 400 row bytes × 300 rows = 120,000.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}
	
	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}
	
	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
	
	private static int maxCacheSize(Context context) {
		long maxVmMem = Runtime.getRuntime().maxMemory();
		// A 96 MB heap gives 8 MB, while a 192 MB heap gives 16 MB, which is clamped to 10 MB.
		int cacheSize = (int)(maxVmMem / 12);
		//Clamp to at most 10 MB.
		cacheSize = Math.min(cacheSize, 1024 * 1024 * 10);
		return cacheSize;
	}
}
