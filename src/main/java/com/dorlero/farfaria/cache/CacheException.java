/*
 * Checked wrapper around an IOException cause, which may be null.
 */
package com.dorlero.farfaria.cache;

import java.io.IOException;

public class CacheException extends Exception {

	public CacheException(IOException e) {
		super(e);
	}

}
