/*
 * Stores each key as a plain file named after the key, in a directory under the app's files
 * directory, with no size limit or eviction. Reads go through openStream, which yields null for a
 * missing file, so each reader then returns null. IOExceptions are swallowed, and a failed write
 * deletes the file.
 */
package com.dorlero.farfaria.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;

import com.dorlero.farfaria.bookshelf.MediaKey;
import com.dorlero.farfaria.helpers.ImageDecoder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileCache implements CacheSource {
	
	private final File directory;
	
	public FileCache(Context context, String dirName) throws CacheException {
		directory = resolveDir(context, dirName);
		// mkdirs creates any missing parents, and an existing directory is left as it is.
		directory.mkdirs();
	}
	
	private void remove(MediaKey key) {
		File f = fileFor(key);
		f.delete();
	}
	
	private File fileFor(MediaKey key) {
		return new File(directory, key.getKey());
	}
	
	private FileInputStream openStream(MediaKey key) 
			throws FileNotFoundException {
		File f = fileFor(key);
		if(!f.exists()) {
			// A missing file gives null rather than an exception. FileNotFoundException can still
			// arise if the file exists but can't be opened.
			return null;
		}
		return new FileInputStream(f);
	}
	
	protected File resolveDir(
			Context context, String dirName) throws CacheException {
		File cacheBase = context.getFilesDir();
		if(cacheBase == null) {
			throw new CacheException(null);
		}
		String path = cacheBase.getPath() 
		        + File.separator 
		        + dirName;
		return new File(path);
	}
	
	@Override
	public MediaPlayer createPlayer(MediaKey key) {
		MediaPlayer mp = null;
		// try-with-resources accepts a null resource and skips closing it.
		try (FileInputStream in = openStream(key)) {
			if(in != null) {
				FileDescriptor fd = in.getFD();
				MediaPlayer tempMp = new MediaPlayer();
				tempMp.setDataSource(fd);
				mp = tempMp;
			}
		}
		catch(IOException e) {
			
		}
		return mp;
	}

	@Override
	public void put(MediaKey key, byte[] data) {
		try {
			File out = fileFor(key);
			writeFile(data, out);
		}
		catch(IOException e) {
			// Deletes a partly written file so that contains doesn't report it.
			remove(key);
		}
	}

	@Override
	public boolean contains(MediaKey key) {
		// Checks existence only, so an empty file counts as present.
		return fileFor(key).exists();
	}

	@Override
	public Bitmap decodeBitmap(MediaKey key, int sampleSize) {
		Bitmap bitmap = null;
		try (FileInputStream in = openStream(key)) {
			if(in != null) {
				bitmap = ImageDecoder.decodeBitmap(in, sampleSize);
			}
		}
		catch(IOException e) {
			
		}
		return bitmap;
	}

	@Override
	public byte[] readBytes(MediaKey key) {
		try (FileInputStream in = openStream(key)) {
			if(in != null) {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int br;
				while((br = in.read(buffer, 0, buffer.length)) 
						!= -1) {
					bout.write(buffer, 0, br);
				}
				// A zero-byte file yields an empty array, not null.
				return bout.toByteArray();
			}
		}
		catch(IOException e) {
			
		}
		return null;
	}
	
	private void writeFile(byte[] data, File out) throws IOException {
		OutputStream bout = null;
		try {
			bout = openOutputStream(out);
			bout.write(data);
		}
		finally {
			if(bout != null) bout.close();
		}
	}
	
	private BufferedOutputStream openOutputStream(File out) 
			throws FileNotFoundException {
		// FileOutputStream truncates an existing file, so put replaces earlier data; the buffer is
		// flushed when writeFile closes the stream.
		return new BufferedOutputStream(new FileOutputStream(out), 
				8192);
	}
}
