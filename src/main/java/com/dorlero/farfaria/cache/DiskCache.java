/*
 * Keeps media bytes in a size-bounded DiskLruCache under the app's cache directory, 50 MB by
 * default. Each read fetches a snapshot of the entry, uses its single value stream and closes the
 * snapshot in finally. Writes go through an editor that is either committed or aborted. Lookups
 * that find no entry or hit an IOException return null or false. clearDir removes such a directory
 * outright without needing an instance.
 */
package com.dorlero.farfaria.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;

import com.dorlero.farfaria.bookshelf.MediaKey;
import com.dorlero.farfaria.helpers.ImageDecoder;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DiskCache implements CacheSource {
	
	/**
	 * Opened with one value per entry, so every read and write uses value index 0.
	 */
	protected final DiskLruCache diskCache;
	
	public DiskCache(Context context, String dirName) throws CacheException {
		this(context, dirName, 1024 * 1024 * 50);
	}
	
	public DiskCache(Context context, String dirName, long maxSize) throws CacheException {
		File cacheDir = resolveCacheDir(context, dirName);
		try {
			// The app version is 1, and an IOException from opening becomes a CacheException.
			diskCache = DiskLruCache.open(cacheDir, 1, 1, maxSize);
		} catch (IOException e) {
			throw new CacheException(e);
		}
	}
	
	/**
	 * Every exception is swallowed, including the CacheException raised when no cache directory
	 * exists.
	 */
	public static void clearDir(Context context, String dirName) {
		try {
			File dir = resolveCacheDir(context, dirName);
			deleteRecursively(dir);
		}
		catch(Exception e) {}
	}
	
	private static void deleteRecursively(File dir) {
		if(dir == null) return;
		// Children are deleted first because File.delete fails on a non-empty directory; with a
		// null listing, deleting dir itself is still tried.
		if(dir.isDirectory()) {
			File[] contents = dir.listFiles();
			if(contents != null) {
				for(File f : contents) {
					deleteRecursively(f);
				}
			}
		}
		dir.delete();
	}
	
	protected static File resolveCacheDir(Context context, String dirName) throws CacheException {
		File cacheBase = context.getCacheDir();
		if(cacheBase == null) {
			// With no cache directory this throws with a null cause. The returned path is not
			// created here.
			throw new CacheException(null);
		}
		String path = cacheBase.getPath() 
		        + File.separator 
		        + dirName;
		return new File(path);
	}
	
	@Override
	public MediaPlayer createPlayer(MediaKey key) {
		DiskLruCache.Snapshot snapshot = null;
		MediaPlayer mp = null;
		try {
			snapshot = diskCache.get(key.getKey());
			// No entry exists under this key; the finally block still runs, with a null snapshot.
			if(snapshot == null) {
				return null;
			}
			InputStream in = snapshot.getInputStream(0);
			if(in != null) {
				if(in instanceof FileInputStream) {
					//MediaPlayer needs a file descriptor, so the
					//FileInputStream handed out by DiskLruCache is used directly
					FileDescriptor fd = ((FileInputStream)in).getFD();
					MediaPlayer tempMp = new MediaPlayer();
					try {
						tempMp.setDataSource(fd);
						mp = tempMp;
					}
					catch(IOException e) {
						// The native player is released when the descriptor can't be set, so mp
						// stays null.
						tempMp.release();
					}
				}
				else {
					// This is not an IOException, so it escapes the catch below and leaves the
					// method once finally has closed the snapshot.
					throw new RuntimeException(
							"DiskLruCache.getInputStream() "
									+ "returned an object that wasn't a "
									+ "FileInputStream. Perhaps the internals "
									+ "changed? MediaPlayer won't"
									+ "play from a generic InputStream, a "
									+ "FileInputStream is needed."
							);
				}
			}
		}
		catch(IOException e) {
			
		}
		finally {
			if(snapshot != null) snapshot.close();
		}
		return mp;
	}

	@Override
	public void put(MediaKey key, byte[] data) {
		DiskLruCache.Editor editor = null;
		try {
			editor = diskCache.edit(key.getKey());
			// edit returns null while another edit of this entry is open, and the data is then
			// dropped without an error.
			if(editor == null) {
				return;
			}
			writeBytes(data, editor);
			diskCache.flush();
			editor.commit();
		}
		catch(IOException e) {
			// Aborting releases the entry for later edits; a failed abort is ignored.
			if(editor != null) {
				try {
					editor.abort();
				}
				catch(IOException abortE) {
					//That's just sad; do nothing.
				}
			}
		}
	}

	@Override
	public boolean contains(MediaKey key) {
		boolean contains = false;
		DiskLruCache.Snapshot snapshot = null;
		try {
			snapshot = diskCache.get(key.getKey());
			// An entry counts only if its value stream is present, and any IOException counts as
			// absent.
			if(snapshot != null
					&& snapshot.getInputStream(0) != null) {
				contains = true;
			}
		}
		catch(IOException e) {
			
		}
		finally {
			if(snapshot != null) snapshot.close();
		}
		return contains;
	}

	@Override
	public Bitmap decodeBitmap(MediaKey key, int sampleSize) {
		DiskLruCache.Snapshot snapshot = null;
		Bitmap bitmap = null;
		try {
			snapshot = diskCache.get(key.getKey());
			if(snapshot == null) {
				return null;
			}
			InputStream in = snapshot.getInputStream(0);
			if(in != null) {
				bitmap = ImageDecoder.decodeBitmap(in, sampleSize);
			}
		}
		catch(IOException e) {
			
		}
		finally {
			if(snapshot != null) snapshot.close();
		}
		return bitmap;
	}

	@Override
	public byte[] readBytes(MediaKey key) {
		DiskLruCache.Snapshot snapshot = null;
		try {
			snapshot = diskCache.get(key.getKey());
			if(snapshot == null) {
				return null;
			}
			InputStream in = snapshot.getInputStream(0);
			if(in != null) {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int br;
				while((br = in.read(buffer, 0, buffer.length)) 
						!= -1) {
					bout.write(buffer, 0, br);
				}
				// An empty entry yields a zero-length array, while a missing entry, null stream or
				// IOException yields null.
				return bout.toByteArray();
			}
		}
		catch(IOException e) {
			
		}
		finally {
			if(snapshot != null) snapshot.close();
		}
		return null;
	}

	private void writeBytes(byte[] data, DiskLruCache.Editor editor) throws IOException {
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(
					editor.newOutputStream(0), 
					8192);
			// Closing in finally flushes the 8 KB buffer into the entry before put commits.
			out.write(data);
		}
		finally {
			if(out != null) out.close();
		}
	}
}
