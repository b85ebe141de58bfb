/*
 * Carries a last known location fix (accuracy, altitude, timestamp and LatLng) and copies it to
 * and from Intent extras and JSON. isempty marks whether a position has been filled in. Both
 * writers skip the write while it is true, and both readers clear it only when both coordinates
 * are present. Intent extras are stored as flat keys made of the tag plus a suffix. The JSON form
 * nests the fields in an object stored under the tag, with latitude as x and longitude as y.
 */
package pl.tormedor.myfrap2.common;

import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class LastGPSPosition {

    /**
     * -1, 0 and (0,0) are the unset defaults, and fromIntent falls back to the same values for
     * missing extras.
     */
    public int accuracy = -1;
    public int altitude = -1;
    public long locationdate = 0;
    public LatLng position = new LatLng(0.0d, 0.0d);
    public boolean isempty = true;

    public void toIntent(String tag, Intent tosend) {
        // An empty position writes no extras at all, so fromIntent on the receiving side yields
        // the defaults with isempty still true.
        if (isempty)
            return;
            tosend.putExtra(tag + ".accuracy", accuracy);
            tosend.putExtra(tag + ".altitude", altitude);
            tosend.putExtra(tag + ".locationdate", locationdate);
            tosend.putExtra(tag + ".position_lat", position.latitude);
            tosend.putExtra(tag + ".position_lon", position.longitude);
    }

    /**
     * With tag "last" the keys read are "last.accuracy", "last.altitude", "last.locationdate",
     * "last.position_lat" and "last.position_lon"; each missing key keeps its default, and this
     * never returns null.
     */
    public static LastGPSPosition fromIntent(String tag, Intent intent) {
        LastGPSPosition tmp = new LastGPSPosition();
        if (intent.hasExtra(tag + ".accuracy"))
            tmp.accuracy = intent.getIntExtra(tag + ".accuracy", -1);
        if (intent.hasExtra(tag + ".altitude"))
            tmp.altitude = intent.getIntExtra(tag + ".altitude", -1);
        if (intent.hasExtra(tag + ".locationdate"))
            tmp.locationdate = intent.getLongExtra(tag + ".locationdate", 0);
        // Both coordinates are required; a latitude without a longitude leaves the position at
        // (0,0) and isempty true, even if accuracy and the timestamp were read.
        if (intent.hasExtra(tag + ".position_lat") && intent.hasExtra(tag + ".position_lon")) {
            double lat = intent.getDoubleExtra(tag + ".position_lat", 0.0);
            double lon = intent.getDoubleExtra(tag + ".position_lon", 0.0);
            tmp.position = new LatLng(lat, lon);
            tmp.isempty = false;
        }
        return  tmp;
    }

    /**
     * Writes under the key tag, but fromJson reads the fields from the object it is given, so a
     * reader must pass json.getJSONObject(tag), not the outer object.
     */
    public void toJson(String tag, JSONObject json) {
        if (isempty)
            return;
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("accuracy", accuracy);
            jsonobj.put("altitude", altitude);
            jsonobj.put("locationdate", locationdate);
            JSONObject jsonposition = new JSONObject();
            jsonposition.put("x", position.latitude);
            jsonposition.put("y", position.longitude);
            jsonobj.put("position", jsonposition);
            // Putting under an existing tag replaces its previous value.
            json.put(tag, jsonobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike fromIntent, this returns null when any present field has the wrong type, because
     * getInt, getLong or getDouble then throws JSONException.
     */
    public static LastGPSPosition fromJson(JSONObject json) {
        LastGPSPosition tmp = new LastGPSPosition();
        try {
            if (json.has("accuracy"))
                tmp.accuracy = json.getInt("accuracy");
            if (json.has("altitude"))
                tmp.altitude = json.getInt("altitude");
            if (json.has("locationdate"))
                tmp.locationdate = json.getLong("locationdate");
            if (json.has("position")) {
                JSONObject jsonpos = json.getJSONObject("position");
                if (jsonpos.has("x") && jsonpos.has("y")) {
                    double x = jsonpos.getDouble("x");
                    double y = jsonpos.getDouble("y");
                    // x is latitude and y is longitude, matching the order written by toJson.
                    tmp.position = new LatLng(x, y);
                    tmp.isempty = false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            tmp = null;
        }
        return tmp;
    }
}
