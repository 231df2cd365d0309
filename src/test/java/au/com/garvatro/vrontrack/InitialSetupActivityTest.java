/*
 * Robolectric tests of the first run settings screen. Both buttons save the units, voice and
 * Strava choices to the default preferences and finish the screen. Only OK sets initial_setup_ok,
 * the flag MapsActivity checks to decide whether to open this screen again.
 */
package au.com.garvatro.vrontrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitialSetupActivityTest {

    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void okSavesTheSettingsAndMarksSetupDone() {
        InitialSetupActivity setup = Robolectric.buildActivity(InitialSetupActivity.class).setup().get();
        ((Spinner) setup.findViewById(R.id.unitsSelect)).setSelection(1);
        ((Switch) setup.findViewById(R.id.swVoice)).setChecked(false);
        ((Switch) setup.findViewById(R.id.swStrava)).setChecked(true);

        setup.findViewById(R.id.btnSetupOK).performClick();

        // Spinner position 1 is imperial, stored as metric_units false.
        assertFalse(prefs.getBoolean("metric_units", true));
        assertFalse(prefs.getBoolean("voice_progress", true));
        assertTrue(prefs.getBoolean("strava_connect", false));
        assertTrue(prefs.getBoolean("initial_setup_ok", false));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void laterShowsAndSavesTheSettingsButLeavesSetupUnmarked() {
        // Stored settings the screen must show; initial_setup_ok starts as true so the test can
        // show that Later clears it.
        prefs.edit().putBoolean("metric_units", false).putBoolean("strava_connect", true)
                .putBoolean("initial_setup_ok", true).commit();
        InitialSetupActivity setup = Robolectric.buildActivity(InitialSetupActivity.class).setup().get();
        // The voice switch is on when no value is stored.
        assertEquals(1, ((Spinner) setup.findViewById(R.id.unitsSelect)).getSelectedItemPosition());
        assertTrue(((Switch) setup.findViewById(R.id.swVoice)).isChecked());
        ((Spinner) setup.findViewById(R.id.unitsSelect)).setSelection(0);

        setup.findViewById(R.id.btnSetupLater).performClick();

        // Each getBoolean default is the opposite of the expected value, so an assert fails if its
        // key was never written.
        assertTrue(prefs.getBoolean("metric_units", false));
        assertTrue(prefs.getBoolean("voice_progress", false));
        assertTrue(prefs.getBoolean("strava_connect", false));
        assertFalse(prefs.getBoolean("initial_setup_ok", true));
        assertTrue(setup.isFinishing());
    }
}
