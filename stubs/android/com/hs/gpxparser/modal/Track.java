/*
 * Stand-in for com.hs.gpxparser.modal.Track (the GPX parser/writer library), which no package registry
 * serves. Written from the app's calls for running under Robolectric.
 * A GPX track (trk): name, comment, description and its segments.
 */
package com.hs.gpxparser.modal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Track {

    private String name;
    private String comment;
    private String description;
    private final List<TrackSegment> trackSegments = new ArrayList<TrackSegment>();

    public Track() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void addTrackSegment(TrackSegment trackSegment) {
        if (trackSegment != null) {
            trackSegments.add(trackSegment);
        }
    }

    /** Segments in the order added (read-only). */
    public List<TrackSegment> getTrackSegments() {
        return Collections.unmodifiableList(trackSegments);
    }
}
