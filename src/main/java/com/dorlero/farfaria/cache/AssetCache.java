/*
 * Serves read-only media bundled in the APK's assets under preload_library/assets, each stored as
 * key + ".mp3". The constructor lists that folder once into a name set, contains answers from that
 * set, and each reader opens the asset path on every call. Readers return null on IOException, and
 * put is unsupported.
 */
package com.dorlero.farfaria.cache;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;

import com.dorlero.farfaria.bookshelf.MediaKey;
import com.dorlero.farfaria.helpers.ImageDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

public class AssetCache implements CacheSource {
	
	private AssetManager assets;
	private HashSet<String> names;
	
	public AssetCache(AssetManager assets) {
		this.assets = assets;
		names = new HashSet<String>();
		try {
			// If listing throws IOException, the set stays empty, so contains reports false for
			// every key.
			String[] listing = this.assets.list("preload_library/assets");
			for(int i = 0, len = listing.length; i < len; i++) {
				// Each listed name is cut to its first 40 characters, and contains compares a key
				// against these cut names.
				names.add(listing[i].substring(0, 40));
			}
		}
		catch(IOException e) {
			
		}
	}
	
	private static String assetPath(String key) {
		return "preload_library/assets/" + key + ".mp3";
	}
	
	private static String assetPathFor(MediaKey key) {
		return assetPath(key.getKey());
	}

	@Override
	public MediaPlayer createPlayer(MediaKey key) {
		MediaPlayer mp = null;
		// The descriptor is closed when the block ends. The returned player has only its data
		// source set and still needs preparing; on IOException the result is null.
		try (AssetFileDescriptor afd = assets.openFd(assetPathFor(key))) {
			MediaPlayer tempMp = new MediaPlayer();
			tempMp.setDataSource(afd.getFileDescriptor(), 
					afd.getStartOffset(), afd.getLength());
			mp = tempMp;
		}
		catch(IOException e) {
			
		}
		return mp;
	}

	@Override
	public void put(MediaKey key, byte[] data) {
		// Bundled assets can't be written.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean contains(MediaKey key) {
		return names.contains(key.getKey());
	}

	@Override
	public Bitmap decodeBitmap(MediaKey key, int sampleSize) {
		Bitmap bitmap = null;
		try (InputStream in = assets.open(assetPathFor(key))) {
			bitmap = ImageDecoder.decodeBitmap(in, sampleSize);
		}
		catch (IOException e) {
			
		}
		return bitmap;
	}

	@Override
	public byte[] readBytes(MediaKey key) {
		try (InputStream in = assets.open(assetPathFor(key))) {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int br;
			while((br = in.read(buffer, 0, buffer.length)) 
					!= -1) {
				bout.write(buffer, 0, br);
			}
			return bout.toByteArray();
		}
		catch(IOException e) {
			
		}
		return null;
	}
	

}
