/*
 * Stand-in for com.hs.gpxparser.modal.TrackSegment (the GPX parser/writer library), which no package registry
 * serves. Written from the app's calls for running under Robolectric.
 * A GPX track segment (trkseg): an ordered list of track points.
 */
package com.hs.gpxparser.modal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrackSegment {

    private final List<Waypoint> waypoints = new ArrayList<Waypoint>();

    public TrackSegment() {
    }

    public void addWaypoint(Waypoint waypoint) {
        if (waypoint != null) {
            waypoints.add(waypoint);
        }
    }

    /** Points in the order added (read-only). */
    public List<Waypoint> getWaypoints() {
        return Collections.unmodifiableList(waypoints);
    }
}
