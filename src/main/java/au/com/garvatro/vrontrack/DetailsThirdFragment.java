/*
 * Third track-details page: newInstance stores the section number, file path and name, a
 * Strava-connect flag and a shared email address in the argument bundle, and onCreateView inflates
 * its layout and reads some of them back.
 */
package au.com.garvatro.vrontrack;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DetailsThirdFragment extends Fragment {
    // The hosting activity
    TrackDetails activityTrackDetails;

    public static DetailsThirdFragment newInstance(int sectionNumber, String filePath, String fileName, boolean msgStravaConnect, String msgEmailSharedAddress) {
        DetailsThirdFragment fragment = new DetailsThirdFragment();

        Bundle args = new Bundle();

        args.putInt("section_number", sectionNumber);
        args.putString("file_path", filePath);
        args.putString("file_name", fileName);
        args.putBoolean("msgStravaConnect", msgStravaConnect);
        args.putString("msgEmailSharedAddress", msgEmailSharedAddress);

        fragment.setArguments(args);
        return fragment;
    }

    public DetailsThirdFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment3_track_details, container, false);

        // The cast ties this fragment to the TrackDetails activity; any other host throws
        // ClassCastException here.
        activityTrackDetails = (TrackDetails) getActivity();

        // These are read into locals only; the email address is not read back.
        String filePath = getArguments().getString("file_path");
        String fileName = getArguments().getString("file_name");
        boolean stravaConnect = getArguments().getBoolean("msgStravaConnect");

        return rootView;
    }
}
