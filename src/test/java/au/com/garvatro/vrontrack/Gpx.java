package au.com.garvatro.vrontrack;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.function.IntUnaryOperator;

/** Writes GPX files as a logger would, for the tests. */
class Gpx {

    /**
     * A track of points 0.001 degrees of latitude (about 111 m) and, with time, one minute apart,
     * with a waypoint and OnTrack's MET and calorie extensions; ele or hr null leaves the tag out.
     */
    static File write(File dir, String name, int points, IntUnaryOperator ele, IntUnaryOperator hr, boolean time)
            throws IOException {
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?>\n<gpx><wpt lat=\"-33\" lon=\"151\">"
                + "<name>Lap 1 Time 00:05:00</name></wpt><trk><name>ride</name><trkseg>");
        for (int i = 0; i < points; i++) {
            gpx.append("<trkpt lat=\"").append(-33 + i * 0.001).append("\" lon=\"151\">");
            if (ele != null) {
                gpx.append("<ele>").append(ele.applyAsInt(i)).append("</ele>");
            }
            if (time) {
                // Instant prints ISO-8601 in UTC; point 1, for example, gets 2020-01-01T10:01:00Z.
                gpx.append("<time>").append(Instant.parse("2020-01-01T10:00:00Z").plusSeconds(60L * i)).append("</time>");
            }
            if (hr != null) {
                gpx.append("<extensions><gpxtpx:hr>").append(hr.applyAsInt(i)).append("</gpxtpx:hr></extensions>");
            }
            gpx.append("</trkpt>");
        }
        gpx.append("</trkseg></trk><extensions><gpxontrack:metvalue>8.0</gpxontrack:metvalue></extensions>"
                + "<extensions><gpxontrack:calories>560</gpxontrack:calories></extensions></gpx>");
        // The folder is made first so nested ones such as Download/Rides exist. Files.write then
        // replaces any file already there.
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), gpx.toString().getBytes("UTF-8"));
        return file;
    }

    /** The usual ride: 11 points climbing 5 m each, heart rate 120 to 130. */
    static File ride(File dir, String name) throws IOException {
        // Elevation runs from 100 to 150 m and heart rate from 120 to 130, over ten minutes.
        return write(dir, name, 11, i -> 100 + 5 * i, i -> 120 + i, true);
    }
}
