/*
 * Reads a raw resource into a string through FileUtils.readStream, which also closes the resource
 * stream.
 */
package com.dorlero.farfaria.helpers;

import android.content.Context;

import java.io.IOException;

public class RawResourceReader {

    /**
     * @return the whole raw resource as UTF-8 text.
     */
    public static String readRawResource(int resId, Context context) {
        try {
            return FileUtils.readStream(context.getResources().openRawResource(resId));
        } catch (IOException e) {
            // As in FileUtils, a read failure surfaces as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
