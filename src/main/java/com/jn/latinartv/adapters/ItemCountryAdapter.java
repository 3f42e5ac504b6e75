/*
 * Shows a list of countries in a RecyclerView, each row with a logo, a name and a count, and opens
 * CountryActivity for the tapped row. The constructor sends one request for the country list right
 * away. The Retrofit callback appends the response to countriesList, hides the progress bar and
 * hands the list to updateList, which posts notifyDataSetChanged. countriesList is the single
 * store read by binding and getItemCount and written by the callback. Rows are filled only for
 * entries that are CountryData objects.
 */
package com.jn.latinartv.adapters;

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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jn.latinartv.PlayerServiceUtil;
import com.jn.latinartv.R;
import com.jn.latinartv.Utils;
import com.jn.latinartv.activities.CountryActivity;
import com.jn.latinartv.data.CountryData;
import com.jn.latinartv.network.APIClient;
import com.jn.latinartv.network.login.SessionManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ItemCountryAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    static final String TAG = "ItemCountryAdapter";

    private final SessionManager sessionManager;

    private final LayoutInflater mInflater;
    private FragmentActivity activity;

    private ProgressBar mProgress;

    private Drawable stationImagePlaceholder;
    /**
     * Declared as a list of Object, so entries are checked with instanceof at bind time. It starts
     * empty, so getItemCount returns 0 until the first successful response arrives.
     */
    private List<Object> countriesList;
    private APIClient client;

    /**
     * The activity is the context for the placeholder, the session manager, the API service and
     * starting CountryActivity; the context argument only feeds the inflater. loadNextPage runs
     * last because it needs mProgress, client and sessionManager already set.
     */
    public ItemCountryAdapter(FragmentActivity activity, Context context, ProgressBar progressBar) {
        this.activity = activity;
        stationImagePlaceholder = ContextCompat.getDrawable(activity, R.drawable.placeholder);
        mInflater = LayoutInflater.from(context);
        countriesList = new ArrayList<>();
        this.mProgress = progressBar;
        client = new APIClient();
        sessionManager = new SessionManager(getContext());

        loadNextPage();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // supplies layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_countries, parent, false);
        return new mViewholder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (position > countriesList.size()) {
            loadNextPage();
        }

        // Entries of any other type leave the recycled holder showing whatever it showed before.
        if (countriesList.get(position) instanceof CountryData) {
            mViewholder mViewholder = (mViewholder) holder;

            final CountryData countryData = (CountryData) countriesList.get(position);

            if (countryData != null) {

                // The listener is set again on every bind, so a recycled row opens the country now
                // at its position, captured through the final countryData.
                mViewholder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = CountryActivity.getExecutionIntent(getContext(), countryData);
                        getContext().startActivity(intent);
                    }
                });

                // logo must be non-null here, since isEmpty is called on it; an empty string falls
                // back to the shared placeholder drawable.
                if (!countryData.logo.isEmpty()) {
                    PlayerServiceUtil.getStationIcon(mViewholder.icon, countryData.logo);
                } else {
                    mViewholder.icon.setImageDrawable(stationImagePlaceholder);
                }

                mViewholder.name.setText(countryData.country);
                mViewholder.count.setText(countryData.count);
            }
        }
    }

    /**
     * Loads the country list from the server.
     */
    public void loadNextPage() {

        // Each successful response is appended to countriesList. A second call adds the whole
        // country list again.
        Log.d(TAG, "LOAD_MORE");
        mProgress.setVisibility(View.VISIBLE);

        // enqueue returns at once; the callback below runs later, after the request completes.
        client.getApiService(getContext(), sessionManager).getStationsCountry()
                .enqueue(new Callback<List<CountryData>>() {
                    @Override
                    public void onResponse(Call<List<CountryData>> call, Response<List<CountryData>> response) {
                        Log.d(TAG,  "RESPONSE_CODE: " + response.code());
                        switch (response.code()) {
                            case HttpURLConnection.HTTP_OK:
                                // An empty list only hides the progress bar, and countriesList
                                // keeps its current entries.
                                if (!response.body().isEmpty()) {

                                    // The response body is copied into a new list before it is
                                    // appended.
                                    List<CountryData> newList = new ArrayList<>(response.body());

                                    countriesList.addAll(newList);

                                    call.cancel();

                                    // updateList receives the same list object it already holds,
                                    // so its effect is the posted notifyDataSetChanged.
                                    updateList(countriesList);
                                    mProgress.setVisibility(View.GONE);

                                } else {
                                    mProgress.setVisibility(View.GONE);
                                }
                                break;
                            // A 401 only hides the progress bar and shows a toast; no new request
                            // is sent from here.
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                                Log.d(TAG,  "RESPONSE_CODE: 401 get new token");
                                mProgress.setVisibility(View.GONE);
                                Utils.loadToast(activity, R.string.error_station_load);
                                break;
                            default:
                                mProgress.setVisibility(View.GONE);
                                break;
                        }
                    }

                    @Override
                    public void onFailure(Call<List<CountryData>> call, Throwable t) {
                        // Called when no HTTP response was received at all, as opposed to an error
                        // status code, which goes to onResponse.
                        Log.d(TAG,  "RESPONSE_FAIL: " + t.getMessage());
                        call.cancel();
                        mProgress.setVisibility(View.GONE);
                        Utils.loadToast(activity, R.string.error_station_load);
                    }
                });
    }
    @Override
    public int getItemCount() {
        return countriesList.size();
    }

    /**
     * new Handler() binds to the looper of the calling thread, so this must run on a thread that
     * has one; posting defers the refresh to a later pass of that message loop.
     */
    private void updateList(List<Object> newList) {
        this.countriesList = newList;

        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    private Context getContext() {
        return activity;
    }

    /**
     * Looks up the three views inside the container with id layout, so item_countries must nest
     * them under it.
     */
    class mViewholder extends RecyclerView.ViewHolder {

        private TextView name, count;
        private ImageView icon;

        public mViewholder(View itemView) {
            super(itemView);

            View view = itemView.findViewById(R.id.layout);
            name = view.findViewById(R.id.nameCountry);
            count = view.findViewById(R.id.name_count);
            icon = view.findViewById(R.id.imgCountry);
        }
    }
}
