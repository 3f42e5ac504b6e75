/*
 * Fetches the list of stream categories from the API and shows each one as a clickable row with an
 * icon and a name. The constructor starts loadNextPage, whose asynchronous Retrofit callback
 * appends the results to streamsList, hides the shared progress bar and posts a full refresh
 * through updateList. Clicking a row either swaps a FragmentStations into the activity's container
 * on tablets or starts ActivityStations on phones. The activity passed in serves as the context,
 * the inflater source and the owner of the fragment manager, so the cast in onBindViewHolder
 * requires it to be an AppCompatActivity.
 */
package com.jn.latinartv.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jn.latinartv.PlayerServiceUtil;
import com.jn.latinartv.R;
import com.jn.latinartv.Utils;
import com.jn.latinartv.activities.ActivityStations;
import com.jn.latinartv.data.DataStreams;
import com.jn.latinartv.fragments.FragmentStations;
import com.jn.latinartv.network.APIClient;
import com.jn.latinartv.network.login.SessionManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdapterStreams extends RecyclerView.Adapter<AdapterStreams.mViewholder> {
    static final String TAG = "AdapterStreams";
    private final LayoutInflater mInflater;
    private FragmentActivity activity;
    FragmentManager mFragmentManager;
    /**
     * Filled only by the success branch of loadNextPage; getItemCount reads its size, so the list
     * shows no rows until the first response arrives.
     */
    private List<DataStreams> streamsList;
    private Drawable stationImagePlaceholder;
    private ProgressBar mProgress;
    private APIClient client;
    private final SessionManager sessionManager;

    public AdapterStreams(FragmentActivity activity, ProgressBar mProgress) {

        this.activity = activity;
        // Loaded once and reused for every row whose icon string is empty.
        this.stationImagePlaceholder = ContextCompat.getDrawable(activity, R.drawable.placeholder);
        this.mInflater = LayoutInflater.from(getContext());
        this.streamsList = new ArrayList<>();
        this.mProgress = mProgress;
        this.client = new APIClient();
        this.sessionManager = new SessionManager(getContext());
        // Starting the request here makes the progress bar visible during construction, so
        // mProgress must already be a real view.
        loadNextPage();
    }

    @Override
    public mViewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_streams, parent, false);
        return new mViewholder(view);
    }

    @Override
    public void onBindViewHolder(final mViewholder holder, int position) {
        // Fetched again on every bind from the activity; the tablet click path below uses it to
        // replace the fragment.
        mFragmentManager = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        if (position > streamsList.size()) {
            loadNextPage();
        }

        final DataStreams stream = streamsList.get(position);
        if (stream != null) {

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tablets show the stations inside this activity, phones open a separate one
                    if (Utils.isTablet(getContext())) {
                        Bundle bundle = new Bundle();
                        // The station fragment reads the category through the "category_id" and
                        // "category_name" argument keys.
                        bundle.putString("category_id", stream.id);
                        bundle.putString("category_name", stream.name);

                        FragmentStations mFragmentStations = new FragmentStations();
                        mFragmentStations.setArguments(bundle);

                        // The back stack entry lets Back return from the stations fragment to this
                        // list inside containerView.
                        mFragmentManager.beginTransaction()
                                .addToBackStack(null)
                                .replace(R.id.containerView, mFragmentStations)
                                .commit();

                    } else {
                        Intent intent = ActivityStations.getExecutionIntent(getContext(),
                                stream);
                        getContext().startActivity(intent);
                    }
                }
            });


            // An empty icon string shows the placeholder; any other value is passed to
            // PlayerServiceUtil to load into the row's ImageView.
            if (!stream.icon.isEmpty()) {
                PlayerServiceUtil.getStationIcon(holder.icon, stream.icon);
            } else {
                holder.icon.setImageDrawable(stationImagePlaceholder);
            }
            holder.name.setText(stream.name);
        }

    }

    public void loadNextPage() {
        // Every branch of onResponse and onFailure sets the bar back to GONE, so it stays visible
        // only while the request is in flight.
        mProgress.setVisibility(View.VISIBLE);
        client.getApiService(getContext(), sessionManager).getStationsStreams().enqueue(new Callback<List<DataStreams>>() {
            @Override
            public void onResponse(Call<List<DataStreams>> call, Response<List<DataStreams>> response) {
                Log.d(TAG, "RESPONSE_CODE: " + response.code());
                // Only a 200 with a non-empty body changes the list; a 401 or a network failure
                // also shows the error_station_load toast, while any other code, such as 500, just
                // hides the progress bar silently.
                switch (response.code()) {
                    case HttpURLConnection.HTTP_OK:
                        if (!response.body().isEmpty()) {
                            List<DataStreams> results = response.body();
                            // Results are appended rather than replacing the list, so each
                            // successful call adds its rows after the existing ones.
                            streamsList.addAll(results);
                            call.cancel();
                            updateList(streamsList);
                            mProgress.setVisibility(View.GONE);
                        } else {
                            mProgress.setVisibility(View.GONE);
                        }
                        break;

                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        Log.d(TAG, "RESPONSE_CODE: 401 get new token");
                        mProgress.setVisibility(View.GONE);
                        Utils.loadToast(activity, R.string.error_station_load);
                        break;

                    default:
                        mProgress.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onFailure(Call<List<DataStreams>> call, Throwable t) {
                Log.d(TAG, "RESPONSE_FAIL: " + t.getMessage());
                call.cancel();
                mProgress.setVisibility(View.GONE);
                Utils.loadToast(activity, R.string.error_station_load);
            }

        });
    }

    @Override
    public int getItemCount() {
        return streamsList.size();
    }

    class mViewholder extends RecyclerView.ViewHolder {
        private TextView name;
        private ImageView icon;

        public mViewholder(View itemView) {
            super(itemView);
            View foreground = itemView.findViewById(R.id.stream_foreground);
            name = foreground.findViewById(R.id.name_stream);
            icon = foreground.findViewById(R.id.icon_stream);
        }
    }

    /**
     * The refresh is posted to the Handler of the calling thread's looper, so notifyDataSetChanged
     * runs after the current callback has returned.
     */
    private void updateList(List<DataStreams> data) {
        this.streamsList = data;
        Handler handler = new Handler();
        handler.post(new Runnable() {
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
     * The id is the adapter position, so it does not follow a stream if the list order changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
