/*
 * Stand-in for com.hs.gpxparser.GPXWriter (the GPX parser/writer library), which no package registry
 * serves. Written from the app's calls for running under Robolectric.
 *
 * Writes a GPX 1.1 document (namespace http://www.topografix.com/GPX/1/1) with javax.xml DOM and
 * a Transformer, UTF-8, indented:
 *   <gpx version="1.1" creator="..."><trk><name/><cmt/><desc/>
 *     <trkseg><trkpt lat=".." lon=".."><time>2024-01-02T03:04:05Z</time><name/></trkpt>...
 */
package com.hs.gpxparser;

import com.hs.gpxparser.modal.GPX;
import com.hs.gpxparser.modal.Track;
import com.hs.gpxparser.modal.TrackSegment;
import com.hs.gpxparser.modal.Waypoint;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Builds a namespace-aware DOM from the GPX model: a gpx root with version and a fixed creator,
 * then for each track its name, comment and description, its segments, and each point as trkpt
 * with lat/lon attributes. A null text adds no element. A Transformer then writes the tree to the
 * stream, and an IOException on flush is rethrown as TransformerException.
 */
public class GPXWriter {

    private static final String GPX_NAMESPACE = "http://www.topografix.com/GPX/1/1";
    private static final String CREATOR = "gpxparser stand-in";

    public GPXWriter() {
    }

    /** Writes gpx as GPX 1.1 XML to out. The stream is flushed, not closed. */
    public void writeGPX(GPX gpx, OutputStream out)
            throws ParserConfigurationException, TransformerException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().newDocument();
        doc.setXmlStandalone(true);

        Element root = doc.createElementNS(GPX_NAMESPACE, "gpx");
        root.setAttribute("version", "1.1");
        root.setAttribute("creator", CREATOR);
        doc.appendChild(root);

        for (Track track : gpx.getTracks()) {
            Element trk = doc.createElementNS(GPX_NAMESPACE, "trk");
            appendText(doc, trk, "name", track.getName());
            appendText(doc, trk, "cmt", track.getComment());
            appendText(doc, trk, "desc", track.getDescription());
            for (TrackSegment segment : track.getTrackSegments()) {
                Element trkseg = doc.createElementNS(GPX_NAMESPACE, "trkseg");
                for (Waypoint point : segment.getWaypoints()) {
                    trkseg.appendChild(pointElement(doc, "trkpt", point));
                }
                trk.appendChild(trkseg);
            }
            root.appendChild(trk);
        }

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        try {
            out.flush();
        } catch (java.io.IOException e) {
            throw new TransformerException(e);
        }
    }

    private static Element pointElement(Document doc, String tag, Waypoint point) {
        Element el = doc.createElementNS(GPX_NAMESPACE, tag);
        el.setAttribute("lat", Double.toString(point.getLatitude()));
        el.setAttribute("lon", Double.toString(point.getLongitude()));
        Date time = point.getTime();
        if (time != null) {
            appendText(doc, el, "time", formatTime(time));
        }
        appendText(doc, el, "name", point.getName());
        return el;
    }

    private static void appendText(Document doc, Element parent, String tag, String text) {
        if (text == null) {
            return;
        }
        Element el = doc.createElementNS(GPX_NAMESPACE, tag);
        el.setTextContent(text);
        parent.appendChild(el);
    }

    /** ISO-8601 in UTC, e.g. 2024-01-02T03:04:05Z. */
    private static String formatTime(Date time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }
}
