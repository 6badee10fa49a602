/*
 * Opens a story by turning its id into a farfaria link and sending it as a VIEW intent, so it is
 * handled the same way as an incoming link.
 */
package com.dorlero.farfaria.helpers;

import android.content.Intent;
import android.net.Uri;

import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.bookshelf.HistoryItem;

public class DeepLinkHelper {

    /**
     * Opens the story through the farfaria://openStory?id= link that HomeActivity handles.
     */
    public static void openStory(FarFariaActivity activity, HistoryItem model) {
        // appendQueryParameter encodes the id, so reserved characters in it survive the round
        // trip.
        Uri link = new Uri.Builder().scheme("farfaria").authority("openStory")
                .appendQueryParameter("id", model.getId()).build();
        // CLEAR_TOP with SINGLE_TOP reuses an instance of the target already on the back stack and
        // drops the activities above it, instead of stacking a copy.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, link)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
