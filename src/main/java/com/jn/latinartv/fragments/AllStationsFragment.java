/*
 * Shows stations in a RecyclerView. onCreateView inflates the layout, builds an AdapterStations
 * and hands it the empty view and progress bar. It lays the list out as a two-column grid on
 * tablets or a single column otherwise. On tablets it also makes the activity's toolbar the action
 * bar and sets its subtitle. onDestroyView drops the adapter, which the next onCreateView
 * rebuilds.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jn.latinartv.R;
import com.jn.latinartv.Utils;
import com.jn.latinartv.activities.CountryActivity;
import com.jn.latinartv.adapters.AdapterStations;

public class AllStationsFragment extends Fragment {
    private static final String TAG = "StreamsFragment";
    private AdapterStations adapter;
    private RecyclerView rvStations;
    private ProgressBar stationProgress;
    private LinearLayoutManager mLayoutManager;

    public AllStationsFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_all_stations, container, false);

        boolean isTablet = Utils.isTablet(getActivity());


        stationProgress = rootView.findViewById(R.id.progressStream);

        View emptyView = rootView.findViewById(R.id.emptyView);


        rvStations = rootView.findViewById(R.id.recyclerView);


        // A new adapter is made for each view, with null as its second argument and the activity
        // passed as both the first and third.
        adapter = new AdapterStations(getActivity(), null, getActivity(), emptyView, stationProgress);


        if (isTablet) {

            // On tablets the host must be a CountryActivity holding a view with id toolbar, or the
            // cast throws ClassCastException.
            Toolbar toolbar = ((CountryActivity) getContext()).findViewById(R.id.toolbar);

            ((AppCompatActivity) getContext())
                    .setSupportActionBar(toolbar);
            toolbar.setSubtitle(R.string.pager_all);


            rvStations.setAdapter(adapter);
            final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
            rvStations.setLayoutManager(gridLayoutManager);
        } else {
            mLayoutManager = new LinearLayoutManager(getActivity());
            rvStations.setAdapter(adapter);
            rvStations.setLayoutManager(mLayoutManager);
        }


        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Drops the adapter with the view; onCreateView always builds a new one, so nothing here
        // reuses it.
        if (adapter != null)
            adapter = null;

        super.onDestroyView();
    }
}
