/*
 * Fetches a SectionList for the Calendar held as the params key, passing the token and using
 * itself as both listeners.
 */
package com.dorlero.farfaria.loader;

import com.android.volley.Request;
import com.dorlero.farfaria.model.SectionList;
import com.dorlero.farfaria.requests.SectionsRequest;

import java.util.Calendar;

public class SectionLoader extends RequestLoader<SectionList> {
    @Override
    protected Request buildRequest(String token) {
        return new SectionsRequest(token, getCalendar(), this, this);
    }

    public Calendar getCalendar() {
        return (Calendar) getParams().getKey();
    }
}
