// Stand-in of the Facebook SDK (a sign-in service, not rebuilt here), written from the app's calls
// for running under Robolectric.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject json;

    GraphResponse(JSONObject json) {
        this.json = json;
    }

    /** Null when the request got no answer. */
    public JSONObject getJSONObject() {
        return json;
    }
}
