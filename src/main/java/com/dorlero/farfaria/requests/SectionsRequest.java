/*
 * Fetches the section list for one date as a SectionList, using a GET to sections.json.
 */
package com.dorlero.farfaria.requests;

import com.android.volley.Response;
import com.dorlero.farfaria.model.SectionList;
import com.dorlero.farfaria.helpers.DateUtils;

import java.util.Calendar;

public class SectionsRequest extends GsonRequest<SectionList> {
    public SectionsRequest(String authToken, Calendar date, Response.Listener<SectionList> listener, Response.ErrorListener errorListener) {
        // The date is added as the string that DateUtils.formatDate produces for the Calendar; v=2
        // and exclude_spread=false are fixed values.
        super(getBaseUri().buildUpon().
                appendPath("sections.json").appendQueryParameter("auth_token", authToken).
                appendQueryParameter("exclude_spread", "false").
                appendQueryParameter("v", "2").appendQueryParameter("date", DateUtils.formatDate(date)).
                toString(), SectionList.class, null, listener, errorListener);
    }
}
