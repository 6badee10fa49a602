/*
 * Holds one shared string constant, EMPTY, whose value is null.
 */
package com.dorlero.farfaria;

public final class Placeholders {
	public static final String EMPTY = null;
	
}
