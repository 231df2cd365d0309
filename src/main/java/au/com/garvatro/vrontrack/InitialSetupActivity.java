package au.com.garvatro.vrontrack;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

/**
 * First run settings screen. OK marks setup as done; Later saves the same values but leaves setup
 * unmarked.
 */
public class InitialSetupActivity extends AppCompatActivity {

    // Default shared preferences
    private SharedPreferences sharedPrefs;
    // values read from the shared preferences
    private boolean prefInitialSetupOK = false;
    private boolean prefMetricUnits = true;
    private boolean prefVoiceProgress = true;
    private boolean prefStravaConnect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get preference values
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefInitialSetupOK = sharedPrefs.getBoolean("initial_setup_ok", false);
        prefMetricUnits = sharedPrefs.getBoolean("metric_units", true);
        prefVoiceProgress = sharedPrefs.getBoolean("voice_progress", true);
        prefStravaConnect = sharedPrefs.getBoolean("strava_connect", false);

        setContentView(R.layout.activity_initial_setup);

        // Get objects from the layout id's
        Spinner spnUnits = (Spinner) findViewById(R.id.unitsSelect);
        Switch swVoice = (Switch) findViewById(R.id.swVoice);
        Switch swStrava = (Switch) findViewById(R.id.swStrava);

        // Set views from the data read in from the settings file
        if (prefMetricUnits) {
            // Spinner position 0 means metric and any other position means imperial; the save
            // methods use the same mapping.
            spnUnits.setSelection(0);
        } else {
            spnUnits.setSelection(1);
        }
        swVoice.setChecked(prefVoiceProgress);
        swStrava.setChecked(prefStravaConnect);
    }

    public void OK_SaveInitialSettings (View v) {
        // Get objects from the layout id's
        Spinner spnUnits = (Spinner) findViewById(R.id.unitsSelect);
        Switch swVoice = (Switch) findViewById(R.id.swVoice);
        Switch swStrava = (Switch) findViewById(R.id.swStrava);

        // Save the settings file
        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

        // Values for metric units
        if (spnUnits.getSelectedItemPosition() == 0)
        {
            sharedPrefsEditor.putBoolean("metric_units", true);
        }
        else
        {
            sharedPrefsEditor.putBoolean("metric_units", false);
        }
        sharedPrefsEditor.putBoolean("voice_progress", swVoice.isChecked());
        sharedPrefsEditor.putBoolean("strava_connect", swStrava.isChecked());
        sharedPrefsEditor.putBoolean("initial_setup_ok", true);
        // commit writes synchronously before finish, so the next screen reads the new values.
        sharedPrefsEditor.commit();

        // Finished initial setup
        finish();
    }

    public void Later_SaveInitialSettings (View v) {
        // Get objects from the layout id's
        Spinner spnUnits = (Spinner) findViewById(R.id.unitsSelect);
        Switch swVoice = (Switch) findViewById(R.id.swVoice);
        Switch swStrava = (Switch) findViewById(R.id.swStrava);

        // Save the settings file
        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

        // Values for metric units
        if (spnUnits.getSelectedItemPosition() == 0)
        {
            sharedPrefsEditor.putBoolean("metric_units", true);
        }
        else
        {
            sharedPrefsEditor.putBoolean("metric_units", false);
        }
        sharedPrefsEditor.putBoolean("voice_progress", swVoice.isChecked());
        sharedPrefsEditor.putBoolean("strava_connect", swStrava.isChecked());

        // setup is not marked as done so it is offered again later
        sharedPrefsEditor.putBoolean("initial_setup_ok", false);
        sharedPrefsEditor.commit();

        finish();
    }

}
