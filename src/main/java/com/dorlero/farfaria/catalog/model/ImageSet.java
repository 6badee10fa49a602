package com.dorlero.farfaria.catalog.model;

import com.dorlero.farfaria.helpers.ImageSelectionHelper;

public class ImageSet {
    String mdpi_7inch;
    String mdpi_iphone;
    String mdpi_ipad;
    String xhdpi_7inch;
    String xhdpi_iphone;
    String xhdpi_ipad;

    /**
     * Chooses one of the image variants.
     * @return the chosen image
     */
    public String pickUrl() {
        // Variants go in iphone, 7inch, ipad order for each density, which is not the field order.
        return ImageSelectionHelper.chooseBest(mdpi_iphone, mdpi_7inch, mdpi_ipad,
                xhdpi_iphone, xhdpi_7inch, xhdpi_ipad);
    }
}
