/*
 * Drives the TrackDetails activity under Robolectric against GPX files written into the app's
 * external files folder. Each test writes a track, and sometimes a picture, then opens the
 * activity through open() with the extras it reads. It then checks the shown text, graphs, lap
 * list, alert dialogs or the result the activity sets. Buttons and lists on later pager pages are
 * only looked up after showPage has moved the pager there.
 */
package au.com.garvatro.vrontrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackDetailsTest {

    /**
     * The application context comes from Robolectric; dir is both where the tests write their
     * files and the path handed to the activity, so the two always agree.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final File dir = app.getExternalFilesDir(null);

    /**
     * The units extra picks the formatting the assertions expect, such as "km" and "m" for metric
     * or "mi" and "ft" for imperial.
     */
    private TrackDetails open(String fileName, String units) {
        Intent intent = new Intent(app, TrackDetails.class)
                .putExtra("msgGPXFilename", fileName)
                .putExtra("msgGPXFilepath", dir.getPath())
                .putExtra("msgGPXPrefUnits", units)
                .putExtra("msgStravaConnect", true)
                .putExtra("msgEmailSharedAddress", "");
        // setup() takes the activity through create, start and resume, so its summary views are
        // filled in before the first assertion reads them.
        return Robolectric.buildActivity(TrackDetails.class, intent).setup().get();
    }

    private static String text(TrackDetails details, int id) {
        // The cast throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    private static void showPage(TrackDetails details, int page) {
        ((ViewPager) details.findViewById(R.id.container)).setCurrentItem(page);
        // Idling the main looper runs whatever the page change posted before the caller looks up
        // views that live on that page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void summaryInMetric() throws Exception {
        Gpx.ride(dir, "ride.gpx");
        // A 3 by 2 bitmap saved as ride.bmp next to ride.gpx; the width check below proves the
        // activity loaded this file as the track picture.
        try (FileOutputStream bmp = new FileOutputStream(new File(dir, "ride.bmp"))) {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bmp);
        }
        TrackDetails details = open("ride.gpx", "metric");

        assertEquals("ride", text(details, R.id.tvFilename));
        assertEquals("00:10:00", text(details, R.id.detailsTime));
        assertEquals("Moving: 00:10:00", text(details, R.id.detailsTimeB));
        assertEquals("1.11 km", text(details, R.id.detailsDistance));
        assertEquals("6 kph", text(details, R.id.detailsSpeed));
        assertEquals("Avg: 6 kph", text(details, R.id.detailsSpeedB));
        assertEquals("+50 m\n0 m ", text(details, R.id.detailsElevation));
        assertEquals("Gain: 50 m", text(details, R.id.detailsElevationB));
        assertEquals("Calories: 560\n(MET: 8.0)", text(details, R.id.detailsCalories));
        assertEquals("Max: 130", text(details, R.id.detailsHeart));
        ImageView picture = (ImageView) details.findViewById(R.id.ivSavedTrackBMP);
        assertEquals(3, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        // No alert dialog means a valid track with times raises none of the warnings tested in
        // dialogsForTooFewPointsAndNoTime.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void summaryInImperial() throws Exception {
        // The same summary fields as the metric test, now converted: for example the elevation
        // shows "+164 ft" where metric would show metres.
        Gpx.write(dir, "flat.gpx", 11, i -> 100 + 5 * i, null, true);
        TrackDetails details = open("flat.gpx", "imperial");

        assertEquals("0.69 mi", text(details, R.id.detailsDistance));
        assertEquals("4 mph", text(details, R.id.detailsSpeed));
        assertEquals("Avg: 3 mph", text(details, R.id.detailsSpeedB));
        assertEquals("+164 ft\n0 ft ", text(details, R.id.detailsElevation));
        assertEquals("Gain: 164 ft", text(details, R.id.detailsElevationB));
        assertEquals("--", text(details, R.id.detailsHeart));
    }

    @Test
    public void extensionsBeforeTheTrackLeaveTheTrackRead() throws Exception {
        File gpx = Gpx.ride(dir, "ride.gpx");
        // Metadata extensions are placed ahead of the track, and the same distance and calories as
        // summaryInMetric must still come out, so the track is still read in full.
        String text = new String(Files.readAllBytes(gpx.toPath()), "UTF-8").replace("<gpx>",
                "<gpx><metadata><extensions><gpxontrack:calories>560</gpxontrack:calories></extensions></metadata>");
        Files.write(gpx.toPath(), text.getBytes("UTF-8"));
        TrackDetails details = open("ride.gpx", "metric");

        assertEquals("1.11 km", text(details, R.id.detailsDistance));
        assertEquals("Calories: 560\n(MET: 8.0)", text(details, R.id.detailsCalories));
    }

    @Test
    public void statisticsGraphsElevationSpeedAndHeartRate() throws Exception {
        Gpx.ride(dir, "ride.gpx");
        TrackDetails details = open("ride.gpx", "metric");

        GraphView elevation = (GraphView) details.findViewById(R.id.graph);
        GraphView speed = (GraphView) details.findViewById(R.id.graph2);
        assertEquals(View.VISIBLE, elevation.getVisibility());
        assertEquals("Elevation (m)", elevation.getTitle());
        // The graph's highest heart-rate value, 128, is below the "Max: 130" that the summary
        // shows for the same ride, so the graph holds samples rather than every point.
        assertEquals(140.0, elevation.getSeries().get(0).getHighestValueY(), 0);
        assertEquals(128.0, elevation.getSecondScale().getSeries().get(0).getHighestValueY(), 0);
        assertEquals(4.0, elevation.getViewport().getMaxX(false), 0);
        assertEquals("Speed (kph)", speed.getTitle());
        assertEquals(6.0, speed.getSeries().get(0).getHighestValueY(), 0);
        // The banana count is the calories divided by 112: 560 / 112 = 5.0.
        assertEquals("Calories: 5.0 Bananas (1xBanana=112cal)", text(details, R.id.bananaSummary));
    }

    @Test
    public void heartRateIsSampledWithoutElevations() throws Exception {
        // No elevation function is given, yet the heart-rate series still reaches 128, so heart
        // sampling does not depend on elevation data.
        Gpx.write(dir, "noele.gpx", 11, null, i -> 120 + i, true);
        GraphView elevation = (GraphView) open("noele.gpx", "metric").findViewById(R.id.graph);

        assertEquals(128.0, elevation.getSecondScale().getSeries().get(0).getHighestValueY(), 0);
    }

    @Test
    public void longTrackStartingAtZeroElevationBuildsItsGraphs() throws Exception {
        // A thousand points whose elevation and heart rate are zero for the first ten, so the
        // graphs must be built from a track that starts at zero.
        Gpx.write(dir, "long.gpx", 1000, i -> i < 10 ? 0 : 100, i -> i < 10 ? 0 : 150, true);
        TrackDetails details = open("long.gpx", "imperial");

        GraphView elevation = (GraphView) details.findViewById(R.id.graph);
        // the first sample, the furthest of the first two points (110 m), in miles
        assertEquals(0.068, elevation.getSeries().get(0).getLowestValueX(), 0.001);
        assertEquals("Distance (miles)", elevation.getGridLabelRenderer().getHorizontalAxisTitle());
        assertEquals(View.VISIBLE, details.findViewById(R.id.graph2).getVisibility());
    }

    @Test
    public void lapsListTheWaypoints() throws Exception {
        Gpx.ride(dir, "ride.gpx");
        TrackDetails details = open("ride.gpx", "metric");
        // Page 3 of the pager holds the lap list.
        showPage(details, 3);

        ListView laps = (ListView) details.findViewById(R.id.listViewWpts);
        assertEquals(1, laps.getAdapter().getCount());
        // The ride yields exactly one lap, labelled with its time.
        assertEquals("Lap 1 \n          Time 00:05:00", laps.getAdapter().getItem(0));
    }

    @Test
    public void dialogsForTooFewPointsAndNoTime() throws Exception {
        // A single point triggers the too-few-points dialog; the second file has five points
        // written without times and triggers the no-time dialog instead.
        Gpx.write(dir, "short.gpx", 1, i -> 100, null, true);
        open("short.gpx", "metric");
        assertEquals("Insufficient Track Points in GPX File. No Data to Display.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        Gpx.write(dir, "notime.gpx", 5, i -> 100, null, false);
        open("notime.gpx", "metric");
        assertEquals("No Time Data in GPX File. Speeds Cannot be Calculated.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void deleteAfterYesRemovesTheGpxAndItsBitmap() throws Exception {
        File gpx = Gpx.ride(dir, "ride.gpx");
        File bmp = new File(dir, "ride.bmp");
        // An empty file is enough, because only its existence is checked after the delete.
        bmp.createNewFile();
        TrackDetails details = open("ride.gpx", "metric");
        showPage(details, 2);

        details.findViewById(R.id.btnDelete).performClick();
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(sure).getMessage());
        // Confirming with the positive button, then idling the looper, lets the deletion and
        // finish run before the checks.
        sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(gpx.exists());
        assertFalse(bmp.exists());
        assertTrue(details.isFinishing());
    }

    @Test
    public void showOnMapReturnsTheTrackAndCheckPoints() throws Exception {
        Gpx.ride(dir, "ride.gpx");
        TrackDetails details = open("ride.gpx", "metric");
        showPage(details, 2);

        details.findViewById(R.id.btnShowOnMap).performClick();

        // Result code 1 marks the show-on-map return, carrying all 11 track points.
        assertEquals(1, shadowOf(details).getResultCode());
        Intent result = shadowOf(details).getResultIntent();
        assertEquals(11, result.getParcelableArrayListExtra("getLoadedTrack").size());
        // the start, the first kilometre and the end
        assertEquals(3, result.<CheckPoint>getParcelableArrayListExtra("getLoadedCPs").size());
    }

    @Test
    public void stravaShareAndFavouritesReturnTheFile() throws Exception {
        Gpx.ride(dir, "ride.gpx");
        // Result codes 2, 3 and 4 match the buttons by index code - 2: Strava, Share, then
        // Favourite.
        int[] buttons = {R.id.btnStrava, R.id.btnShare, R.id.btnFavourite};
        for (int code = 2; code <= 4; code++) {
            // A fresh activity is opened for each button, so each result code and intent is read
            // on its own.
            TrackDetails details = open("ride.gpx", "metric");
            showPage(details, 2);
            details.findViewById(buttons[code - 2]).performClick();

            assertEquals(code, shadowOf(details).getResultCode());
            assertEquals("ride.gpx", shadowOf(details).getResultIntent().getStringExtra("selectedFileName"));
            assertEquals(dir.getPath(), shadowOf(details).getResultIntent().getStringExtra("selectedFilePath"));
        }
    }

    @Test
    public void stravaOfflineShowsTheConnectionDialog() throws Exception {
        Gpx.ride(dir, "ride.gpx");
        TrackDetails details = open("ride.gpx", "metric");
        showPage(details, 2);
        // The network is removed only after setup, so the Strava click sees no connection; the
        // activity then stays open and shows the connection dialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        details.findViewById(R.id.btnStrava).performClick();

        assertFalse(details.isFinishing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("STRAVA: Connection not currently possible!"));
    }
}
