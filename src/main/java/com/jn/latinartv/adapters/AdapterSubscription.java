/*
 * Loads the signed-in user's subscriptions once, during construction, and shows each one as a row
 * with its purchased, state, billing and renewal texts. loadData enqueues the request through
 * APIClient using the SessionManager. On a 200 with a non-empty body, the results are appended and
 * a full refresh is posted through updateList. Every outcome hides the progress bar that was
 * passed in, but this class never makes it visible.
 */
package com.jn.latinartv.adapters;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jn.latinartv.R;
import com.jn.latinartv.data.DataSubscription;
import com.jn.latinartv.network.APIClient;
import com.jn.latinartv.network.login.SessionManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdapterSubscription extends RecyclerView.Adapter<AdapterSubscription.mViewHolder> {
    static final String TAG = "AdapterSubscription";
    private final LayoutInflater mInflater;
    /**
     * Starts empty, so getItemCount is zero and no rows appear until loadData succeeds.
     */
    private List<DataSubscription> subscriptionsList;
    private final Context mContext;
    private ProgressBar mProgress;
    private final APIClient client;
    private final SessionManager sessionManager;

    public AdapterSubscription(Context mContext, ProgressBar mProgress) {
        this.mContext = mContext;
        this.mInflater = LayoutInflater.from(this.mContext);
        this.client = new APIClient();
        this.mProgress = mProgress;
        this.subscriptionsList = new ArrayList<>();
        this.sessionManager = new SessionManager(mContext);

        // The request starts here, but the progress bar is only ever hidden by this class, so its
        // visible state depends on how the caller set it up.
        loadData();
    }

    @Override
    public mViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_subscription, parent, false);
        return new mViewHolder(view);
    }

    @Override
    public void onBindViewHolder(mViewHolder holder, int position) {
        DataSubscription subscription = subscriptionsList.get(position);
        // A null entry binds nothing, so a recycled holder keeps the texts it showed for its
        // previous row.
        if (subscription != null) {
            holder.purchased.setText(subscription.purchased);
            holder.state.setText(subscription.state);
            holder.billing.setText(subscription.billing);
            holder.renewal.setText(subscription.renewal);
        }
    }

    @Override
    public int getItemCount() {
        return subscriptionsList.size();
    }

    /**
     * Holds the four TextViews found once in item_subscription, so binding only sets their texts
     * without searching the view tree again.
     */
    static class mViewHolder extends RecyclerView.ViewHolder {
        private final TextView purchased;
        private final TextView state;
        private final TextView billing;
        private final TextView renewal;

        public mViewHolder(View itemView) {
            super(itemView);
            this.purchased = itemView.findViewById(R.id.tvPurchased);
            this.state = itemView.findViewById(R.id.tvState);
            this.billing = itemView.findViewById(R.id.tvBilling);
            this.renewal = itemView.findViewById(R.id.tvRenewal);
        }
    }

    public void loadData() {
        client.getApiService(mContext, sessionManager).getUserSubscription().enqueue(new Callback<List<DataSubscription>>() {
            @Override
            public void onResponse(Call<List<DataSubscription>> call, Response<List<DataSubscription>> response) {
                Log.d(TAG, "RESPONSE_CODE: " + response.code());
                // Only a 200 with a non-empty body adds rows. An empty 200, a 401, any other code,
                // and onFailure all just hide the progress bar, with no message to the user; the
                // 401 and the other codes are only logged.
                switch (response.code()) {
                    case HttpURLConnection.HTTP_OK:
                        if (!response.body().isEmpty()) {
                            List<DataSubscription> results = response.body();
                            // Appending means that each successful call adds its rows after any
                            // that are already shown.
                            subscriptionsList.addAll(results);

                            updateList(subscriptionsList);
                            mProgress.setVisibility(View.GONE);
                            call.cancel();

                        } else {
                            mProgress.setVisibility(View.GONE);
                        }

                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        mProgress.setVisibility(View.GONE);
                        Log.d(TAG, "RESPONSE_CODE: 401 get new token");

                        break;
                    default:
                        Log.d(TAG, "RESPONSE_CODE_DEFAULT: " + response.code());
                        mProgress.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onFailure(Call<List<DataSubscription>> call, Throwable t) {
                mProgress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Posting through a Handler on the calling thread's looper delays notifyDataSetChanged until
     * the current Retrofit callback has finished.
     */
    private void updateList(List<DataSubscription> data) {
        this.subscriptionsList = data;
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

}
