/*
 * Builds the second track-details page: two line charts of a loaded track, elevation and speed
 * against distance, each with the heart rate on a second scale, plus a calorie total expressed in
 * bananas. newInstance packs the per-sample lists and the unit choice into the argument bundle,
 * and onCreateView reads them back, converts metres to kilometres or miles, and fills the charts.
 * The distance list supplies the x value for the sample at the same index in each of the other
 * lists. The fields carry state across both chart passes, so the heart-rate maximum found while
 * building the elevation chart is still set when the speed chart is built.
 */
package au.com.garvatro.vrontrack;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.ArrayList;

public class DetailsSecondFragment extends Fragment {
    // returns a new instance of this fragment for the given section number.
    public static DetailsSecondFragment newInstance(int sectionNumber, String filePath, String fileName, boolean prefMetricUnits,
                                                    ArrayList<Integer> gps_loaded_distances, ArrayList<Integer> gps_loaded_elevations, ArrayList<Integer> gps_loaded_heartrates, ArrayList<Integer> gps_loaded_speeds, double gps_loaded_calories) {
        DetailsSecondFragment fragment = new DetailsSecondFragment();

        // Everything the page draws travels in this bundle, so it comes back with the fragment's
        // arguments; the file path, file name and section number are stored, but onCreateView does
        // not read them.
        Bundle args = new Bundle();

        args.putInt("section_number", sectionNumber);
        args.putString("file_path", filePath);
        args.putString("file_name", fileName);
        args.putBoolean("pref_metric_units",prefMetricUnits);
        args.putIntegerArrayList("gps_loaded_distances", gps_loaded_distances);
        args.putIntegerArrayList("gps_loaded_elevations", gps_loaded_elevations);
        args.putIntegerArrayList("gps_loaded_heartrates", gps_loaded_heartrates);
        args.putIntegerArrayList("gps_loaded_speeds", gps_loaded_speeds);
        args.putDouble("gps_loaded_calories", gps_loaded_calories);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Upper x-axis bounds in display distance units, each set by the rounding step after its
     * chart's loop.
     */
    double maxXScaleEle = 0;
    double maxXScaleSpd = 0;
    /**
     * Multiplier from kilometres to the display unit: 1 for metric, 0.621371 for miles.
     */
    double distConv = 1;
    /**
     * Largest non-zero heart rate seen; it is not reset between the two chart passes, so a value
     * of zero after both means no sample had a heart rate and the red series is left off.
     */
    int maxHRData = 0;
    /**
     * Loop counter kept as a field; each loop leaves it equal to its list size, which the axis
     * step then uses to reach the last sample.
     */
    int i = 0;

    public DetailsSecondFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment2_track_details, container, false);

        boolean tempPrefMetricUnits = getArguments().getBoolean("pref_metric_units");
        ArrayList<Integer> distances = getArguments().getIntegerArrayList("gps_loaded_distances");
        ArrayList<Integer> elevations = getArguments().getIntegerArrayList("gps_loaded_elevations");
        ArrayList<Integer> heartrates = getArguments().getIntegerArrayList("gps_loaded_heartrates");
        ArrayList<Integer> speeds = getArguments().getIntegerArrayList("gps_loaded_speeds");
        double calories = getArguments().getDouble("gps_loaded_calories");

        // ELEVATION GRAPH
        GraphView elevation_graph = (GraphView) rootView.findViewById(R.id.graph);
        // Both charts start hidden and are shown only when their lists hold data, so an empty
        // track leaves blank space instead of an empty axis.
        elevation_graph.setVisibility(View.INVISIBLE);

        // SPEED GRAPH
        GraphView speed_graph = (GraphView) rootView.findViewById(R.id.graph2);
        speed_graph.setVisibility(View.INVISIBLE);

        // UNITS CONVERTER FOR IMPERIAL
        if (tempPrefMetricUnits) {
            distConv = 1;
        } else {
            // Miles per kilometre; distances are divided by 1000 first, so 5000 m plots at 5 ×
            // 0.621371 ≈ 3.11.
            distConv = 0.621371;
        }

        // ELEVATION AND HEARTRATE
        if (distances.size() >0 && elevations.size() >0) {
            // The seed point is only drawn if the first sample is zero.
            DataPoint point = new DataPoint(distances.get(0) / 1000.0 * distConv, elevations.get(0));
            DataPoint pointHR = new DataPoint(distances.get(0) / 1000.0 * distConv, heartrates.get(0));
            // One slot per elevation sample; the loop reads heartrates and distances at the same
            // index, and every slot is filled, either with a new point or with the last one.
            DataPoint[] series1 = new DataPoint[elevations.size()];
            DataPoint[] series1HR = new DataPoint[heartrates.size()];
            for (i = 0; i < elevations.size(); i++) {
                // zero values repeat the previous point
                if (elevations.get(i) != 0)
                {
                    point = new DataPoint(distances.get(i) / 1000.0 * distConv, elevations.get(i));
                    series1[i] = point;
                }
                else
                {
                    series1[i] = point;
                }
                // A zero heart rate also repeats the last good point; if the track starts at zero,
                // the seed point is repeated.
                if (heartrates.get(i) != 0)
                {
                    pointHR = new DataPoint(distances.get(i) / 1000.0 * distConv, heartrates.get(i));
                    series1HR[i] = pointHR;
                    if (heartrates.get(i) > maxHRData)
                    {
                        maxHRData = heartrates.get(i);
                    }
                }
                else
                {
                    series1HR[i] = pointHR;
                }
            }
            // round the x axis up to the next multiple of 4
            maxXScaleEle = (int) (distances.get(i - 1) / 1000.0 * distConv);
            // Continuing the example: 9 / 4 = 2.25 → 2, then (2 + 1) × 4 = 12 km, while 5 miles
            // gives 8. A value already on a multiple, such as 8, still moves up to 12, so the last
            // point never sits on the right edge.
            maxXScaleEle = ((int)(maxXScaleEle / 4) + 1) * 4;

            LineGraphSeries<DataPoint> series = new LineGraphSeries<DataPoint>(series1);
            LineGraphSeries<DataPoint> seriesHR = new LineGraphSeries<DataPoint>(series1HR);
            elevation_graph.addSeries(series);
            elevation_graph.getViewport().setXAxisBoundsManual(true);
            elevation_graph.getViewport().setMinX(0);
            elevation_graph.getViewport().setMaxX(maxXScaleEle);
            if (tempPrefMetricUnits) {
                elevation_graph.setTitle("Elevation (m)");
            }
            else {
                elevation_graph.setTitle("Elevation (ft)");
            }
            elevation_graph.setTitleColor(Color.YELLOW);
            series.setColor(Color.YELLOW);
            series.setThickness(2);
            elevation_graph.getLegendRenderer().setVisible(false);
            // The heart-rate line is added only if some sample was non-zero, so tracks without
            // heart-rate data show a single series.
            if (maxHRData > 0)
            {
                elevation_graph.getSecondScale().addSeries(seriesHR);
                elevation_graph.getSecondScale().setMinY(0);
                // A fixed 0 to 220 range, so both charts share the same heart-rate scale whatever
                // the track's peak.
                elevation_graph.getSecondScale().setMaxY(220);
                elevation_graph.getGridLabelRenderer().setVerticalLabelsSecondScaleColor(Color.RED);
                seriesHR.setColor(Color.RED);
                seriesHR.setThickness(2);
            }
            elevation_graph.getLegendRenderer().setAlign(LegendRenderer.LegendAlign.TOP);
            GridLabelRenderer gridLabelRenderer = elevation_graph.getGridLabelRenderer();
            if (tempPrefMetricUnits) {
                gridLabelRenderer.setHorizontalAxisTitle("Distance (km)");
            }
            else
            {
                gridLabelRenderer.setHorizontalAxisTitle("Distance (miles)");
            }
            elevation_graph.setVisibility(View.VISIBLE);
        }

        // SPEED AND HEARTRATE
        if (distances.size() >0 && speeds.size() >0) {
            // Speed has no zero handling: every sample, zeros included, becomes its own point, and
            // this initial value is replaced at index 0.
            DataPoint pointSpd = new DataPoint(distances.get(0), speeds.get(0));
            DataPoint pointHR = new DataPoint(distances.get(0) / 1000.0 * distConv, heartrates.get(0));
            DataPoint[] series1 = new DataPoint[speeds.size()];
            DataPoint[] series1HR = new DataPoint[heartrates.size()];
            // Heart rate is handled as in the elevation pass, repeating the last non-zero point
            // for zero samples.
            for (i = 0; i < speeds.size(); i++) {
                pointSpd = new DataPoint(distances.get(i) / 1000.0 * distConv, speeds.get(i));
                series1[i] = pointSpd;
                if (heartrates.get(i) != 0)
                {
                    pointHR = new DataPoint(distances.get(i) / 1000.0 * distConv, heartrates.get(i));
                    series1HR[i] = pointHR;
                    if (heartrates.get(i) > maxHRData)
                    {
                        maxHRData = heartrates.get(i);
                    }
                }
                else
                {
                    series1HR[i] = pointHR;
                }
            }
            // round the x axis up to the next multiple of 4
            maxXScaleSpd = (int) (distances.get(i - 1) / 1000.0 * distConv);
            maxXScaleSpd = ((int)(maxXScaleSpd / 4) + 1) * 4;

            LineGraphSeries<DataPoint> series = new LineGraphSeries<DataPoint>(series1);
            LineGraphSeries<DataPoint> seriesHR = new LineGraphSeries<DataPoint>(series1HR);
            speed_graph.addSeries(series);
            speed_graph.getViewport().setXAxisBoundsManual(true);
            speed_graph.getViewport().setMinX(0);
            speed_graph.getViewport().setMaxX(maxXScaleSpd);
            if (tempPrefMetricUnits) {
                speed_graph.setTitle("Speed (kph)");
            }
            else {
                speed_graph.setTitle("Speed (mph)");
            }
            speed_graph.setTitleColor(Color.GREEN);
            series.setColor(Color.GREEN);
            series.setThickness(2);
            speed_graph.getLegendRenderer().setVisible(false);
            // maxHRData still holds the result of the elevation pass, so this check is true if
            // either pass found a heart rate.
            if (maxHRData > 0)
            {
                speed_graph.getSecondScale().addSeries(seriesHR);
                speed_graph.getSecondScale().setMinY(0);
                speed_graph.getSecondScale().setMaxY(220);
                speed_graph.getGridLabelRenderer().setVerticalLabelsSecondScaleColor(Color.RED);
                seriesHR.setColor(Color.RED);
                seriesHR.setThickness(2);
            }
            GridLabelRenderer gridLabelRenderer = speed_graph.getGridLabelRenderer();
            if (tempPrefMetricUnits) {
                gridLabelRenderer.setHorizontalAxisTitle("Distance (km)");
            }
            else
            {
                gridLabelRenderer.setHorizontalAxisTitle("Distance (miles)");
            }
            speed_graph.setVisibility(View.VISIBLE);
        }

        // Calories Banana Summary
        TextView summaryText = (TextView) rootView.findViewById(R.id.bananaSummary);
        // One banana counts as 112 calories, so 560 calories gives 5.0.
        double bananas = (calories/112);

        // Show Animated Bananas
        // Find the view by its id
        View bananaBar = rootView.findViewById(R.id.bananaBar);
        // banana lp
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -2);
        // The left margin grows by 40 dp per banana, so 5 bananas at 320 dpi (2 px per dp) put the
        // bar 400 px in; the top margin is a fixed 380 dp. The -1 and -2 above are MATCH_PARENT
        // width and WRAP_CONTENT height.
        layoutParams.setMargins((int) (bananas*convertDpToPixel(40)), (int) convertDpToPixel(380), 0, 0);
        bananaBar.setLayoutParams(layoutParams);

        // The bar is positioned even when calories are zero, but the summary text is replaced only
        // for a positive total.
        if (calories > 0) {
            summaryText.setText("Calories: " + String.format("%.1f",bananas) + " Bananas (1xBanana=112cal)");
        }

        return rootView;
    }

    public static float convertPixelsToDp(float px){
        // densityDpi / 160 is the pixels per dp, since 160 dpi is one pixel per dp; the result is
        // rounded to a whole number and returned as a float, so at 480 dpi 90 px gives 30.
        return Math.round(px / (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
    }
    public static float convertDpToPixel(float dp){
        // Inverse of the method above, using the system display metrics: at 480 dpi, 40 dp gives
        // 120 px.
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
    }
}
