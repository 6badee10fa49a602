/*
 * Callback contract for when a story is read, with progress and read type passed as strings, or
 * when a story is marked as a favorite.
 */
package com.dorlero.farfaria.helpers;

public interface FarFariaEventListener
{
	void onRead(String storyId, String percent, String readType);
	void onFavorite(String storyId);
}
