/*
 * Shows the favourite stations held by the FavouriteManager that the application object supplies.
 * onCreateView wires a FavsRadioAdapter whose click callback opens the station detail screen and
 * logs an analytics event, and whose swipe callback removes the station and offers an undo through
 * a Snackbar. Logged-in users whose role is Premium get the plain adapter, and everyone else gets
 * it wrapped in an ad adapter. RefreshListGui pushes the manager's current list into the adapter
 * and runs on creation, on resume, on pull-to-refresh and after each remove or undo.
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
import com.jn.latinartv.LatinaRtvApp;
import com.jn.latinartv.MainActivity;
import com.jn.latinartv.R;
import com.jn.latinartv.Utils;
import com.jn.latinartv.activities.RadioDetailActivity;
import com.jn.latinartv.adapters.AppodealWrapperAdapter;
import com.jn.latinartv.adapters.FavsRadioAdapter;
import com.jn.latinartv.data.DataRadioStation;
import com.jn.latinartv.interfaces.IAdapterRefreshable;
import com.jn.latinartv.interfaces.OnItemClickListener;
import com.jn.latinartv.network.login.SessionManager;

/**
 * Stations fragmentfav
 */

public class FragmentFav extends Fragment implements IAdapterRefreshable {

    private final static String TAG = "FragmentFav";

    /**
     * Taken from the application object in onCreateView rather than built here; its listStations
     * is what RefreshListGui shows.
     */
    private FavouriteManager favouriteManager;
    private FavsRadioAdapter adapter;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView rvStations;
    private ProgressBar stationProgress;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FirebaseAnalytics mFirebaseAnalytics;
    private AppodealWrapperAdapter appodealWrapperAdapter;
    private SessionManager sessionManager;


    public FragmentFav() {

    }

    /**
     * Starts RadioDetailActivity with the station's id, then logs a station_click event carrying
     * the station name; getContext() must be non-null, so this works only while the fragment is
     * attached.
     */
    void onStationClick(DataRadioStation station){
        Intent intent = RadioDetailActivity.getIntent(getContext(), station.id);
        getContext().startActivity(intent);
        final Bundle bundle = new Bundle();
        bundle.putString("station_name", station.name);
        mFirebaseAnalytics.logEvent("station_click", bundle);
    }

    @Override
    public void RefreshListGui() {

        // The fragment passes itself as the first argument, while FragmentHistory passes null
        // here.
        adapter.updateList(FragmentFav.this, favouriteManager.listStations);

        stationProgress.setVisibility(View.GONE);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //init Session manager
        sessionManager = new SessionManager(getActivity());

        final FragmentActivity activity = getActivity();
        final LatinaRtvApp app = (LatinaRtvApp) activity.getApplication();

        favouriteManager = app.getFavouriteManager();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        View rootView = inflater.inflate(R.layout.stations_fragmentfav, container, false);


        stationProgress = rootView.findViewById(R.id.progressStation);

        rvStations = rootView.findViewById(R.id.recycler_view);

        adapter = new FavsRadioAdapter(getActivity(), R.layout.list_stations_fav, stationProgress);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onStationClick(DataRadioStation station) {
                FragmentFav.this.onStationClick(station);
            }

            @Override
            public void onStationSwiped(final DataRadioStation station) {
                // remove returns the station's former position, which the undo action below hands
                // back to restore.
                final int oldPos = favouriteManager.remove(station.id);
                RefreshListGui();
                final Snackbar snackbar = Snackbar.make(rvStations, R.string.notify_station_removed_from_list,
                        Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.action_station_removed_from_list_undo,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The undo closes over station and oldPos from this swipe, so each
                                // Snackbar restores only its own station.
                                favouriteManager.restore(station, oldPos);
                                RefreshListGui();
                            }
                        });
                snackbar.setActionTextColor(Color.GREEN);
                snackbar.setDuration(Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        });
        // The ad wrapper is always built, even for Premium users who never see it, so onDestroy
        // always has one to release. One from an earlier view is released here.
        if (appodealWrapperAdapter != null) appodealWrapperAdapter.destroyNativeAds();
        appodealWrapperAdapter = new AppodealWrapperAdapter(adapter, getActivity(), 7);
        // Item removal is enabled on the RecyclerView before either adapter is set on it below.
        adapter.enableItemRemoval(rvStations);


        final boolean isTablet = Utils.isTablet(getActivity());

        if (isTablet) {

            Toolbar toolbar = ((MainActivity) getContext()).findViewById(R.id.toolbar);

            ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
            toolbar.setSubtitle(R.string.pager_fav);


            // fetchUserRole is read only when isLogin is true, and the role must equal "Premium"
            // exactly, case included, to skip the ad wrapper.
            if (sessionManager.isLogin() && sessionManager.fetchUserRole().equals("Premium")) {
                rvStations.setAdapter(adapter);
            } else {
                rvStations.setAdapter(appodealWrapperAdapter);
            }

            // Tablets show two columns; the same Premium check picks the adapter in both branches.
            final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
            rvStations.setLayoutManager(gridLayoutManager);
        } else {
            mLayoutManager = new LinearLayoutManager(getActivity());
            if (sessionManager.isLogin() && sessionManager.fetchUserRole().equals("Premium")) {
                rvStations.setAdapter(adapter);
            } else {
                rvStations.setAdapter(appodealWrapperAdapter);
            }

            rvStations.setLayoutManager(mLayoutManager);
        }


        swipeRefreshLayout = rootView.findViewById(R.id.swiperefresh);
        // A pull only reruns RefreshListGui, which also stops the refresh spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                RefreshListGui();
            }
        });

        // Fills the list at once so the progress bar is hidden before the view is returned.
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
        // Detaching the adapter lets it unregister its receiver.
        rvStations.setAdapter(null);
        if (adapter != null)
            adapter = null;

        if (appodealWrapperAdapter != null) {
            // Runs in onDestroy, not onDestroyView, so ads from the last view live until the
            // fragment itself is destroyed; a view rebuilt in between frees its predecessor's ads
            // in onCreateView.
            appodealWrapperAdapter.destroyNativeAds();
        }

        super.onDestroy();
    }

}
