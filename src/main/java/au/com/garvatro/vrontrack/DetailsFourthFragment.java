/*
 * Lists a saved track's waypoints as lines of text on the fourth tab. newInstance stores the
 * waypoint strings in the argument Bundle, and onCreateView reads them back and binds them to a
 * ListView.
 */
package au.com.garvatro.vrontrack;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Details fragment for fourth tab
 * Uses a ListView
 */
public class DetailsFourthFragment extends Fragment {


    // Returns a new instance of this fragment
    public static DetailsFourthFragment newInstance(int sectionNumber, String filePath, String fileName, ArrayList<String> gpx_waypoints) {
        DetailsFourthFragment fragD1 = new DetailsFourthFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putString("file_path",filePath);
        args.putString("file_name",fileName);
        // The waypoints are stored as a string ArrayList so the Bundle can hold them and restore
        // them if the fragment is recreated.
        args.putStringArrayList("gpx_waypoints",gpx_waypoints);
        fragD1.setArguments(args);
        return fragD1;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View viewD4 = inflater.inflate(R.layout.fragment4_track_details, container, false);

        String file_path;
        String file_name;
        ArrayList<String> gpx_waypoints = null;
        // Get the values from the bundle
        file_path = getArguments().getString("file_path");
        file_name = getArguments().getString("file_name");
        gpx_waypoints = getArguments().getStringArrayList("gpx_waypoints");

        ListView lv = (ListView) viewD4.findViewById(R.id.listViewWpts);
        // With no waypoint list, the ListView gets no adapter and stays empty.
        if (gpx_waypoints != null) {
            // Each string becomes one row, drawn with the listitem_laps layout and written into
            // its list_content TextView; the adapter uses the application context.
            ArrayAdapter<String> MyAdapter = new ArrayAdapter<>(getActivity().getApplicationContext(),R.layout.listitem_laps,R.id.list_content,gpx_waypoints);
            lv.setAdapter(MyAdapter);
        }

        return viewD4;
    }
}
