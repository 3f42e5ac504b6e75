/*
 * Shows groups from AdapterGroup, given the activity, the empty view and the progress bar, in a
 * vertical list on every device. On tablets the host is cast to MainActivity so its toolbar
 * becomes the action bar with the specials subtitle; both branches attach the same adapter.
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
import com.jn.latinartv.adapters.AdapterGroup;

public class GroupsFragment extends Fragment {
    private static final String TAG = "GroupsFragment";
    private AdapterGroup adapter;
    private LinearLayoutManager mLayoutManager;
    private ProgressBar stationProgress;
    private RecyclerView rvStations;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_groups, container, false);
        stationProgress = root.findViewById(R.id.progressGroup);
        View emptyView = root.findViewById(R.id.emptyView);
        adapter = new AdapterGroup(getActivity(), getActivity(), emptyView, stationProgress);

        rvStations = root.findViewById(R.id.recyclerView);

        // On tablets this cast needs a MainActivity host, or a ClassCastException follows.
        if (Utils.isTablet(getActivity())) {
            Toolbar toolbar = ((MainActivity)getContext()).findViewById(R.id.toolbar);
            ((AppCompatActivity)getContext()).setSupportActionBar(toolbar);

            toolbar.setSubtitle(R.string.pager_specials);

            rvStations.setAdapter(adapter);
        } else {
            rvStations.setAdapter(adapter);
        }

        mLayoutManager = new LinearLayoutManager(getActivity());
        rvStations.setLayoutManager(mLayoutManager);

        return root;
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            // Only the reference is dropped; the adapter is rebuilt on the next onCreateView.
            adapter = null;
        }
        super.onDestroyView();
    }
}
