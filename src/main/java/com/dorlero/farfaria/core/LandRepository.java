/*
 * Lazily parses the lands raw resource into a Land array with Gson and indexes the lands by name.
 * The first call to either getter loads both the array and the map, and later calls reuse them
 * without reading the resource again.
 */
package com.dorlero.farfaria.core;

import android.content.Context;

import com.google.gson.Gson;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.catalog.model.Land;
import com.dorlero.farfaria.helpers.RawResourceReader;

import java.util.HashMap;
import java.util.Map;

public class LandRepository {
    private Context context;
    private Gson gson;
    private Map<String, Land> landsByKey;
    private Land[] lands;

    public LandRepository(Context context) {
        this.context = context;
        this.gson = new Gson();
    }

    /**
     * Both fields are filled together. If two lands share a name, the map keeps the later one,
     * while the array keeps both.
     */
    private void loadLands() {
        this.lands = gson.fromJson(RawResourceReader.readRawResource(R.raw.lands, context), Land[].class);
        this.landsByKey = new HashMap<String, Land>();
        for (Land land : lands) {
            this.landsByKey.put(land.getName(), land);
        }
    }

    public Land[] getLands() {
        if (this.lands == null) {
            loadLands();
        }

        return this.lands;
    }

    public Land getLand(String key) {
        if (this.landsByKey == null) {
            loadLands();
        }

        return this.landsByKey.get(key);
    }
}
