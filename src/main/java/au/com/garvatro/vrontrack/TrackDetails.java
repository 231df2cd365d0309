/*
 * Parses one GPX track file and shows its figures across a four-page swiped view, then hands the
 * user's chosen action back to the calling activity. onCreate reads the file name, path and
 * preferences from the launching intent and parses the file synchronously through loadGPXFile and
 * parseGPXandLoad, which fill the gpsLoaded fields. It then formats those fields into the details
 * strings. The pager adapter reads these fields and strings whenever it builds a page. The buttons
 * end the activity with result codes 1 to 4, carrying either the thinned track and checkpoints or
 * the file's path and name, while gpxDelete removes the file and its matching bitmap.
 */
package au.com.garvatro.vrontrack;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TrackDetails extends AppCompatActivity {

    /**
     * Rise in metres, compared against differences of raw metre readings, that a climb must exceed
     * before it counts toward eleGain; smaller rises stay pending until the height above the
     * reference reading passes it.
     */
    private static final double ELE_GAIN_THRESHOLD = 4.0;

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private TrackDetails.SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    /**
     * Name and directory of the GPX file, from the launching intent; together they locate the file
     * to parse, delete or hand back to the caller.
     */
    private String msgGPXFilename;
    private String msgGPXFilepath;

    /**
     * The share address and the upload flag are only passed on to the third page, while
     * prefMetricUnits sets the units both during parsing and during formatting.
     */
    private String prefEmailShareAddress;
    private boolean prefMetricUnits;
    private boolean prefStravaConnect;


    /**
     * Track thinned to at most about a thousand points and returned by returnTrackPoints; it is
     * rebuilt at the end of each parse.
     */
    private ArrayList<LatLng> pointData = null;
    /**
     * The speed, distance, elevation and heart-rate lists hold one maximum per bucket of points,
     * built by the sampling loop at the end of parseGPXandLoad and passed to the statistics page.
     */
    private ArrayList<Integer> gpsLoadedSpeeds;
    private List<Long> gpsLoadedTimesMillis;
    private ArrayList<Integer> gpsLoadedDistances;
    private ArrayList<Integer> gpsLoadedElevations;
    private ArrayList<Integer> gpsLoadedHeartRates;
    /**
     * Range, rise above the first reading and drop below it, in metres or feet according to the
     * unit preference at parse time.
     */
    private double gpsLoadedElevation;
    private double gpsLoadedElevationPlus;
    private double gpsLoadedElevationMinus;
    /**
     * Elapsed milliseconds from the first to the last timestamp, and the sum of only those
     * intervals whose speed reached about 1 km/h.
     */
    private long gpsLoadedTime;
    private long gpsLoadedTimeMoving;
    /**
     * Metres, from the spherical length of every parsed track point.
     */
    private double gpsLoadedDistance;
    /**
     * Maximum in kph or mph as chosen at parse time; onCreate reads 0 as a track without time
     * data.
     */
    private int gpsLoadedSpeedMax;
    /**
     * Always kph, because it is computed from metres and milliseconds; the imperial display
     * converts it.
     */
    private int gpsLoadedSpeedAvg;
    private double gpsLoadedElevationGain;
    private int gpsLoadedHeartRate;
    private int gpsLoadedDataPoints;
    /**
     * Taken from the extensions block and left at 0 when the file has none.
     */
    private double gpsLoadedCalories;
    private double gpsLoadedMETValue;
    /**
     * One "COURSE" entry for each whole kilometre or mile reached, plus a final entry at the last
     * point.
     */
    private ArrayList<CheckPoint> checkPoints;

    /**
     * Waypoints from wpt elements; their names go to loadedWptStrings for the laps page, which
     * stays unassigned when the file has no waypoints.
     */
    private ArrayList<CheckPoint> loadedWayPoints;
    private ArrayList<String> loadedWptStrings;

    /**
     * Climb total in metres and the metre reading that later rises are measured from.
     */
    private double eleGain;
    private double eleGainPrevEle;

    /**
     * Display strings built once in onCreate and handed to the summary page; the B variants hold
     * the second line of a figure.
     */
    private String strGPSData;
    private String detailsDistance;
    private String detailsTime;
    private String detailsSpeed;
    private String detailsEle;
    private String detailsTimeB;
    private String detailsSpeedB;
    private String detailsEleB;
    private String detailsCal;
    private String detailsHeart = "--";
    /**
     * Set once any speed element is read, after which speeds computed from timestamps are no
     * longer stored.
     */
    private boolean speedtag = false;
    private Dialog dialogProgress; // progress bar
    /**
     * Last unfiltered speed computed from timestamps, which the 10% jump filter compares against.
     */
    private int prevSpeedCalc = 0;

    /**
     * Requires the extras msgGPXFilename, msgGPXFilepath and msgGPXPrefUnits, and the file name
     * must contain a dot, because substring(0, -1) throws.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_details);

        Bundle inBundle = getIntent().getExtras();
        msgGPXFilename = inBundle.getString("msgGPXFilename");
        msgGPXFilepath = inBundle.getString("msgGPXFilepath");

        String prefsGPX = inBundle.getString("msgGPXPrefUnits");
        // Any value other than exactly "metric" selects imperial; a missing extra makes equals
        // throw.
        if (prefsGPX.equals ("metric")) {
            prefMetricUnits = true;
        } else { // imperial
            prefMetricUnits = false;
        }
        prefStravaConnect = inBundle.getBoolean("msgStravaConnect");
        prefEmailShareAddress = inBundle.getString("msgEmailSharedAddress");

        // View UI elements
        int filenameStart = msgGPXFilename.lastIndexOf(".");
        // Cuts at the last dot, so "ride.2.gpx" shows as "ride.2".
        String msgGPXFilenameNoExt = msgGPXFilename.substring (0, filenameStart);

        TextView tvFilename = (TextView) findViewById(R.id.tvFilename);
        tvFilename.setText(msgGPXFilenameNoExt); // Set filename without extension
        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        // Pages are created later through getItem, which reads the fields and strings assigned
        // further down in this method.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Create a progress dialog when reading the GPX file
        AlertDialog.Builder alertDialogB = new AlertDialog.Builder(this);
        alertDialogB.setCancelable(false);
        alertDialogB.setView(R.layout.progress);
        // Built once and reused by setProgressDialog; being non-cancelable, the back key does not
        // close it.
        dialogProgress = alertDialogB.create();

        // After this returns, every loaded field holds this file's values; if parsing stopped on
        // an exception, gpsLoadedDataPoints is still 0 and the first check below reports it.
        loadGPXFile(false);

        // gpsLoadedDataPoints is set only when the track has more than one point, so both a short
        // track and a failed parse land here.
        if (gpsLoadedDataPoints < 2) {
            new AlertDialog.Builder(this)
                    .setMessage("Insufficient Track Points in GPX File. No Data to Display.")
                    .setCancelable(true)
                    .setNeutralButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.cancel();
                                }
                            })
                    .show();
        } else if (gpsLoadedSpeedMax == 0) { // No time data in GPX file
            new AlertDialog.Builder(this)
                    .setMessage("No Time Data in GPX File. Speeds Cannot be Calculated.")
                    .setCancelable(true)
                    .setNeutralButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.cancel();
                                }
                            })
                    .show();

        }

        // Formatting continues after either dialog, so the pages then show the zeroed values.
        String timeTotalString = timeString (gpsLoadedTime);
        String timeMovingString = timeString (gpsLoadedTimeMoving);
        String calString;
        // Values of 10 or less, including the 0 left by a file without calories, show "--"; 452.6
        // calories with MET 7.5 gives "Calories: 453\n(MET: 7.5)".
        if (gpsLoadedCalories > 10) {
            calString = "Calories: " +
                   String.format(Locale.US, "%.0f", gpsLoadedCalories) + "\n(MET: " +
                   String.format(Locale.US, "%.1f)", gpsLoadedMETValue);
        } else
            calString = "--";

        // Distance is stored in metres in both modes, so both branches divide by 1000, e.g. 12345
        // m gives "12.35 km" or "7.67 mi". Maximum speed and elevations were converted while
        // parsing and are printed as they are; average speed and gain are metric and are converted
        // only here.
        if (prefMetricUnits) {
            strGPSData = String.format(Locale.US, "%.2f", gpsLoadedDistance / 1000) + " km" + "\n" +
                    "Moving Time: " + timeMovingString;
            detailsDistance = String.format(Locale.US, "%.2f", gpsLoadedDistance / 1000) + " km";
            detailsSpeed = gpsLoadedSpeedMax + " kph";
            detailsSpeedB = "Avg: " + gpsLoadedSpeedAvg + " kph";
            // The drop is normally zero or negative and %.0f prints its own sign, e.g. a minimum
            // of 80 with a first reading of 95 prints "-15 m".
            detailsEle = "+" + String.format(Locale.US, "%.0f", gpsLoadedElevationPlus) + " m\n"+ String.format(Locale.US, "%.0f", gpsLoadedElevationMinus) + " m ";
            detailsEleB = "Gain: " + String.format(Locale.US, "%.0f", gpsLoadedElevationGain) + " m";
        } else {
            strGPSData = String.format(Locale.US, "%.2f", (gpsLoadedDistance / 1000) * 0.621371) + " mi" + "\n" +
                    "Moving Time: " + timeMovingString;
            detailsDistance = String.format(Locale.US, "%.2f", (gpsLoadedDistance / 1000) * 0.621371) + " mi";
            detailsSpeed = gpsLoadedSpeedMax + " mph";
            // Average speed is in kph, so 30 kph prints as (int) 18.64 = 18 mph.
            detailsSpeedB = "Avg: " + (int)(gpsLoadedSpeedAvg * 0.621371) + " mph";
            detailsEle = "+" + String.format(Locale.US, "%.0f", gpsLoadedElevationPlus) + " ft\n"+ String.format(Locale.US, "%.0f", gpsLoadedElevationMinus) + " ft ";
            detailsEleB = "Gain: " + String.format(Locale.US, "%.0f", gpsLoadedElevationGain * 3.28084) + " ft";
        }
        // Show Max Heart Rate only if it exists
        if (gpsLoadedHeartRate > 0) {
            strGPSData = strGPSData + "\nMax Heart Rate: " + gpsLoadedHeartRate;
            detailsHeart = "Max: " + gpsLoadedHeartRate;
        }
        detailsCal = calString;
        detailsTime = timeTotalString;
        detailsTimeB = "Moving: " + timeMovingString;

        // Enable the Up button in the ActionBar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Changes the shared spinner only when its state differs, so repeated calls do nothing;
     * dialogProgress must already exist, so this is only valid after onCreate has built it.
     */
    private void setProgressDialog(boolean show) {
        if (!show) {
            if (dialogProgress.isShowing()) { // close spinner if active
                dialogProgress.dismiss();
            } // end progress dialog close
        } else { // show progress dialog
            if (!dialogProgress.isShowing()) {
                dialogProgress.show();
            } // end progress dialog open
        } // end if
    } // end setProgressDialog()

    /**
     * Opens path plus name and hands a parser to parseGPXandLoad; XML and I/O errors are only
     * printed, so the fields keep whatever parsing had reached.
     */
    private void loadGPXFile(boolean byWayPass) {
        // Load GPX track file
        File gpxFile = new File(msgGPXFilepath, msgGPXFilename);
        try {
            XmlPullParserFactory pullParserFactory;
            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            BufferedInputStream in_s = new BufferedInputStream(new FileInputStream(gpxFile));
            // With namespace processing off, getName returns prefixed names such as "gpxtpx:hr"
            // and "gpxontrack:calories", which is how the tag checks in parseGPXandLoad match
            // them.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding makes the parser take the encoding from the XML declaration or its
            // default.
            parser.setInput(in_s, null);

            parseGPXandLoad(parser, byWayPass);
            in_s.close();

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the document once as a state machine keyed by gpsBlockType ("none", "trk", "wpt" or
     * "gpxext"). A block opens on its start tag only from "none" and closes on its own end tag,
     * and child tags are read only inside their block. A value read with nextText leaves the
     * parser on that child's end tag, so the loop's next() skips it. After the walk the method
     * derives the summary fields, the bucketed statistic lists and the thinned pointData.
     */
    private void parseGPXandLoad(XmlPullParser gpsParser, boolean byWayPass) throws XmlPullParserException, IOException
    {
        // Stays 0 unless the track ends up with more than one point.
        gpsLoadedDataPoints = 0;
        double latitude;
        double longitude;
        // elevation is the latest reading in display units; the max, min and first values use 0 to
        // mean that no positive reading has been seen yet.
        double elevation = 0.0;
        double maxeleV = 0.0;
        double mineleV = 0.0;
        double elevationFirst = 0.0;
        double maxhrV = 0.0;
        double minhrV = 0.0;

        // Two reused Location objects give the metre distance between consecutive points through
        // distanceTo.
        Location locOne = new Location("gps");
        Location locTwo = new Location("gps");

        // distance is the latest segment; the time step below divides it by that segment's
        // interval to get speed.
        double distance = 0.0;
        double distTotal = 0;
        double speedPrev;

        gpsLoadedElevation = 0;
        gpsLoadedElevationPlus = 0;
        gpsLoadedElevationMinus= 0;
        gpsLoadedElevationGain = 0;
        eleGain = 0.0;
        eleGainPrevEle = 0.0;

        gpsLoadedSpeedMax = 0;
        gpsLoadedSpeedAvg = 0;
        int speedMax = 0;

        gpsLoadedHeartRate = 0;

        gpsLoadedDistances = new ArrayList<>();
        gpsLoadedElevations = new ArrayList<>();
        gpsLoadedHeartRates = new ArrayList<>();
        gpsLoadedSpeeds = new ArrayList<>();

        ArrayList<Integer> trkDistances = new ArrayList<>();
        ArrayList<Integer> trkElevations = new ArrayList<>();
        ArrayList<Integer> trkHeartRates = new ArrayList<>();
        ArrayList<Integer> trkSpeeds = new ArrayList<>();

        List<LatLng> trackPoints = new ArrayList<>();
        gpsLoadedTimesMillis = null;

        gpsLoadedCalories = 0;
        double caloriesCalc = 0.0;
        gpsLoadedMETValue = 0;
        double metCalc = 0;

        checkPoints = new ArrayList<>();
        loadedWayPoints = new ArrayList<>();

        int    wayPointCount = 0;
        String wayPointInfoName = "";
        String wayPointTimeString;

        String gpsBlockType = "none";

        int eventType = gpsParser.getEventType();
        int trkPtCount = 0;
        // Each flag marks the first point, first positive elevation, first heart rate or first
        // parsed timestamp, which seed values instead of being compared.
        boolean isFirst = true;
        boolean isFirstEle = true;
        boolean isFirstHeart = true;
        boolean isFirstTime = true;

        LatLng trackLatLng = null;
        LatLng trackLatLngPrev = null;
        LatLng wayLatLng = null;

        // All in epoch milliseconds: the first stamp, the previous stamp, the latest minus the
        // first, and the running moving time.
        long timemillisStart = 0, timemillisNow = 0, timemillisPrev = 0,
                timemillisTotal = 0, timeMovingMillis = 0;

        // Next whole kilometre or mile that a checkpoint is waiting for.
        int checkPointIndex = 0;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            String endName;
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    trackPoints = new ArrayList<>();
                    gpsBlockType = "none";
                    break;
                case XmlPullParser.END_TAG:
                    endName = gpsParser.getName();
                    if (gpsBlockType.equals("trk")) {
                        // By the time a trkpt closes, its ele and time children have been read, so
                        // the checkpoint carries that point's elevation and elapsed time.
                        if (endName.equalsIgnoreCase("trkpt")) {
                            if (trkPtCount > 0) {
                                trackPoints.add(trackLatLng);
                                double trkTotalDistTarget = 0.0;
                                // Fill in check points in track
                                if (prefMetricUnits) {
                                    // The cast truncates to whole units: 2350 m gives 2 in metric
                                    // and (int) 1.46 = 1 in imperial.
                                    trkTotalDistTarget = (int) (distTotal / 1000);
                                } else { // calculate distance in miles
                                    trkTotalDistTarget = (int) (distTotal / 1000 * 0.621371);
                                }
                                // The first point has target 0, which gives checkpoint 0 at the
                                // start. At most one checkpoint is added per point, so if one
                                // segment crosses two marks, index 2 is added there and index 3 at
                                // the next point, whose target is still at least 3.
                                if (trkTotalDistTarget >= checkPointIndex) {
                                    checkPoints.add(new CheckPoint("COURSE", checkPointIndex,
                                            trackLatLng.latitude, trackLatLng.longitude,
                                            timemillisTotal, distTotal, elevation));

                                    checkPointIndex++;
                                }
                            }
                        }

                        // Returning to "none" lets waypoint and extensions blocks after the track
                        // open.
                        if (endName.equalsIgnoreCase("trk")) {
                            gpsBlockType = "none"; // end of track
                        }

                    } else if (gpsBlockType.equals("wpt")) {
                        // A waypoint is stored on its closing tag, after its position and name
                        // have been read; wayPointInfoName is not cleared, so a wpt without a name
                        // reuses the previous name.
                        if (endName.equalsIgnoreCase("wpt")) {
                            loadedWayPoints.add(new CheckPoint(wayPointInfoName, wayPointCount,
                                    wayLatLng.latitude, wayLatLng.longitude, 0, 0.0, 0.0));
                            wayPointCount++;
                            gpsBlockType = "none"; // end of waypoint
                        }
                    } else if (gpsBlockType.equals("gpxext")) {
                        // The values are read at their start tags, whose text reads consume these
                        // closing tags, so the closing extensions tag ends the block.
                        if (endName.equals("extensions")) {
                            gpsBlockType = "none"; // end of extensions
                        }
                        if (endName.equals("gpxontrack:calories")) {
                            gpsLoadedCalories = caloriesCalc;
                            gpsBlockType = "none"; // end of gpxontrack calories
                        }
                        if (endName.equals("gpxontrack:metvalue")) {
                            gpsLoadedMETValue = metCalc;
                            gpsBlockType = "none"; // end of gpxontrack met value
                        }
                    }
                    break;
                case XmlPullParser.START_TAG:
                    String startTag = gpsParser.getName();
                    // Blocks open only from "none", so an extensions tag inside a trkpt keeps the
                    // block at "trk", where gpxtpx:hr is handled.
                    if (gpsBlockType.equals("none")) { // Stub for no block, no GPX start tag
                        if (startTag.equals ("trk")) {
                            gpsBlockType = "trk";
                        }
                        if (startTag.equals ("wpt")) {
                            gpsBlockType = "wpt";
                        }
                        if (startTag.equals ("extensions")) {
                            gpsBlockType = "gpxext";
                        }
                    }
                    if (gpsBlockType.equals("trk")) { // Track Points == trkpt

                        if (startTag.equals ("name")) {
                            gpsParser.nextText(); // track name is skipped
                        }

                        if (startTag.equals("trkpt")) {
                            // Both attributes are required, since parseDouble throws for a missing
                            // one.
                            latitude = Double.parseDouble(gpsParser.getAttributeValue(null, "lat"));
                            longitude = Double.parseDouble(gpsParser.getAttributeValue(null, "lon"));

                            trackLatLng = new LatLng(latitude, longitude);
                            // The first point starts the total at 0; each later point adds its
                            // distance from the previous point.
                            if (isFirst) {
                                distTotal = 0;
                                isFirst = false;
                            } else {
                                locOne.setLatitude(trackLatLngPrev.latitude);
                                locOne.setLongitude(trackLatLngPrev.longitude);
                                locTwo.setLatitude(trackLatLng.latitude);
                                locTwo.setLongitude(trackLatLng.longitude);
                                distance = locOne.distanceTo(locTwo);
                                distTotal = distTotal + distance;
                            }

                            // Cumulative whole metres for each point, later sampled into
                            // gpsLoadedDistances.
                            trkDistances.add((int) distTotal);
                            trkPtCount++;

                            trackLatLngPrev = trackLatLng;
                        } // end of trackPoint stub

                        if (startTag.equals("ele")) {
                            // The element holds metres; elevation follows the display units, while
                            // the gain calculation keeps metres.
                            double elevationMeters = Double.parseDouble(gpsParser.nextText());
                            if (prefMetricUnits) {
                                elevation = elevationMeters;
                            } else {
                                elevation = elevationMeters * 3.28084; // feet
                            }

                            // Readings of zero or below never seed the reference or lower the
                            // minimum, so a first reading of 0 followed by 120 makes 120 the first
                            // elevation.
                            if (isFirstEle && elevation > 0) {
                                eleGainPrevEle = elevationMeters;
                                maxeleV = elevation;
                                mineleV = maxeleV;
                                elevationFirst = mineleV;
                                isFirstEle = false;
                            } else if (elevation > maxeleV) {
                                maxeleV = elevation;
                            } else if (elevation < mineleV) {
                                if (elevation > 0) {
                                    mineleV = elevation;
                                }
                            }
                            trkElevations.add((int) elevation);
                            // Elevation gain in meters, ignoring rises below the threshold
                            if (elevation > 0) {
                                double eleDiff = elevationMeters - eleGainPrevEle;
                                if (eleDiff > ELE_GAIN_THRESHOLD) {
                                    eleGain += eleDiff;
                                    eleGainPrevEle = elevationMeters;

                                } else if (eleDiff < 0) {
                                    eleGainPrevEle = elevationMeters;
                                }
                            }
                        } // end of elevation stub

                        if (startTag.equals("speed")) {
                            // The element holds m/s: 5 m/s becomes 18 kph, or (int) 11.18 = 11
                            // mph.
                            double speed = Double.parseDouble(gpsParser.nextText());
                            if (prefMetricUnits) {
                                speed = speed * 3.6;
                            } else {
                                speed = speed * 3.6 * 0.621371;
                            }
                            trkSpeeds.add((int) speed);
                            if ((int) speed > speedMax) speedMax = (int) speed;
                            // From here on, the file's own speeds take the place of speeds
                            // computed from timestamps.
                            speedtag = true;
                        }
                        // Heart Rate
                        if (startTag.equals("gpxtpx:hr")) {
                            double hrtemp;
                            hrtemp = Double.parseDouble(gpsParser.nextText());
                            // The first reading seeds both extremes; the maximum becomes
                            // gpsLoadedHeartRate.
                            if (isFirstHeart) {
                                maxhrV = hrtemp;
                                minhrV = hrtemp;
                                isFirstHeart = false;
                            }
                            if (hrtemp > maxhrV) {
                                maxhrV = hrtemp;
                            }
                            if (hrtemp < minhrV) {
                                minhrV = hrtemp;
                            }
                            trkHeartRates.add((int) hrtemp);
                        }

                        if (startTag.equals("time")) {
                            String datetimeS = gpsParser.nextText();
                            try {
                                SimpleDateFormat simpleDateFormat;
                                // The pattern has no zone, and DateFormat.parse(String) ignores
                                // trailing text such as fractional seconds or a zone letter.
                                // Stamps are read in the device's default zone, and because only
                                // differences are used, a fixed offset cancels out.
                                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                                Date date = simpleDateFormat.parse(datetimeS);
                                if (isFirstTime) {
                                    timemillisStart = date.getTime();

                                    // The first stamp has no previous interval, so a 0 is stored,
                                    // keeping one computed speed for each parsed timestamp.
                                    if (!speedtag) {
                                        trkSpeeds.add (0);
                                    }
                                    timemillisPrev = timemillisStart;
                                    isFirstTime = false;
                                } else {
                                    timemillisNow = date.getTime();
                                    // The interval runs from the previous parsed stamp, and
                                    // distance is the segment leading into this point, set when
                                    // its trkpt opened.
                                    long millisecondsBetween = timemillisNow - timemillisPrev;
                                    timemillisTotal = timemillisNow - timemillisStart;
                                    int speedCalc;
                                    if (millisecondsBetween > 0) {
                                        // For example, 50 m in 10000 ms is 0.005 m/ms, which is 5
                                        // m/s, so the interval counts as moving and becomes (int)
                                        // 18.0 = 18 kph.
                                        speedPrev = distance / millisecondsBetween; // meters per millisecond
                                        // 0.278 m/s is about 1 km/h; slower intervals add to total
                                        // time but not to moving time.
                                        if (1000 * speedPrev >= 0.278) {
                                            timeMovingMillis = timeMovingMillis + millisecondsBetween;
                                        }
                                        if (prefMetricUnits) {
                                            speedCalc = (int) (speedPrev * 3600);
                                        } else {
                                            speedCalc = (int) (speedPrev * 3600 * 0.621371);
                                        }
                                    } else {
                                        // A zero or negative interval counts as speed 0.
                                        speedCalc = 0;
                                    }

                                    // A jump of 10% or more is replaced by the previous speed
                                    int lastSpeedCalc = prevSpeedCalc;
                                    // With a previous value of 20, a reading of 23 is at least 22,
                                    // so 20 is kept and 23 becomes the new reference; a following
                                    // 24 is below 25.3 and passes through. With a previous value
                                    // of 0, every reading matches, so 0 is output.
                                    if (speedCalc >= (lastSpeedCalc * 1.1)) {
                                        prevSpeedCalc = speedCalc;
                                        speedCalc = lastSpeedCalc;
                                    } else {
                                        prevSpeedCalc = speedCalc;
                                    }

                                    if (!speedtag) {
                                        trkSpeeds.add (speedCalc);
                                        // The maximum sees the filtered value, not the raw one.
                                        if (speedCalc > speedMax) speedMax = speedCalc;
                                    }
                                    timemillisPrev = timemillisNow;
                                }
                            } catch (ParseException e) {
                                // An unparsable stamp leaves timemillisPrev unchanged, so the next
                                // interval spans both points.
                                e.printStackTrace();
                            }
                        }
                    } // end of trk block

                    if (gpsBlockType.equals("wpt")) { // Way Points == wpt
                        if (startTag.equals ("wpt")) {
                            latitude = Double.parseDouble(gpsParser.getAttributeValue(null, "lat"));
                            longitude = Double.parseDouble(gpsParser.getAttributeValue(null, "lon"));
                            wayLatLng = new LatLng(latitude, longitude);
                        }
                        if (startTag.equals ("name")) {
                            wayPointInfoName = gpsParser.nextText();
                            // From "Time" onward, the text moves to a new indented line, e.g. "Lap
                            // 1 Time 0:05:12" becomes "Lap 1 " followed by an indented "Time
                            // 0:05:12"; index 0 is excluded, so a name that starts with "Time"
                            // stays whole.
                            int wptTmark = wayPointInfoName.indexOf("Time"); // needs refinement for other gpx sources
                            if (wptTmark > 0) { // Check if timestamp
                                wayPointTimeString = wayPointInfoName.substring(0, wptTmark);
                                wayPointInfoName = wayPointTimeString + "\n          " + wayPointInfoName.substring(wptTmark, wayPointInfoName.length());
                            }
                        }
                    }

                    if (gpsBlockType.equals("gpxext")) { // GPX extension == gpxontrack:tag
                        if (startTag.equals ("gpxontrack:calories")) {
                            // Both values are stored here because nextText consumes the end tag
                            // before the loop could see it.
                            caloriesCalc = Double.parseDouble (gpsParser.nextText());
                            gpsLoadedCalories = caloriesCalc;
                        }
                        if (startTag.equals ("gpxontrack:metvalue")) {
                            metCalc = Double.parseDouble (gpsParser.nextText());
                            gpsLoadedMETValue = metCalc;
                        }
                    }
                    break;

                default:
                    break;
            } // end of switch section

            gpsParser.next();
            eventType = gpsParser.getEventType();
        } // end of while loop
        // End of interpreting GPX file section

        if (trackPoints.size() > 1) {
            gpsLoadedDataPoints = trackPoints.size();

            // With a first reading of 100, maximum 180 and minimum 90, this gives a range of 90, a
            // rise of 80 and a drop of -10.
            gpsLoadedElevation = maxeleV - mineleV;
            gpsLoadedElevationPlus = maxeleV - elevationFirst;
            gpsLoadedElevationMinus = mineleV - elevationFirst;
            gpsLoadedElevationGain = eleGain;

            gpsLoadedSpeedMax = speedMax;
            gpsLoadedHeartRate = (int) maxhrV;
            // Computed on a sphere over the unthinned points, so it can differ slightly from
            // distTotal, which comes from Location.distanceTo.
            gpsLoadedDistance = SphericalUtil.computeLength(trackPoints);
            gpsLoadedTime = timemillisTotal;
            gpsLoadedTimeMoving = timeMovingMillis;

            // Metres per millisecond times 3600 gives kph: 20000 m over 3600000 moving ms gives
            // 20.
            if ((gpsLoadedSpeedMax > 0) && (gpsLoadedTimeMoving > 0)) {
                gpsLoadedSpeedAvg = (int)(3600 * gpsLoadedDistance / gpsLoadedTimeMoving);
            }
            // Record CheckPoint as end point in ArrayList.
            checkPoints.add(new CheckPoint ("COURSE", checkPointIndex, trackLatLng.latitude, trackLatLng.longitude,
                    timemillisTotal, distTotal, elevation));

            int pointStep = 0;

            if (gpsLoadedDataPoints > 0) {
                // For example, 2500 points give a step of 3, and fewer than 1000 points give a
                // step of 1.
                pointStep = gpsLoadedDataPoints / 1000 + 1; // 1000 pts max
                int speedSize = 0;
                int pointCount = pointStep;
                int distSize = trkDistances.size();
                int elevSize = trkElevations.size();
                int hrSize = trkHeartRates.size();
                double maxStepElevation = 0;
                double maxStepHeartRate = 0;
                double maxStepDistance = 0;
                double maxStepSpeed = 0;
                speedSize = trkSpeeds.size();

                // Each bucket takes the maximum over pointStep consecutive indices. The index
                // after a full bucket only emits it and resets, and its own values go into no
                // bucket; a final partial bucket is never emitted. For example, a step of 3 over
                // 2500 points gives 625 entries, and a step of 1 over 10 points gives 5.
                for (int i = 0; i < gpsLoadedDataPoints; i++) {
                    if (pointCount > 0) {
                        // Lists are filled only by the elements present, so they can be shorter
                        // than the point count and the index checks guard against that. Distances
                        // are cumulative, so a bucket's maximum is its last distance.
                        if ((distSize > 0) && (i < distSize) && (trkDistances.get(i) > maxStepDistance)) {
                            maxStepDistance = trkDistances.get(i);
                        }
                        if ((elevSize > 0) && (i < elevSize) && (trkElevations.get(i) > maxStepElevation)) {
                            maxStepElevation = trkElevations.get(i);
                        }
                        if ((hrSize > 0) && (i < hrSize) && (trkHeartRates.get(i) > maxStepHeartRate)) {
                            maxStepHeartRate = trkHeartRates.get(i);
                        }
                        if ((speedSize > 0) && (i < speedSize)) {
                            Log.d("ContentValues", " Speed Size: " + speedSize + " pts=");
                            if (trkSpeeds.get(i) > maxStepSpeed) {
                                maxStepSpeed = trkSpeeds.get(i);
                            }
                        }
                        pointCount--;
                    } else {
                        gpsLoadedDistances.add((int) maxStepDistance);
                        gpsLoadedElevations.add((int) maxStepElevation);
                        gpsLoadedHeartRates.add((int) maxStepHeartRate);
                        gpsLoadedSpeeds.add((int) maxStepSpeed);
                        pointCount = pointStep;

                        maxStepDistance = 0;
                        maxStepElevation = 0;
                        maxStepHeartRate = 0;
                        maxStepSpeed = 0;
                    }
                } // end of track loop
            } // end of sampled point statistics loop
        }


        // Only names are passed to the laps page, in file order.
        if (loadedWayPoints.size() > 0) {
            loadedWptStrings = new ArrayList<>();
            for (int j = 0; j < loadedWayPoints.size(); j++) {
                loadedWptStrings.add(loadedWayPoints.get(j).getChkPtName());
            }
        }
        pointData = new ArrayList<>();
        if (trackPoints.size() > 0) {
            // Keeps index 0 and then every pointStep-th point: with 2500 points and a step of 3,
            // that is indices 0, 3, … 2496, which is 833 points.
            int pointStep = trackPoints.size() / 1000 + 1; // 1000 pts max
            int pointCount = pointStep;
            for (int i = 0; i < trackPoints.size(); i++) {
                if (pointCount == pointStep) {
                    pointData.add(trackPoints.get(i));
                    pointCount = 1;
                } else { // skip the loadPoint
                    pointCount++;
                }
            }
        }

    }

    /**
     * Truncates to whole seconds and does not wrap hours: 3725400 ms is 3725 s, which prints
     * "01:02:05".
     */
    private String timeString(long timeINmillis) {
        // gpsTime should be milliseconds
        int totalSeconds = (int)(timeINmillis/1000);
        int timeMinuteTotal = totalSeconds / 60;
        int timeSecondsRemainder = totalSeconds % 60;

        int timeHoursTotal = timeMinuteTotal / 60;
        int timeMinuteRemainder = timeMinuteTotal % 60;

        String gpsTimeDisplay = String.format(Locale.US,"%02d:%02d:%02d",
                timeHoursTotal,timeMinuteRemainder, timeSecondsRemainder);

        return gpsTimeDisplay;
    }

    /**
     * Also removes the bitmap with the same base name, assuming a four-character extension, so
     * "ride.gpx" pairs with "ride.bmp". Nothing is deleted until "Yes" is pressed, after which the
     * activity finishes without setting a result.
     */
    public void gpxDelete (View view) {
        final File xmlFile;
        xmlFile = new File(msgGPXFilepath, msgGPXFilename);
        int extPos = msgGPXFilename.length() - 4;
        String msgBMPFilePath = msgGPXFilename.substring(0, extPos) + ".bmp";
        final File msgBmpFile = new File (msgGPXFilepath, msgBMPFilePath);
        final AlertDialog.Builder alertDialogB = new AlertDialog.Builder(this);
        alertDialogB.setMessage ("Are you sure?");

        alertDialogB.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (xmlFile.exists()) {
                    xmlFile.delete();
                }
                if (msgBmpFile.exists()) { msgBmpFile.delete ();}
                finish ();

            }
        });

        // The dialog closes itself; the file and the activity are left as they are.
        alertDialogB.setNegativeButton("No", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog alertDialogW = alertDialogB.create();
        alertDialogW.show();
    }
    /**
     * Result code 1 returns the thinned track and the checkpoints; the spinner shown here is
     * dismissed in onDestroy.
     */
    public void returnTrackPoints (View view) {
        // go to main map for viewing
        setProgressDialog(true); // wait when map is larger

        Intent returnIntent = new Intent();
        returnIntent.putParcelableArrayListExtra("getLoadedTrack", pointData);
        returnIntent.putExtra("getLoadedCPs", checkPoints);

        setResult(1, returnIntent);
        finish();
    }

    /**
     * Result code 2 hands back path and name only when a network is active or connecting;
     * otherwise a message is shown and the activity stays open.
     */
    public void sendStravaLoad (View view) {
        if (checkInternetConnection()) {

            Intent returnIntent = new Intent();
            returnIntent.putExtra("selectedFilePath", msgGPXFilepath);
            returnIntent.putExtra("selectedFileName", msgGPXFilename);

            setResult(2, returnIntent);
            finish();
        } else {
            internetFailDialog("STRAVA:", "File Name: " + msgGPXFilename);
        }
    }

    /**
     * Result code 3 hands back path and name to the caller.
     */
    public void sendGpxShare (View view) {
        // go to main map for sharing
        Intent returnIntent = new Intent();
        returnIntent.putExtra("selectedFilePath", msgGPXFilepath);
        returnIntent.putExtra("selectedFileName", msgGPXFilename);

        setResult(3, returnIntent);
        finish();
    }

    /**
     * Result code 4 hands back path and name to the caller.
     */
    public void addToFavs (View view) {

        Intent returnIntent = new Intent();
        returnIntent.putExtra("selectedFilePath", msgGPXFilepath);
        returnIntent.putExtra("selectedFileName", msgGPXFilename);

        setResult(4, returnIntent);
        finish();
    }

    /**
     * Returns a new bitmap and leaves src unchanged. The logo is scaled so its width is a quarter
     * of the source width and drawn flush in the bottom-right corner: an 800 px source and a 400
     * px logo give a scale of 0.5 and a 200 px logo.
     */
    private static Bitmap logoOverlay(Bitmap src, Bitmap logo) {
        // Scale the logo to a quarter of the source width
        Matrix matrix = new Matrix();
        float scalefactor = ((float)src.getWidth()/4) / (float)logo.getWidth();

        RectF rectI = new RectF(0,0,logo.getWidth(),logo.getHeight());
        RectF rectO = new RectF(0,0,logo.getWidth() * scalefactor ,logo.getHeight() * scalefactor);
        matrix.setRectToRect(rectI, rectO, Matrix.ScaleToFit.CENTER);

        Bitmap scaleLogo = Bitmap.createBitmap(logo, 0, 0, logo.getWidth(), logo.getHeight(), matrix, true);
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, new Matrix(), null);
        canvas.drawBitmap(scaleLogo, src.getWidth()-scaleLogo.getWidth(), src.getHeight()-scaleLogo.getHeight(), null);
        return result;
    }
    /**
     * Draws onto the given bitmap in place, so that bitmap must be mutable. Each line of the
     * string is drawn at x 10, starting at baseline y 60 and moving down by the font's line
     * height, with a text size of 22 times the screen density.
     */
    private Bitmap textOverlay(Bitmap bitmap, String string) {

        Paint paint = new Paint(); // new text paint object
        paint.setColor(0xFF004731); // text colour
        float scale = getResources().getDisplayMetrics().density;
        paint.setTextSize(22 * scale);
        Typeface typeFaceR = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        paint.setTypeface(typeFaceR);
        Canvas canvas = new Canvas(bitmap);
        int yPos = 60;  // yPos is y position for output text

        String[] dataString;
        dataString = string.split("\n");
        for (String s : dataString) {
            canvas.drawText(s, 10, yPos, paint);
            yPos = yPos + (int) (paint.descent() - paint.ascent());
        }
        return bitmap;
    }

    /**
     * True only when an active network exists and is connected or connecting.
     */
    private boolean checkInternetConnection() {
        // Test if internet connection available
        ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * The first argument prefixes the message and the file name is shown on its last line.
     */
    private void internetFailDialog(String stravaEmail, String fileName) {
        // pop up message
        new AlertDialog.Builder(this)
                .setMessage(stravaEmail + " Connection not currently possible!\n" +
                        "Try again later when the internet is available.\n" + fileName)
                .setCancelable(true)
                .setNeutralButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        })
                .show();
    } // end internetFailDialog()
    private void singleMessageDialog(String message) {
        // pop up message
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(true)
                .setNeutralButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        })
                .show();
    } // end singleMessageDialog()

    /**
     * Closes the spinner that returnTrackPoints may have left showing before the activity's window
     * goes.
     */
    @Override
    public void onDestroy() {
        setProgressDialog(false);
        super.onDestroy();
    } // end onDestroy()


    /**
     * Up finishes this activity, and the item is still passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * A fragment is created with the field values as they are at that moment, so they need to
         * be set before the pager asks for pages. Positions outside 0 to 3 return null, and
         * getCount keeps the pager within that range.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.

            switch (position) {
                case 0:
                    // Summary Fragment
                    return DetailsFirstFragment.newInstance(1, msgGPXFilepath, msgGPXFilename,
                            prefMetricUnits,
                            strGPSData,
                            detailsTime,
                            detailsTimeB,
                            detailsDistance,
                            detailsSpeed,
                            detailsSpeedB,
                            detailsEle,
                            detailsEleB,
                            detailsCal,
                            detailsHeart);
                case 1:
                    // Stats Fragment
                    return DetailsSecondFragment.newInstance(2, msgGPXFilepath, msgGPXFilename,
                            prefMetricUnits,
                            gpsLoadedDistances,
                            gpsLoadedElevations,
                            gpsLoadedHeartRates,
                            gpsLoadedSpeeds,
                            gpsLoadedCalories);
                case 2:
                    // GPX file Fragment
                    return DetailsThirdFragment.newInstance(3, msgGPXFilepath, msgGPXFilename,
                            prefStravaConnect,
                            prefEmailShareAddress);
                case 3:
                    // Laps & Waypoints Fragment
                    return DetailsFourthFragment.newInstance(4, msgGPXFilepath, msgGPXFilename,
                            loadedWptStrings);


            }
            return null;
        }

        @Override
        public int getCount() {
            // Show 4 total pages
            return 4;
        }

        /**
         * Titles follow the same page order as getItem.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "SUMMARY";
                case 1:
                    return "STATISTICS";
                case 2:
                    return "GPX-FILE";
                case 3:
                    return "LAPS";
            }
            return null;
        }
    }
}
