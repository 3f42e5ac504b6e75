/*
 * Lists stream types from AdapterStreams, which gets only the activity and the progress bar, in a
 * vertical list. On tablets the host is cast to CountryActivity so its toolbar becomes the action
 * bar with the types subtitle. onDestroyView only drops the adapter reference.
 */
package com.jn.latinartv.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jn.latinartv.R;
import com.jn.latinartv.Utils;
import com.jn.latinartv.activities.CountryActivity;
import com.jn.latinartv.adapters.AdapterStreams;

public class StreamsFragment extends Fragment {
    private static final String TAG = "StreamsFragment";
    private AdapterStreams adapter;
    private LinearLayoutManager mLayoutManager;
    private ProgressBar stationProgress;
    private RecyclerView rvStations;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_streams, container, false);
        // On tablets this fragment needs a CountryActivity host, or the cast throws a
        // ClassCastException.
        if (Utils.isTablet(getActivity())) {
            Toolbar toolbar = ((CountryActivity)getContext()).findViewById(R.id.toolbar);
            ((AppCompatActivity)getContext()).setSupportActionBar(toolbar);

            toolbar.setSubtitle(R.string.pager_types);
        }
        stationProgress = root.findViewById(R.id.progressStream);
        rvStations = root.findViewById(R.id.recyclerView);
        adapter = new AdapterStreams(getActivity(), stationProgress);
        mLayoutManager = new LinearLayoutManager(getActivity());
        rvStations.setAdapter(adapter);
        rvStations.setLayoutManager(mLayoutManager);

        return root;
    }

    @Override
    public void onDestroyView() {
        // The adapter is rebuilt on the next onCreateView.
        if (adapter != null) {
            adapter = null;
        }
        super.onDestroyView();
    }
}
