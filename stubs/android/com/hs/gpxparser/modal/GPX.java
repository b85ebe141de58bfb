/*
 * Stand-in for com.hs.gpxparser.modal.GPX (the GPX parser/writer library), which no package registry
 * serves. Written from the app's calls for running under Robolectric.
 * The root of a GPX document: a list of tracks.
 */
package com.hs.gpxparser.modal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GPX {

    private final List<Track> tracks = new ArrayList<Track>();

    public GPX() {
    }

    public void addTrack(Track track) {
        if (track != null) {
            tracks.add(track);
        }
    }

    /** Tracks in the order added (read-only). */
    public List<Track> getTracks() {
        return Collections.unmodifiableList(tracks);
    }
}
