/*
 * End-to-end Robolectric tests of MapsActivity. Each run starts a local user log that the app's
 * HTTPS requests reach, starts MapsActivity, and drives FileChooser and TrackDetails by hand. Each
 * screen's result is fed back through receiveResult, so MapsActivity's onActivityResult runs as it
 * would on a device. Started activities and services are read back from the shadows in order, and
 * each getNext call consumes one of them.
 */
package au.com.garvatro.vrontrack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import userlog.UserLogServer;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Each test gets fresh preferences, so a test stores what it needs before calling start().
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private Path rows;
    private UserLogServer userLog;

    @Before
    public void startUserLog() throws Exception {
        rows = Files.createTempFile("userlog", ".tsv");
        // Each test gets a new row file and log, stopped in stopUserLog so the next test starts
        // clean.
        userLog = startUserLog(rows);
    }

    @After
    public void stopUserLog() throws Exception {
        userLog.stop();
    }

    /** Starts the user-log stand-in, points the app's HTTPS at it and trusts its certificate. */
    static UserLogServer startUserLog(Path rows) throws Exception {
        UserLogServer server = UserLogServer.start(0, rows);
        server.proxyThisJvm();
        return server;
    }

    private MapsActivity start() {
        // Marking setup as done keeps InitialSetupActivity from starting, so the next started
        // activity is the one the test triggers.
        prefs.edit().putBoolean("initial_setup_ok", true).commit();
        return Robolectric.buildActivity(MapsActivity.class).setup().get();
    }

    /** Picks ride.gpx from the saved tracks, as a user does, and returns the TrackDetails intent. */
    private Intent pickRide(MapsActivity maps) throws Exception {
        // The file is written before the click, so FileChooser finds it when it lists the folder.
        Gpx.ride(app.getExternalFilesDir(null), "ride.gpx");
        maps.findViewById(R.id.btnSavedTracks).performClick();
        IntentForResult chooserIntent = shadowOf(maps).getNextStartedActivityForResult();
        // 101 is REQUEST_PATH; the same intent is passed back to receiveResult so that the result
        // matches this request.
        assertEquals(101, chooserIntent.requestCode);
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, chooserIntent.intent).setup().get();
        // The ride is the last row of the saved list.
        shadowOf(chooser.getListView()).performItemClick(chooser.getListAdapter().getCount() - 1);
        shadowOf(maps).receiveResult(chooserIntent.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // onActivityResult started TrackDetails with startActivityForResult, so its intent is the
        // next started activity.
        return shadowOf(maps).getNextStartedActivity();
    }

    /** Runs TrackDetails on the intent, clicks a GPX-FILE button and hands its result back. */
    private void detailsButton(MapsActivity maps, Intent detailsIntent, int button) {
        TrackDetails details = Robolectric.buildActivity(TrackDetails.class, detailsIntent).setup().get();
        ((ViewPager) details.findViewById(R.id.container)).setCurrentItem(2);
        // The buttons sit on the third page; idling the main looper lets that page's views be
        // created before the click.
        shadowOf(Looper.getMainLooper()).idle();
        details.findViewById(button).performClick();
        // The TrackDetails result code, set by the clicked button, reaches the switch in
        // onActivityResult.
        shadowOf(maps).receiveResult(detailsIntent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
    }

    private static String status(MapsActivity maps) {
        return ((TextView) maps.findViewById(R.id.tvStatus)).getText().toString();
    }

    @Test
    public void firstStartOpensSetupStartsTheServiceAndLogsTheStart() throws Exception {
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        CountDownLatch logged = new CountDownLatch(1);
        // AsyncTask's execute queues tasks on the serial executor, so this latch opens only after
        // the log task queued ahead of it has run, and its row is in the file.
        AsyncTask.SERIAL_EXECUTOR.execute(logged::countDown);
        assertTrue(logged.await(10, TimeUnit.SECONDS));

        // Preferences are fresh here, so the setup screen opens.
        assertEquals(InitialSetupActivity.class.getName(), shadowOf(maps).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MyTellService.class.getName(), shadowOf(maps.getApplication()).getNextStartedService().getComponent().getClassName());
        String[] entry = Files.readAllLines(rows).get(0).split("\t");
        // Index 11 is the event name and index 3 the Strava setting.
        assertEquals("START", entry[11]);
        assertEquals("0", entry[3]);

        // With setup marked as done, a second start opens no activity.
        assertEquals(null, shadowOf(start()).getNextStartedActivity());
    }

    @Test
    public void pickedFileOpensTrackDetailsInTheUnitsOfTheSettings() throws Exception {
        prefs.edit().putBoolean("strava_connect", true).putString("email_shared_address", "me@example.com").commit();
        MapsActivity maps = start();

        Intent details = pickRide(maps);
        assertEquals(TrackDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("ride.gpx", details.getStringExtra("msgGPXFilename"));
        assertEquals(app.getExternalFilesDir(null).toString(), details.getStringExtra("msgGPXFilepath"));
        // metric_units is unset, so the units default to metric; after it is set to false, a
        // second pick asks for imperial.
        assertEquals("metric", details.getStringExtra("msgGPXPrefUnits"));
        assertTrue(details.getBooleanExtra("msgStravaConnect", false));
        assertEquals("me@example.com", details.getStringExtra("msgEmailSharedAddress"));

        prefs.edit().putBoolean("metric_units", false).commit();
        assertEquals("imperial", pickRide(maps).getStringExtra("msgGPXPrefUnits"));
    }

    @Test
    public void trackDetailsResultsShowStravaShareAndAddToFavourites() throws Exception {
        prefs.edit().putString("email_shared_address", "me@example.com").commit();
        MapsActivity maps = start();
        Intent details = pickRide(maps);

        detailsButton(maps, details, R.id.btnShowOnMap);
        // The 11 track points come from Gpx.ride; the check point count is the number TrackDetails
        // returns for that file.
        assertEquals("Track: 11 track points, 3 check points", status(maps));

        detailsButton(maps, details, R.id.btnStrava);
        assertEquals("Strava: ride.gpx handed on for upload", status(maps));

        detailsButton(maps, details, R.id.btnShare);
        // Sharing starts a chooser that wraps the ACTION_SEND intent.
        Intent chooser = shadowOf(maps).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertArrayEquals(new String[] {"me@example.com"}, share.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri gpx = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", gpx.getScheme());
        // Reading the content URI returns the GPX text, so the FileProvider URI resolves to the
        // saved file.
        assertTrue(new String(app.getContentResolver().openInputStream(gpx).readAllBytes(), "UTF-8").contains("<trkseg>"));

        detailsButton(maps, details, R.id.btnFavourite);
        // Adding the same path a second time still leaves one favourite, because the set drops
        // duplicates.
        detailsButton(maps, details, R.id.btnFavourite);
        assertEquals("Favourites: 1", status(maps));
        assertTrue(prefs.getStringSet("favourites", null).contains(new File(app.getExternalFilesDir(null), "ride.gpx").getPath()));
    }

    @Test
    public void exitFromTheNotificationStopsTheServiceAndCloses() {
        MapsActivity maps = start();

        app.sendBroadcast(new Intent("android.intent.CLOSE_ONTRACK"));
        // Broadcasts are delivered on the main looper, so it is idled before the receiver's effect
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MyTellService.class.getName(), shadowOf(maps.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(maps.isFinishing());
    }
}
