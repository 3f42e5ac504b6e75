/*
 * Shows a RecyclerView fed by an AdapterStationsGroup built for one category id read from the
 * fragment arguments. The adapter also gets the empty view and progress bar. The category name
 * from the same arguments becomes the toolbar subtitle on tablets. Tablets get a two-column grid
 * and other devices a single column. onDestroyView drops the adapter.
 */
package com.jn.latinartv.fragments;

import android.content.SharedPreferences;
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

import com.jn.latinartv.MainActivity;
import com.jn.latinartv.R;
import com.jn.latinartv.Utils;
import com.jn.latinartv.adapters.AdapterStationsGroup;

public class FragmentGroupId extends Fragment {

    //region View
    public static final String CATEGORY_ID = "category_id";
    static final String TAG = "FragmentStations";
    private RecyclerView rvStations;
    private ProgressBar stationProgress;
    private LinearLayoutManager mLayoutManager;
    private AdapterStationsGroup adapter;
    private SharedPreferences sharedPref;
    /**
     * Filled from the arguments, the id under CATEGORY_ID and the name under the literal key
     * category_name, which has no constant.
     */
    private String categoryName, catId;

    //endregion

    //region Constructor
    public FragmentGroupId() {

    }
    //endregion

    //region Fragment

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        //get views parameter
        Bundle bundle = getArguments();
        // Without arguments, catId and categoryName keep their previous values. On first creation those
        // are null, so the adapter gets a null category and the tablet subtitle is null.
        if (bundle != null) {
            catId = bundle.getString(CATEGORY_ID);
            categoryName = bundle.getString("category_name");
        }

        // Reuses the fragment_all_stations layout, so it needs the same progressStream,
        // recyclerView and emptyView ids.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_all_stations, container, false);

        boolean isTablet = Utils.isTablet(getActivity());

        if (isTablet) {
            // Tablet hosts must be a MainActivity, or the cast throws ClassCastException.
            Toolbar toolbar = ((MainActivity) getContext()).findViewById(R.id.toolbar);
            ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
            toolbar.setSubtitle(categoryName);


        }

        stationProgress = rootView.findViewById(R.id.progressStream);

        rvStations = rootView.findViewById(R.id.recyclerView);

        View emptyView = rootView.findViewById(R.id.emptyView);

        adapter = new AdapterStationsGroup(getActivity(), catId, getActivity(), emptyView, stationProgress);

        // Built on every device but used only off tablets, where the grid below replaces it.
        mLayoutManager = new LinearLayoutManager(getActivity());
        rvStations.setAdapter(adapter);

        if (isTablet) {
            final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);

            rvStations.setLayoutManager(gridLayoutManager);
        } else {

            rvStations.setLayoutManager(mLayoutManager);
        }


        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Each onCreateView makes a fresh adapter, so the old one goes with its view.
        if (adapter != null)
            adapter = null;

        super.onDestroyView();
    }

    //endregion


}
