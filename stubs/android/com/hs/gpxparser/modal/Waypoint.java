/*
 * Stand-in for com.hs.gpxparser.modal.Waypoint (the GPX parser/writer library), which no package registry
 * serves. Written from the app's calls for running under Robolectric.
 * A GPX point (written as trkpt inside a segment): latitude, longitude, time and name.
 */
package com.hs.gpxparser.modal;

import java.util.Date;

public class Waypoint {

    private final double latitude;
    private final double longitude;
    private Date time;
    private String name;

    public Waypoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Date getTime() {
        return time == null ? null : new Date(time.getTime());
    }

    public void setTime(Date time) {
        this.time = time == null ? null : new Date(time.getTime());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
