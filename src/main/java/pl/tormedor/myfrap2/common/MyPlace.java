/*
 * Describes a circular place (center latitude and longitude, radius, name, optional snapshot
 * bitmap) and converts it between forms. These forms are a JSON pushpin string, Intent extras
 * under a key prefix, display strings and rows in MyPlacesCache. toIntent and fromIntent use the
 * same prefix-plus-key names, so a place must be read back with the prefix it was written under.
 * storeInLocalCache chooses between update and insert by whether id is positive.
 */
package pl.tormedor.myfrap2.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPlace {
    private double  latitude = 0.0d;
    private double  longitude = 0.0d;
    /**
     * Default radius; fromIntent and the JSON factory keep it when no radius value is supplied.
     */
    private double  radius = 0.7d;
    public String placename = "";
    public int id = 0;
    /**
     * Set to true only by the no-argument constructor. Every factory resets it to false, and
     * MyPlace(String) leaves it false.
     */
    public boolean isemapty = false;
    public Bitmap snapshot;
    /**
     * Static formatters shared by all instances; the format getters set CEILING rounding on them
     * before each use.
     */
    static final DecimalFormat decimalFormatter = new DecimalFormat("#.####");
    static final DecimalFormat decimalRadiusFormatter = new DecimalFormat("#.##");

    public MyPlace() {
        this.isemapty = true;
    }

    public MyPlace(double  latitude, double  longitude, double  radius, String placename, Bitmap snapshot ) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.placename = placename;
        this.snapshot = snapshot;
        this.isemapty = false;
    }

    public MyPlace(String name) {
        placename = name;
    }

    @Override
    public String toString() {
        return placename;
    }

    // Builds a place from its JSON definition holding lat, lon and radius
    public static MyPlace fromPlaceDef(int id, String placename, String pushpindata, Bitmap snapshot) {
        // A parse failure or missing key is only logged. Fields read before it are kept, the rest
        // stay at 0.0 for latitude and longitude and 0.7 for radius, and the place is still
        // returned.
        MyPlace myplace = new MyPlace();
        myplace.id = id;
        myplace.placename = placename;
        myplace.snapshot = snapshot;
        myplace.isemapty = false;
        try {
            JSONObject jsonObject = new JSONObject(pushpindata);
            myplace.latitude = jsonObject.getDouble("lat");
            myplace.longitude = jsonObject.getDouble("lon");
            myplace.radius = jsonObject.getDouble("radius");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return myplace;
    }

    public static MyPlace fromPlaceDef(int id, String placename, double lat, double lon, double r, Bitmap snapshot) {
        MyPlace myplace = new MyPlace();
        myplace.id = id;
        myplace.placename = placename;
        myplace.snapshot = snapshot;
        myplace.isemapty = false;
        myplace.latitude = lat;
        myplace.longitude = lon;
        myplace.radius = r;
        return myplace;
    }

    public double  getCenterLat() {
        return latitude;
    }

    public double  getCenterLon() {
        return longitude;
    }

    public double  getCircleRadius() {
        return radius;
    }

    /**
     * The snapshot, when present, is written as lossless PNG bytes. id, lat, lon, radius and
     * placename are always written.
     */
    public void toIntent(String prefix, Intent returnIntent) {
        if( snapshot != null ) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            snapshot.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            returnIntent.putExtra(prefix + "snapshot", byteArray);
        }
        returnIntent.putExtra(prefix + "id", id);
        returnIntent.putExtra(prefix + "lat", getCenterLat());
        returnIntent.putExtra(prefix + "lon", getCenterLon());
        returnIntent.putExtra(prefix + "radius", getCircleRadius());
        returnIntent.putExtra(prefix + "placename", placename);
    }

    /**
     * Starts from the no-argument defaults and overwrites only the keys present in the bundle.
     * Missing extras leave id 0, coordinates 0.0, radius 0.7 and name "".
     */
    public static MyPlace fromIntent(String prefix, Bundle intentBundle) {
        MyPlace myPlace = new MyPlace();
        myPlace.isemapty = false;
        if( intentBundle.containsKey(prefix + "id")) {
            myPlace.id = intentBundle.getInt(prefix + "id");
        }
        if( intentBundle.containsKey(prefix + "lat")) {
            myPlace.latitude = intentBundle.getDouble(prefix + "lat");
        }
        if( intentBundle.containsKey(prefix + "lon")) {
            myPlace.longitude = intentBundle.getDouble(prefix + "lon");
        }
        if( intentBundle.containsKey(prefix + "radius")) {
            myPlace.radius = intentBundle.getDouble(prefix + "radius");
        }
        if( intentBundle.containsKey(prefix + "placename")) {
            myPlace.placename = intentBundle.getString(prefix + "placename");
        }
        if( intentBundle.containsKey(prefix + "snapshot")) {
            byte[] byteArray = intentBundle.getByteArray(prefix + "snapshot");
            // If the bytes do not decode as an image, snapshot ends up null.
            Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            myPlace.snapshot = bmp;
        }
        return myPlace;
    }

    public void setLat(double centerLat) {
        this.latitude = centerLat;
    }

    public void setLon(double centerLon) {
        this.longitude = centerLon;
    }

    public void setRadius(double circleRadius) {
        this.radius = circleRadius;
    }

    /**
     * Rounds up to 4 decimal places. Example: 52.12341 becomes "52.1235", while -21.00009 becomes
     * "-21", because ceiling moves toward positive.
     */
    public String getFormattedGPSPositions() {
        decimalFormatter.setRoundingMode(RoundingMode.CEILING);

        return decimalFormatter.format(latitude) + " , " + decimalFormatter.format(longitude);
    }

    /**
     * Rounds up to 2 decimal places. Example: 0.701 becomes "0.71", and 0.7 stays "0.7".
     */
    public String getFormattedRadius() {
        decimalRadiusFormatter.setRoundingMode(RoundingMode.CEILING);

        return decimalRadiusFormatter.format(radius);
    }

    /**
     * A positive id means the place already has a row to update. Otherwise the id returned by
     * addMyPlace is kept, so the next call updates that row instead of inserting again.
     */
    public void storeInLocalCache(Context context, String ownerEmail)
    {
        MyPlacesCache myPlacesCache = new MyPlacesCache(context);
        if( id > 0 ) {
            myPlacesCache.updateMyPlace(id, getCenterLat(), getCenterLon(), getCircleRadius(), placename, snapshot, ownerEmail);
        } else {
            id = myPlacesCache.addMyPlace(getCenterLat(), getCenterLon(), getCircleRadius(), placename, snapshot, ownerEmail);
        }
    }
}
