/*
 * Robolectric tests of the calorie settings screen. They drive its MET slider, example spinner,
 * weight field and the OK and Cancel buttons, then read the labels and the default shared
 * preferences. Each test starts from fresh preferences, so the defaults are 80 kg and a MET of 8.0
 * unless a test stores other values first. Stored values are whole numbers: the weight in
 * kilograms, and the MET as the slider's progress, which is ten times the value shown.
 */
package au.com.garvatro.vrontrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalorieSetupActivityTest {

    /**
     * The same default preferences the activity writes, read back to check what OK or Cancel
     * stored.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static String text(CalorieSetupActivity setup, int id) {
        return ((TextView) setup.findViewById(id)).getText().toString();
    }

    /**
     * Background color of the MET value, which the test expects to change with the value.
     */
    private static int background(CalorieSetupActivity setup) {
        return ((ColorDrawable) setup.findViewById(R.id.METValue).getBackground()).getColor();
    }

    @Test
    public void metSliderAndExamplesSetTheMetValue() {
        // setup() takes the activity through create, start and resume, so the views hold their
        // initial values.
        CalorieSetupActivity setup = Robolectric.buildActivity(CalorieSetupActivity.class).setup().get();
        SeekBar slider = (SeekBar) setup.findViewById(R.id.METValueSlider);
        assertEquals("8.0", text(setup, R.id.METValue));
        assertEquals(0xFFFFA500, background(setup));

        // Progress 5 reads back as 20, so the slider has a floor of 20, and the label shows
        // progress divided by ten: 20 gives 2.0.
        slider.setProgress(5);
        assertEquals(20, slider.getProgress());
        assertEquals("2.0", text(setup, R.id.METValue));
        assertEquals(0xFF0000FF, background(setup));

        ((Spinner) setup.findViewById(R.id.METExamples)).setSelection(3);
        // Picking the fourth example moves the slider to 60, shown as 6.0 with its own color.
        assertEquals(60, slider.getProgress());
        assertEquals("6.0", text(setup, R.id.METValue));
        assertEquals(0xFFFFFF00, background(setup));

        setup.findViewById(R.id.btnCalorieOK).performClick();
        // The MET is saved as the progress, 60, not as 6.0.
        assertEquals(60, prefs.getInt("met_value", 0));
    }

    @Test
    public void weightIsShownAndSavedInKilograms() {
        CalorieSetupActivity setup = Robolectric.buildActivity(CalorieSetupActivity.class).setup().get();
        // With no stored weight and metric units, the field shows 80 and the unit kg.
        assertEquals("80", text(setup, R.id.UserWeight));
        assertEquals(" kg", text(setup, R.id.WeightUnits));
        ((TextView) setup.findViewById(R.id.UserWeight)).setText("72");
        ((CheckBox) setup.findViewById(R.id.checkAdjustMETonSave)).setChecked(true);

        setup.findViewById(R.id.btnCalorieOK).performClick();

        assertEquals(72, prefs.getInt("weight_kg", 0));
        // The adjust checkbox is saved under checkadjust_metval.
        assertTrue(prefs.getBoolean("checkadjust_metval", false));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void weightIsShownInPoundsAndStoredInKilograms() {
        prefs.edit().putBoolean("metric_units", false).putInt("weight_kg", 70).commit();
        CalorieSetupActivity setup = Robolectric.buildActivity(CalorieSetupActivity.class).setup().get();
        // The stored 70 kg is shown as 154 lb, a factor of 2.2; entering 176 lb then saves 176 /
        // 2.2 = 80 kg.
        assertEquals("154", text(setup, R.id.UserWeight));
        assertEquals(" lb", text(setup, R.id.WeightUnits));
        ((TextView) setup.findViewById(R.id.UserWeight)).setText("176");

        setup.findViewById(R.id.btnCalorieOK).performClick();

        assertEquals(80, prefs.getInt("weight_kg", 0));
    }

    @Test
    public void emptyWeightKeepsTheStoredOneAndDecimalWeightIsSaved() {
        // An empty field on OK keeps this stored 70 instead of writing a new weight.
        prefs.edit().putInt("weight_kg", 70).commit();
        CalorieSetupActivity setup = Robolectric.buildActivity(CalorieSetupActivity.class).setup().get();
        ((TextView) setup.findViewById(R.id.UserWeight)).setText("");
        ((SeekBar) setup.findViewById(R.id.METValueSlider)).setProgress(120);

        setup.findViewById(R.id.btnCalorieOK).performClick();

        assertEquals(70, prefs.getInt("weight_kg", 0));
        assertEquals(120, prefs.getInt("met_value", 0));
        assertTrue(setup.isFinishing());

        // A second screen reading the same preferences; an entry of 72.5 is saved as the whole
        // number 72.
        setup = Robolectric.buildActivity(CalorieSetupActivity.class).setup().get();
        ((TextView) setup.findViewById(R.id.UserWeight)).setText("72.5");
        setup.findViewById(R.id.btnCalorieOK).performClick();
        assertEquals(72, prefs.getInt("weight_kg", 0));
    }

    @Test
    public void cancelSavesNothing() {
        CalorieSetupActivity setup = Robolectric.buildActivity(CalorieSetupActivity.class).setup().get();
        ((SeekBar) setup.findViewById(R.id.METValueSlider)).setProgress(120);
        ((TextView) setup.findViewById(R.id.UserWeight)).setText("60");

        setup.findViewById(R.id.btnCalorieCancel).performClick();

        // Cancel finishes without writing either key, so both stay absent from the fresh
        // preferences.
        assertFalse(prefs.contains("met_value"));
        assertFalse(prefs.contains("weight_kg"));
        assertTrue(setup.isFinishing());
    }
}
