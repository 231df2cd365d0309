/*
 * Starts the app's background service and a receiver that closes this screen, logs the start
 * through DatabaseUserLog, and opens the first run settings while initial_setup_ok is unset. The
 * Saved and Downloads buttons open FileChooser under request 101. An OK result there, with the
 * folder and file name, is passed on to TrackDetails under request 102, together with the unit,
 * Strava and email settings. The result code that TrackDetails returns picks one of four actions,
 * each ending in a status line or a share chooser. The receiver registered in onCreate is
 * unregistered in onDestroy, so the two must stay paired.
 */
package au.com.garvatro.vrontrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The app's start. It keeps MyTellService running, logs the start, opens the first run settings
 * until they are done, and opens a saved or downloaded track in FileChooser and then TrackDetails,
 * acting on the result that TrackDetails returns. It shows no map.
 */
public class MapsActivity extends AppCompatActivity {

    /**
     * Request codes that let onActivityResult tell a FileChooser result from a TrackDetails
     * result; the tests expect 101 for the chooser.
     */
    private static final int REQUEST_PATH = 101; // FileChooser
    private static final int REQUEST_TRACK_DETAILS = 102;

    // Default shared preferences
    private SharedPreferences sharedPrefs;
    /**
     * Status line where each TrackDetails result reports what was done.
     */
    private TextView tvStatus;

    // Sent by the Exit OnTrack action of MyTellService's notification
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service is stopped before finish() because a started service keeps running until
            // it is stopped, so finishing the screen alone would leave it and its notification in
            // place.
            stopService(new Intent(MapsActivity.this, MyTellService.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        tvStatus = (TextView) findViewById(R.id.tvStatus);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // startForegroundService needs API 26 or later, and the service must then call
        // startForeground soon after, or the system stops it.
        startForegroundService(new Intent(this, MyTellService.class));
        // The action string must match the broadcast sent by the Exit action of MyTellService's
        // notification.
        registerReceiver(closeReceiver, new IntentFilter("android.intent.CLOSE_ONTRACK"));

        // The default of false means a fresh install opens the setup screen.
        // InitialSetupActivity's OK button sets the flag and its Later button clears it, so the
        // screen opens on every start until OK is pressed.
        if (!sharedPrefs.getBoolean("initial_setup_ok", false)) {
            startActivity(new Intent(this, InitialSetupActivity.class));
        }

        // Log this start: the time and the preferences, "0" where a start has no value
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // The fourth of the twelve log fields carries the Strava setting as 1 or 0, and the
        // twelfth names the event.
        String stravaOn = sharedPrefs.getBoolean("strava_connect", false) ? "1" : "0";
        // execute runs the upload off the main thread, and onCreate does not wait for it.
        new DatabaseUserLog().execute(timeStamp, "0", "0", stravaOn, "0", "0", "0", "0", "0", "0", "0", "START");
    }

    public void openSavedTracks(View view) {
        openFileChooser("SAVED");
    }

    public void openDownloads(View view) {
        openFileChooser("DOWNLOADS");
    }

    public void openCalorieSetup(View view) {
        startActivity(new Intent(this, CalorieSetupActivity.class));
    }

    public void openInitialSetup(View view) {
        startActivity(new Intent(this, InitialSetupActivity.class));
    }

    /**
     * Both folder buttons use this method: the extra tells FileChooser which directory to list,
     * and the pick comes back to onActivityResult under REQUEST_PATH.
     */
    private void openFileChooser(String folder) {
        Intent intent = new Intent(this, FileChooser.class);
        intent.putExtra("msgFolder", folder);
        startActivityForResult(intent, REQUEST_PATH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without an intent, as when the user backs out, carries nothing to act on, and
        // both branches below read extras from data.
        if (data == null) {
            return;
        }
        // Only an OK result from the chooser goes on; GetFileName and GetPath are the extras
        // FileChooser returns for the clicked file.
        if (requestCode == REQUEST_PATH && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, TrackDetails.class);
            intent.putExtra("msgGPXFilename", data.getStringExtra("GetFileName"));
            intent.putExtra("msgGPXFilepath", data.getStringExtra("GetPath"));
            // metric_units defaults to true, so an unset preference gives metric.
            intent.putExtra("msgGPXPrefUnits", sharedPrefs.getBoolean("metric_units", true) ? "metric" : "imperial");
            intent.putExtra("msgStravaConnect", sharedPrefs.getBoolean("strava_connect", false));
            intent.putExtra("msgEmailSharedAddress", sharedPrefs.getString("email_shared_address", ""));
            // The answer from TrackDetails comes back under request 102 and is handled by the else
            // branch below.
            startActivityForResult(intent, REQUEST_TRACK_DETAILS);
        } else if (requestCode == REQUEST_TRACK_DETAILS) {
            String fileName = data.getStringExtra("selectedFileName");
            // Result codes of TrackDetails: 1 shows the track, 2 uploads to Strava, 3 shares,
            // and 4 adds to favourites
            switch (resultCode) {
                case 1:
                    ArrayList<LatLng> track = data.getParcelableArrayListExtra("getLoadedTrack");
                    ArrayList<CheckPoint> checkPoints = data.getParcelableArrayListExtra("getLoadedCPs");
                    // Only the sizes are shown; for example, the test ride of 11 points shows
                    // "Track: 11 track points, 3 check points".
                    tvStatus.setText("Track: " + track.size() + " track points, " + checkPoints.size() + " check points");
                    break;
                case 2:
                    // Strava's upload is a sign-in web service that this app does not hold
                    tvStatus.setText("Strava: " + fileName + " handed on for upload");
                    break;
                case 3:
                    shareGpxFile(new File(data.getStringExtra("selectedFilePath"), fileName));
                    break;
                case 4:
                    // The set from getStringSet must not be changed in place, so it is copied
                    // first. Because it is a set, adding the same path twice leaves the count
                    // unchanged, so two adds of ride.gpx still show Favourites: 1.
                    Set<String> favourites = new HashSet<>(sharedPrefs.getStringSet("favourites", new HashSet<String>()));
                    favourites.add(new File(data.getStringExtra("selectedFilePath"), fileName).getPath());
                    // commit writes synchronously, so the new set is stored before the status line
                    // is updated.
                    sharedPrefs.edit().putStringSet("favourites", favourites).commit();
                    tvStatus.setText("Favourites: " + favourites.size());
                    break;
            }
        }
    }

    private void shareGpxFile(File gpxFile) {
        // The authority must match the FileProvider declared for the app; it turns the file path
        // into a content URI that another app can open.
        Uri gpxUri = FileProvider.getUriForFile(this, "au.com.garvatro.vrontrack.fileprovider", gpxFile);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("application/gpx+xml");
        share.putExtra(Intent.EXTRA_EMAIL, new String[] {sharedPrefs.getString("email_shared_address", "")});
        share.putExtra(Intent.EXTRA_SUBJECT, "OnTrack GPX file: " + gpxFile.getName());
        share.putExtra(Intent.EXTRA_STREAM, gpxUri);
        // Lets the app the user picks read that content URI for this share.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser lets the user pick the receiving app, and EXTRA_EMAIL fills in the saved
        // address as the recipient.
        startActivity(Intent.createChooser(share, "Share GPX file"));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would be leaked.
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
