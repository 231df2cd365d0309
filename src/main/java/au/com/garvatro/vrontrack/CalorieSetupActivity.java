package au.com.garvatro.vrontrack;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Settings screen for calorie estimation: a MET intensity and the user's body weight, both stored
 * in the default shared preferences.
 */
public class CalorieSetupActivity extends AppCompatActivity {

    private SharedPreferences sharedPrefs;

    // Set the default prefs values
    private int  prefMETValue_x10  = 80;
    /**
     * Weight is always stored in kilograms; pounds exist only in the text box.
     */
    private int  prefWeightKG      = 80;
    private boolean prefMetricUnits = true;
    private boolean prefCheckAdjustMETVal = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calorie_setup);

        // Find the views
        final SeekBar METseekbar = (SeekBar) findViewById(R.id.METValueSlider);
        final Spinner METexamples = (Spinner) findViewById(R.id.METExamples);
        final TextView mv = (TextView) findViewById(R.id.METValue);
        final EditText userWeight = (EditText) findViewById(R.id.UserWeight);
        final TextView weightUnits = (TextView) findViewById(R.id.WeightUnits);
        final CheckBox checkAdjustMETonSave = (CheckBox) findViewById(R.id.checkAdjustMETonSave);

        // Get the default shared prefs
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // MET is kept as an int scaled by ten so one decimal place fits a SeekBar progress, e.g.
        // 65 means 6.5.
        prefMETValue_x10 = sharedPrefs.getInt("met_value", 80);
        prefWeightKG = sharedPrefs.getInt("weight_kg", 80);
        prefMetricUnits = sharedPrefs.getBoolean("metric_units", true);
        prefCheckAdjustMETVal = sharedPrefs.getBoolean("checkadjust_metval", false);

        // Set the seekbar value (stored as MET x10, e.g. 80 => 8.0)
        double METval = ((double)prefMETValue_x10) / 10;
        mv.setText(String.valueOf(METval));
        METseekbar.setProgress(prefMETValue_x10);
        seekbarColourRating(METval);

        checkAdjustMETonSave.setChecked(prefCheckAdjustMETVal);

        // Set the default weight displayed (in KG or LB)
        if (prefMetricUnits) {
            userWeight.setText(String.valueOf(prefWeightKG));
            weightUnits.setText(" kg");
        }
        else{
            // Convert stored kilograms to pounds for display, truncating: 80 kg shows as 176 lb.
            userWeight.setText(String.valueOf((int)(prefWeightKG * 2.20462)));
            weightUnits.setText(" lb");
        }

        // The listener only updates prefMETValue_x10; nothing is written until the OK handler
        // runs.
        METseekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keep the value to a minimium of 2.0 MET
                if ( progress < 20 ) {
                    // Forcing the progress back fires this listener again with 20, which then
                    // passes the check.
                    METseekbar.setProgress(20);
                    progress = 20;
                }
                // Show the value to the user in the textbox
                double METval = ((double)progress) / 10;
                mv.setText(String.valueOf(METval));
                seekbarColourRating(METval);
                prefMETValue_x10 = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Spinner click listener
        METexamples.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if ( position > 0 ) {
                    // Spinner entries map to even MET values: position 1 is 2.0, position 3 is
                    // 6.0; position 0 is left as a prompt and changes nothing.
                    int METVal = position * 2;
                    mv.setText(String.valueOf(METVal));
                    // Setting the progress also fires the SeekBar listener, which is what stores
                    // the new value in prefMETValue_x10.
                    METseekbar.setProgress(METVal * 10);
                    seekbarColourRating(METVal);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }


        });

    }

    /**
     * Colours the MET label by band: below 4 blue, below 6 green, below 8 yellow, below 10 orange,
     * otherwise red. The red band keeps whatever text colour was set before.
     */
    public void seekbarColourRating( double METval )
    {
        SeekBar METseekbar = (SeekBar) findViewById(R.id.METValueSlider);
        TextView mv = (TextView) findViewById(R.id.METValue);

        if ( METval < 4.0 ) {
            mv.setBackgroundColor(0xFF0000FF);  // Blue
            mv.setTextColor(0xFFFFFFFF);        // Text White
        } else if ( METval < 6.0 ) {
            mv.setBackgroundColor(0xFF00FF00);  // Green
            mv.setTextColor(0xFF000000);        // Text Black
        } else if ( METval < 8.0 ) {
            mv.setBackgroundColor(0xFFFFFF00);  // Yellow
            mv.setTextColor(0xFF000000);        // Text Black
        } else if ( METval < 10.0 ) {
            mv.setBackgroundColor(Color.parseColor("#FFA500")); // Orange
            mv.setTextColor(0xFFFFFFFF);        // Text White
        }else{
            mv.setBackgroundColor(0xFFFF0000);  // Red
        }

    }

    /*
    Interface call - Save Calorie Settings to shared prefs
    Retrieve the values from the MET seek bar and the
    weight user entry box
     */
    public void OK_SaveCalorieSettings(View view) {

        // Grab the prefs editor from the sharedPrefs
        SharedPreferences.Editor editor = sharedPrefs.edit();

        // Grab the new MET Value from seekbar (prefMETValue_x10)
        editor.putInt("met_value", prefMETValue_x10);

        // Grab the user weight from the EditText
        final EditText userWeight = (EditText) findViewById(R.id.UserWeight);
        // A decimal entry is cut to a whole number; an empty or unreadable one keeps the stored
        // weight.
        final CheckBox checkAdjustMETonSave = (CheckBox) findViewById(R.id.checkAdjustMETonSave);

        editor.putBoolean("checkadjust_metval", checkAdjustMETonSave.isChecked());

        // Save Settings using correct Units
        try {
            if (prefMetricUnits) {
                // KG units
                prefWeightKG = (int) Double.parseDouble(userWeight.getText().toString());

            } else {
                // LB units - save as KG
                prefWeightKG = (int) Double.parseDouble(userWeight.getText().toString());
                // Pounds to kilograms in integer maths, rounding up by one: 176 lb gives 17600000 /
                // 220462 = 79, plus 1 = 80. Multiplying by 100000 first keeps precision but overflows
                // int above about 21474 lb.
                prefWeightKG = (prefWeightKG * 100000 / 220462) +1;
            }
        } catch (NumberFormatException e) {
            // prefWeightKG keeps the weight read from the settings
        }

        editor.putInt("weight_kg", prefWeightKG);

        // Do it
        editor.commit();

        // commit() writes synchronously, so the values are stored before the screen closes.
        finish();
    }

    /*
    Interface call - Cancel Calorie Settings
     */
    public void Cancel_CalorieSettings(View view) {

        finish();

    }

}
