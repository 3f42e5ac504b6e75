/*
 * Lists items from an ItemCountryAdapter in a single-column RecyclerView, giving the adapter the
 * progress bar from the inflated layout. On tablets it first makes the activity's toolbar the
 * action bar with the countries subtitle. onDestroyView drops the adapter reference.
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

import com.jn.latinartv.MainActivity;
import com.jn.latinartv.R;
import com.jn.latinartv.Utils;
import com.jn.latinartv.adapters.ItemCountryAdapter;

public class CountriesFragment extends Fragment {
    private static final String TAG = "StreamsFragment";
    private ItemCountryAdapter adapter;
    private RecyclerView rvStations;
    private ProgressBar stationProgress;
    private LinearLayoutManager mLayoutManager;

    public CountriesFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {


        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_countries, container, false);


        boolean isTablet = Utils.isTablet(getActivity());
        if (isTablet) {

            // Here the tablet host must be a MainActivity, unlike AllStationsFragment, which casts
            // to CountryActivity; any other host throws ClassCastException.
            Toolbar toolbar = ((MainActivity) getContext()).findViewById(R.id.toolbar);

            ((AppCompatActivity) getContext())
                    .setSupportActionBar(toolbar);
            toolbar.setSubtitle(R.string.pager_countries);

        }

        stationProgress = rootView.findViewById(R.id.progressStream);

        rvStations = rootView.findViewById(R.id.recyclerView);


        adapter = new ItemCountryAdapter(getActivity(), getActivity(), stationProgress);


        // Unlike the other lists here, tablets also get a single column, since no grid layout
        // manager is chosen.
        mLayoutManager = new LinearLayoutManager(getActivity());
        rvStations.setAdapter(adapter);
        rvStations.setLayoutManager(mLayoutManager);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // onCreateView makes a fresh adapter each time, so the old one is released with its view.
        if (adapter != null)
            adapter = null;

        super.onDestroyView();
    }
}
