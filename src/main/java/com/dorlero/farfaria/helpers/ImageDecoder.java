package com.dorlero.farfaria.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class ImageDecoder {

    /**
     * @param sampleSize keeps one pixel in sampleSize along each side; 1 decodes at full size.
     * @return the bitmap, or null when the data is not an image.
     */
    public static Bitmap decodeBitmap(InputStream in, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeStream(in, null, options);
    }
}
