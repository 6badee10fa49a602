/*
 * Empty base type shared by the entries a list holds.
 */
package com.dorlero.farfaria.bookshelf;

public abstract class ListItem {
}
