/*
 * Shows the summary tab of a saved track: a picture of the route and text fields for time,
 * distance, speed, elevation, calories and heart rate. newInstance packs all the values as
 * preformatted strings into the fragment's argument Bundle. onCreateView reads them back by key,
 * loads a .bmp next to the track file if one exists, and copies each string into its TextView.
 * Keeping the values as arguments rather than fields lets the framework recreate the fragment with
 * the same data.
 */
package au.com.garvatro.vrontrack;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * Details fragment for first tab
 * Uses a basic view
 */
public class DetailsFirstFragment extends Fragment {


    // Returns a new instance of this fragment
    public static DetailsFirstFragment newInstance(int sectionNumber, String filePath, String fileName, boolean prefMetricUnits,
                                                   String track_gpx_data, String details_time, String details_time_b,
                                                   String details_distance, String details_speed_avg, String details_speed_max,
                                                   String details_elevation_up, String details_elevation_max, String details_cal,
                                                   String details_heart) {
        // Build the fragment through this factory so that the Bundle keys match those read in
        // onCreateView.
        DetailsFirstFragment fragD1 = new DetailsFirstFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putString("file_path",filePath);
        args.putString("file_name",fileName);
        args.putBoolean("pref_metric_units",prefMetricUnits);
        args.putString("track_gpx_data",track_gpx_data);
        args.putString("details_time",details_time);
        args.putString("details_time_b",details_time_b);
        args.putString("details_distance",details_distance);
        // Keys do not always match the parameter names. Average and maximum speed go under
        // details_speed and details_speed_b, and elevation gain and maximum go under details_ele
        // and details_ele_b; onCreateView must use the same keys.
        args.putString("details_speed",details_speed_avg);
        args.putString("details_speed_b",details_speed_max);
        args.putString("details_ele",details_elevation_up);
        args.putString("details_ele_b",details_elevation_max);
        args.putString("details_cal",details_cal);
        args.putString("details_heart",details_heart);
        fragD1.setArguments(args);
        return fragD1;

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View viewD1 = inflater.inflate(R.layout.fragment1_track_details, container, false);

        String file_path;
        String file_name;

        String track_gpx_data;

        String details_time;
        String details_time_b;
        String details_distance;
        String details_speed_avg;
        String details_speed_max;
        String details_elevation_up;
        String details_elevation_max;
        String details_cal;
        String details_heart;

        // Get the values from the bundle
        file_path = getArguments().getString("file_path");
        // file_name is required, because a null value throws when its length is taken below.
        file_name = getArguments().getString("file_name");
        track_gpx_data = getArguments().getString("track_gpx_data");

        details_time = getArguments().getString("details_time");
        details_time_b = getArguments().getString("details_time_b");
        details_distance = getArguments().getString("details_distance");
        details_speed_avg = getArguments().getString("details_speed");
        details_speed_max = getArguments().getString("details_speed_b");
        details_elevation_up = getArguments().getString("details_ele");
        details_elevation_max = getArguments().getString("details_ele_b");
        details_cal = getArguments().getString("details_cal");
        details_heart = getArguments().getString("details_heart");

        // Load the track bitmap from .bmp file
        ImageView trackbmp = (ImageView) viewD1.findViewById(R.id.ivSavedTrackBMP);
        // Construct the .bmp filename
        int dotIndex = file_name.length() - 4;
        // The last four characters of the name are treated as the extension and swapped for .bmp.
        // For example, "run1.gpx" (length 8) gives dotIndex 4 and so "run1.bmp". Math.max keeps
        // the cut at zero for names under four characters, so "ab" becomes ".bmp" instead of
        // throwing.
        int endIndex = Math.max(0, dotIndex);
        String trackbmpFilename = file_name.substring(0, endIndex) + ".bmp";
        // The bitmap is looked up in the same directory as the track file.
        File dirF = new File(file_path, trackbmpFilename);
        // Load the bitmap file if it exists
        if ( dirF.exists() ) {
            // When no such file exists, this block is skipped and the ImageView keeps whatever its
            // layout defines.
            Bitmap fileBitMap = BitmapFactory.decodeFile(dirF.toString());
            trackbmp.setImageBitmap(fileBitMap);
        }

        // One TextView variable is reused as a handle while each string is copied into its view; a
        // null argument displays as empty text.
        TextView textV = (TextView) viewD1.findViewById(R.id.detailsTime);
        textV.setText(details_time);
        textV = (TextView) viewD1.findViewById(R.id.detailsTimeB);
        textV.setText(details_time_b);
        textV = (TextView) viewD1.findViewById(R.id.detailsDistance);
        textV.setText(details_distance);
        textV = (TextView) viewD1.findViewById(R.id.detailsSpeed);
        textV.setText(details_speed_avg);
        textV = (TextView) viewD1.findViewById(R.id.detailsSpeedB);
        textV.setText(details_speed_max);
        textV = (TextView) viewD1.findViewById(R.id.detailsElevation);
        textV.setText(details_elevation_up);
        textV = (TextView) viewD1.findViewById(R.id.detailsElevationB);
        textV.setText(details_elevation_max);
        textV = (TextView) viewD1.findViewById(R.id.detailsCalories);
        textV.setText(details_cal);
        textV = (TextView) viewD1.findViewById(R.id.detailsHeart);
        textV.setText(details_heart);

        return viewD1;
    }
}
