/*
 * Shows station search results in a RecyclerView and fetches them from the API one page at a time.
 * The constructor asks for the first page, and binding the last row asks for the next one.
 * loadNextPage uses mCanLoadMore both as a lock against overlapping requests and as an
 * end-of-results flag. Each non-empty page is appended to stationsList, the page counter advances,
 * and a posted notifyDataSetChanged refreshes the rows. An empty page, a non-OK status or a
 * failure stops paging for good, and the empty view appears only if nothing was loaded. Tapping a
 * row opens the station's detail screen.
 */
package com.jn.latinartv.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jn.latinartv.FavouriteManager;
import com.jn.latinartv.HistoryAudioManager;
import com.jn.latinartv.HistoryManager;
import com.jn.latinartv.LatinaRtvApp;
import com.jn.latinartv.LoadStationId;
import com.jn.latinartv.PlayerServiceUtil;
import com.jn.latinartv.R;
import com.jn.latinartv.Utils;
import com.jn.latinartv.activities.RadioDetailActivity;
import com.jn.latinartv.data.DataRadioStation;
import com.jn.latinartv.network.APIClient;
import com.jn.latinartv.network.login.SessionManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdapterSearch extends RecyclerView.Adapter<AdapterSearch.mViewholder> {

    private DataRadioStation selectedStation;
    private Drawable stationImagePlaceholder;
    final String TAG = "AdapterStations";
    private FirebaseAnalytics mFirebaseAnalytics;
    private FavouriteManager favouriteManager;
    private HistoryAudioManager historyAudioManager;
    private HistoryManager historyManager;
    private int resourceId;
    private ProgressDialog itsProgressLoading;
    private List<DataRadioStation> stationsList;
    private FragmentActivity activity;
    private APIClient client;
    /**
     * Page index sent with the search request. It starts at 0 and grows by one only after a
     * non-empty page arrives, so a failed page is never skipped past.
     */
    private int mPagesLoaded = 0;
    private View mEmptyView;
    /**
     * Rows bound beyond size minus this offset trigger a load. With 20 rows, 20 - 2 = 18, so only
     * position 19 qualifies.
     */
    private static final int PRE_LOADING_PAGE_OFFSET = 2;
    private ProgressBar mProgress;
    /**
     * False both while a request is in flight and once paging has ended. A new request is made
     * only when it is true.
     */
    private boolean mCanLoadMore;
    private LoadStationId stationLoader;
    private final LayoutInflater mInflater;
    private final SessionManager sessionManager;
    private String mSearch;

    /**
     * Sets activity first because getContext returns it, and SessionManager needs that context.
     * setCanLoadMore(true) must come before loadNextPage, which would otherwise return at once; it
     * also hides the empty view during the first load. mProgress and mEmptyView are touched right
     * away, so they must already exist.
     */
    public AdapterSearch(FragmentActivity activity, String search, Context context, View mEmptyView, ProgressBar mProgress) {
        this.activity = activity;
        LatinaRtvApp app = (LatinaRtvApp) activity.getApplication();
        favouriteManager = app.getFavouriteManager();
        historyManager = app.getHistoryManager();
        historyAudioManager = app.getHistoryAudioManager();
        stationImagePlaceholder = ContextCompat.getDrawable(activity, R.drawable.placeholder);
        this.mEmptyView = mEmptyView;
        this.client = new APIClient();
        this.mProgress = mProgress;
        sessionManager = new SessionManager(getContext());
        stationsList = new ArrayList<>();
        mInflater = LayoutInflater.from(context);
        setCanLoadMore(true);
        this.mSearch = search;
        loadNextPage();
    }

    /**
     * The empty view is shown only when paging has stopped with no rows. An empty first page shows
     * it; an empty fifth page after 80 rows leaves it hidden.
     */
    public void setCanLoadMore(boolean canLoadMore) {
        mCanLoadMore = canLoadMore;
        if (!mCanLoadMore && stationsList.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else mEmptyView.setVisibility(View.INVISIBLE);
    }

    @NonNull
    @Override
    public mViewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = mInflater.inflate(R.layout.list_search, parent, false);
        return new mViewholder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull mViewholder holder, final int position) {
        final DataRadioStation station = stationsList.get(position);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        // Request the next page when binding gets close to the end of the list
        if (position > stationsList.size() - PRE_LOADING_PAGE_OFFSET) {
            // While a page is loading, mCanLoadMore is false, so rebinding the last row does not
            // start a second request.
            loadNextPage();
        }

        // The listener is set on every bind, so a recycled holder always opens the station it
        // currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = RadioDetailActivity.getIntent(
                        getContext(),
                        station.id);
                getContext().startActivity(intent);
            }
        });

        // A station with an empty logo gets the placeholder rather than a fetched icon.
        if (!station.logo.isEmpty()) {
            PlayerServiceUtil.getStationIcon(holder.imageIconView, station.logo);
        } else {
            holder.imageIconView.setImageDrawable(stationImagePlaceholder);
        }

        // The literal is on the left, so a null type is simply not "audio" and gets the TV icon.
        if ("audio".equals(station.type)) {
            holder.iconImg.setImageResource(R.drawable.ic_radio_black_24dp);
        } else {
            holder.iconImg.setImageResource(R.drawable.ic_live_tv_black_24dp);
        }
        holder.nameText.setText(station.name);
        holder.transText.setText(station.transmission);
        holder.tagsText.setText(station.description);
        holder.countryView.setText(station.country);
    }

    @Override
    public int getItemCount() {
        return stationsList != null ? stationsList.size() : 0;
    }

    /**
     * All row views are looked up inside the station_foreground child, not directly in the item
     * view.
     */
    class mViewholder extends RecyclerView.ViewHolder {
        private ImageView imageIconView;
        private TextView nameText;
        private TextView tagsText;
        private TextView countryView;
        private TextView transText;
        private ImageView iconImg;

        mViewholder(View itemView) {
            super(itemView);
            View foreground = itemView.findViewById(R.id.station_foreground);
            imageIconView = foreground.findViewById(R.id.imgStation);
            iconImg = foreground.findViewById(R.id.imageIcon);
            nameText = foreground.findViewById(R.id.nameStation);
            tagsText = foreground.findViewById(R.id.nameChannel);
            transText = foreground.findViewById(R.id.nameTransm);
            countryView = foreground.findViewById(R.id.nameCountry);
        }
    }

    /**
     * Returns without a request when the previous one is unfinished or results have run out.
     */
    private void loadNextPage() {
        if (!mCanLoadMore) {
            return;
        }
        // Off while this page is on its way; a non-empty answer turns it on again.
        mCanLoadMore = false;

        mProgress.setVisibility(View.VISIBLE);
        client.getApiService(getContext(), sessionManager)
                .getStationsSearch(mSearch, mPagesLoaded)
                .enqueue(new Callback<List<DataRadioStation>>() {
                    @Override
                    public void onResponse(Call<List<DataRadioStation>> call, Response<List<DataRadioStation>> response) {
                        Log.d(TAG, "RESPONSE_CODE: " + response.code());
                        // Only HTTP 200 adds rows. Every other status, including 401, hides the
                        // progress bar and ends paging without retrying.
                        switch (response.code()) {
                            case HttpURLConnection.HTTP_OK:
                                // Rows from the new page are appended to the existing list, and
                                // setStation then re-assigns that same list. The list reference
                                // therefore stays the same while it grows.
                                if (!response.body().isEmpty()) {
                                    List<DataRadioStation> stations = response.body();
                                    stationsList.addAll(stations);
                                    call.cancel();
                                    mPagesLoaded++;
                                    // Re-enables loading only after the counter advances, so the
                                    // next bind of the last row asks for page mPagesLoaded.
                                    mCanLoadMore = true;
                                    setStation(stationsList);
                                    mProgress.setVisibility(View.GONE);
                                } else {
                                    mProgress.setVisibility(View.GONE);
                                    setCanLoadMore(false);
                                }
                                break;
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                                Log.d(TAG, "RESPONSE_CODE: 401 get new token");
                                mProgress.setVisibility(View.GONE);
                                setCanLoadMore(false);
                                break;
                            default:
                                mProgress.setVisibility(View.GONE);
                                setCanLoadMore(false);
                                break;
                        }
                    }

                    @Override
                    public void onFailure(Call<List<DataRadioStation>> call, Throwable t) {
                        Log.d(TAG, "RESPONSE_FAIL: " + t.getMessage());
                        call.cancel();
                        mProgress.setVisibility(View.GONE);
                        setCanLoadMore(false);
                        Utils.loadToast(activity, R.string.error_station_load);
                    }
                });
    }

    /**
     * Replaces the adapter's list. The refresh is posted to the calling thread's looper, so it
     * runs after the current callback or bind pass returns rather than in the middle of it.
     */
    public void setStation(List<DataRadioStation> stationsList) {
        this.stationsList = stationsList;
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * The id is just the position, so it changes whenever rows shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The activity is the only context used for intents, API calls and the session manager.
     */
    private Context getContext() {
        return activity;
    }

}
