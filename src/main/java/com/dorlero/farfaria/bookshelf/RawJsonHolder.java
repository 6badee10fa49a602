package com.dorlero.farfaria.bookshelf;

/**
 * Given the raw JSON text that it was parsed from.
 */
public interface RawJsonHolder {
    void setRawJson(String json);
}
