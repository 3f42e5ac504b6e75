/*
 * Shows the stations of one category as a list, or as a two-column grid on tablets. The category
 * id and name come from the fragment arguments; the id goes to AdapterStations with the activity,
 * the empty view and the progress bar, and the name only to the toolbar subtitle. On tablets the
 * host must be a CountryActivity, since the context is cast to it.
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

import com.jn.latinartv.R;
import com.jn.latinartv.Utils;
import com.jn.latinartv.activities.CountryActivity;
import com.jn.latinartv.adapters.AdapterStations;

public class FragmentStations extends Fragment {
    /**
     * Argument key for the category id; the name is read under the literal "category_name".
     */
    public static final String CATEGORY_ID = "category_id";
    private String catId;
    private String categoryName;
    private ProgressBar stationProgress;
    private RecyclerView rvStations;
    private AdapterStations adapter;
    private LinearLayoutManager mLayoutManager;
    private SharedPreferences sharedPref;

    static final String TAG = "FragmentStations";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without arguments, catId and categoryName stay null, and the null id is what reaches the
        // adapter.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            catId = bundle.getString(CATEGORY_ID);
            categoryName = bundle.getString("category_name");
        }

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_all_stations, container, false);
        stationProgress = root.findViewById(R.id.progressStream);
        rvStations = root.findViewById(R.id.recyclerView);
        View emptyView = root.findViewById(R.id.emptyView);
        adapter = new AdapterStations(getActivity(), catId, getActivity(), emptyView, stationProgress);

        // On tablets the toolbar title is the country name and the subtitle the category name;
        // phones leave the toolbar untouched.
        if (Utils.isTablet(getActivity())) {
            Toolbar toolbar = ((CountryActivity) getContext()).findViewById(R.id.toolbar);
            ((AppCompatActivity)getContext()).setSupportActionBar(toolbar);

            toolbar.setTitle(CountryActivity.COUNTRY_NAME);
            toolbar.setSubtitle(categoryName);

            rvStations.setAdapter(adapter);
            rvStations.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        } else {
            mLayoutManager = new LinearLayoutManager(getActivity());
            rvStations.setAdapter(adapter);
            rvStations.setLayoutManager(mLayoutManager);
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            // Only the reference is dropped; a new adapter is built on the next onCreateView.
            adapter = null;
        }
        super.onDestroyView();
    }
}
