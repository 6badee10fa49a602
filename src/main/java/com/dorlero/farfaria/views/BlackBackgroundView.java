/*
 * Plain view whose only job is to fill its bounds with a solid black background.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class BlackBackgroundView extends View {
    public BlackBackgroundView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }
}
