/*
 * Shows update items from ItemUpdatesAdapter, given the activity, the empty view and the progress
 * bar, as a vertical list on phones and a two-column grid on tablets. On tablets the host is cast
 * to MainActivity so its toolbar becomes the action bar with the updates subtitle.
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

import com.jn.latinartv.MainActivity;
import com.jn.latinartv.R;
import com.jn.latinartv.Utils;
import com.jn.latinartv.adapters.ItemUpdatesAdapter;

public class UpdatesFragment extends Fragment {
    private static final String TAG = "StreamsFragment";
    private ItemUpdatesAdapter adapter;
    private LinearLayoutManager mLayoutManager;
    private ProgressBar stationProgress;
    private RecyclerView rvStations;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_updates, container, false);
        stationProgress = root.findViewById(R.id.progressStream);
        View emptyView = root.findViewById(R.id.emptyView);

        rvStations = root.findViewById(R.id.recyclerView);
        adapter = new ItemUpdatesAdapter(getActivity(), getActivity(),
                emptyView, stationProgress);

        // Besides the subtitle, only the layout manager differs between tablets and phones; phones
        // leave the toolbar as it is.
        if (Utils.isTablet(getActivity())) {
            Toolbar toolbar = ((MainActivity)getContext()).findViewById(R.id.toolbar);
            ((AppCompatActivity)getContext()).setSupportActionBar(toolbar);

            toolbar.setSubtitle(R.string.pager_updates);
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
