/*
 * Looks up one fixed key across an ordered list of sources. The first source whose contains is
 * true serves the read, and later sources are not tried even if that source returns null.
 */
package com.dorlero.farfaria.cache;

import android.graphics.Bitmap;

import com.dorlero.farfaria.bookshelf.MediaKey;

public class CacheChain {
	
	private final CacheSource[] sources;
	private final MediaKey key;
	
	public CacheChain(MediaKey key, CacheSource... sources) {
		this.key = key;
		this.sources = sources;
	}
	
	protected Bitmap loadBitmap(int sampleSize) {
		for(CacheSource s : sources) {
			if(s.contains(key)) {
				return s.decodeBitmap(key, sampleSize);
			}
		}
		return null;
	}
	
	public final Bitmap getBitmap(int sampleSize) {
		return loadBitmap(sampleSize);
	}
	
	public byte[] getBytes() {
		for(CacheSource s : sources) {
			if(s.contains(key)) {
				return s.readBytes(key);
			}
		}
		return null;
	}
	
	/**
	 * Only OutOfMemoryError moves on to sample sizes 2 and then 4. A null result returns at once,
	 * and after three failures a 1×1 RGB_565 bitmap is returned.
	 */
	public final Bitmap loadBitmapWithFallback() {
		try {
			return loadBitmap(1);
		}
		catch(OutOfMemoryError e) {}
		try {
			return loadBitmap(2);
		}
		catch(OutOfMemoryError e) {}
		try {
			return loadBitmap(4);
		}
		catch(OutOfMemoryError e) {}
		return Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
	}

}
