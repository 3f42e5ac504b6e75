/*
 * Shows the HistoryManager's station list with a FavsRadioAdapter in the favourites layout. A tap
 * opens the station detail screen and logs an analytics event. A swipe removes the station from
 * the history, and a Snackbar offers to undo it at the old position. RefreshListGui copies the
 * manager's list into the adapter and runs on creation, on resume, on pull-to-refresh and after
 * each remove or undo. Unlike FragmentFav, it uses no ad wrapper.
 */
package com.jn.latinartv.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jn.latinartv.FavouriteManager;
import com.jn.latinartv.HistoryManager;
import com.jn.latinartv.LatinaRtvApp;
import com.jn.latinartv.MainActivity;
import com.jn.latinartv.R;
import com.jn.latinartv.Utils;
import com.jn.latinartv.activities.RadioDetailActivity;
import com.jn.latinartv.adapters.FavsRadioAdapter;
import com.jn.latinartv.data.DataRadioStation;
import com.jn.latinartv.interfaces.OnItemClickListener;

/**
 * Recently played stations
 */

public class FragmentHistory extends Fragment {

    private final static String TAG = "FragmentStarred";

    private FavsRadioAdapter adapter;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView rvStations;
    private ProgressBar stationProgress;
    private FavouriteManager favouriteManager;

    /**
     * Source of the list shown and target of swipe removals; taken from the application object in
     * onCreateView.
     */
    private HistoryManager historyManager;

    private SwipeRefreshLayout swipeRefreshLayout;

    private FirebaseAnalytics mFirebaseAnalytics;

    public FragmentHistory() {

    }

    //region Instance Methodes
    void onStationClick(DataRadioStation station) {
        // Same steps as FragmentFav's click handler: open the detail screen by id, then log
        // station_click with the station name.
        Intent intent = RadioDetailActivity.getIntent(getContext(), station.id);
        getContext().startActivity(intent);
        final Bundle bundle = new Bundle();
        bundle.putString("station_name", station.name);
        mFirebaseAnalytics.logEvent("station_click", bundle);
    }

    /**
     * Needs onCreateView to have run, since it uses adapter and stationProgress without null
     * checks; only the swipe layout is checked.
     */
    protected void RefreshListGui() {

        // Passes null as the first argument where FragmentFav passes itself.
        adapter.updateList(null, historyManager.listStations);

        stationProgress.setVisibility(View.GONE);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    //endregion

    //region Fragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final FragmentActivity activity = getActivity();
        final LatinaRtvApp app = (LatinaRtvApp) activity.getApplication();

        historyManager = app.getHistoryManager();
        favouriteManager = app.getFavouriteManager();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        // Shares stations_fragmentfav with FragmentFav, so both depend on the progressStation,
        // recycler_view and swiperefresh ids.
        final View rootView = inflater.inflate(R.layout.stations_fragmentfav, container, false);

        final  boolean isTablet = Utils.isTablet(getActivity());
        if (isTablet) {

            // Tablet hosts must be a MainActivity, or the cast throws ClassCastException.
            Toolbar toolbar = ((MainActivity) getContext()).findViewById(R.id.toolbar);
            ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
            toolbar.setSubtitle(R.string.pager_history);

        }
        stationProgress = rootView.findViewById(R.id.progressStation);

        rvStations = rootView.findViewById(R.id.recycler_view);

        adapter = new FavsRadioAdapter(getActivity(), R.layout.list_stations_fav, stationProgress);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onStationClick(DataRadioStation station) {
                FragmentHistory.this.onStationClick(station);
            }

            @Override
            public void onStationSwiped(final DataRadioStation station) {
                // remove hands back the station's old position for the undo below; each Snackbar
                // keeps its own station and position.
                final int oldPos = historyManager.remove(station.id);
                RefreshListGui();
                final Snackbar snackbar = Snackbar.make(rvStations, R.string.notify_station_removed_from_list,
                        Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.action_station_removed_from_list_undo,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                historyManager.restore(station, oldPos);
                                RefreshListGui();
                            }
                        });
                snackbar.setActionTextColor(Color.GREEN);
                snackbar.setDuration(Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        });


        mLayoutManager = new LinearLayoutManager(getActivity());
        rvStations.setAdapter(adapter);
        // Swipe removal is turned on after the adapter is attached, the reverse of FragmentFav's
        // order.
        adapter.enableItemRemoval(rvStations);

        if (isTablet) {
            final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
            rvStations.setLayoutManager(gridLayoutManager);
        } else {
            rvStations.setLayoutManager(mLayoutManager);
        }

        swipeRefreshLayout = rootView.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                // A pull only reruns RefreshListGui, which also stops the refresh spinner.
                RefreshListGui();
            }
        });

        RefreshListGui();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The manager's list may have changed on another screen.
        RefreshListGui();
    }

    @Override
    public void onDestroy() {
        // Here super.onDestroy runs before the adapter is detached, whereas FragmentFav detaches
        // first.
        super.onDestroy();
        // Detaching the adapter lets it unregister its receiver.
        rvStations.setAdapter(null);
        // Clearing the field after detaching leaves this fragment holding no reference to the
        // adapter.
        if (adapter != null)
            adapter = null;
    }

    //endregion
}
