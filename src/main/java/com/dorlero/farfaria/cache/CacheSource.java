/*
 * Common operations on one media store keyed by MediaKey: membership, raw bytes, bitmap decoding,
 * player creation and storing bytes.
 */
package com.dorlero.farfaria.cache;

import android.graphics.Bitmap;
import android.media.MediaPlayer;

import com.dorlero.farfaria.bookshelf.MediaKey;

public interface CacheSource {
	
	public MediaPlayer createPlayer(MediaKey key);
	public void put(MediaKey key, byte[] data);
	public boolean contains(MediaKey key);
	public Bitmap decodeBitmap(MediaKey key, int sampleSize);
	public byte[] readBytes(MediaKey key);
}
