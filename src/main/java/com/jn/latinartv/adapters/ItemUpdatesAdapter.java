/*
 * Feeds a paged list of station updates into a RecyclerView, mixing in Appodeal native ads for
 * users who are not Premium. The constructor turns loading on and requests page 0. Binding a row
 * near the end calls loadNextPage, which turns mCanLoadMore off and asks for page mPagesLoaded. A
 * non-empty answer is appended to updatesList, possibly led by one ad, and then loadContents
 * counts the page, turns loading back on and posts notifyDataSetChanged through setStation. An
 * empty page, an error code or a failure stops further loading through setCanLoadMore, which also
 * shows mEmptyView when nothing was ever loaded.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeAdView;
import com.appodeal.ads.NativeIconView;
import com.appodeal.ads.NativeMediaView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jn.latinartv.LoadStationId;
import com.jn.latinartv.PlayerServiceUtil;
import com.jn.latinartv.R;
import com.jn.latinartv.Utils;
import com.jn.latinartv.activities.RadioDetailActivity;
import com.jn.latinartv.data.UpdatesData;
import com.jn.latinartv.network.APIClient;
import com.jn.latinartv.network.login.SessionManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ItemUpdatesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Pre-loading page offset
     */
    private static final int PRE_LOADING_PAGE_OFFSET = 2;
    /**
     * Returned by getItemViewType for UpdatesData entries; any other entry gets
     * NATIVE_AD_VIEW_TYPE.
     */
    private static final int STATION_ITEM_VIEW_TYPE = 0;
    private static final int NATIVE_AD_VIEW_TYPE = 1;

    static final String TAG = "ItemUpdatesAdapter";

    private final SessionManager sessionManager;

    private final LayoutInflater mInflater;
    private final FragmentActivity activity;

    /**
     * Made visible only when loading has stopped and updatesList is empty; otherwise it is kept
     * INVISIBLE.
     */
    private final View mEmptyView;
    private final ProgressBar mProgress;

    /**
     * Holds UpdatesData and NativeAd objects mixed together, and adapter positions index it
     * directly, so an ad takes up a position like any station.
     */
    private List<Object> updatesList;
    private List<NativeAd> nativeAdList;

    private FirebaseAnalytics mFirebaseAnalytics;
    private LoadStationId stationLoader;
    /**
     * Static so the static NativeCustomAdViewHolder can read it; each constructor overwrites it,
     * so the most recently created adapter decides for all of them.
     */
    private static boolean isTabletLayout;
    /**
     * The page number sent with each request. It grows only after a non-empty page, so if loading
     * is turned back on after an error, the same page is asked for again.
     */
    private int mPagesLoaded = 0;

    private final Drawable stationImagePlaceholder;
    private APIClient client;
    /**
     * Guards against overlapping requests: it is true only when no page is on its way and no stop
     * condition has been reached.
     */
    private boolean mCanLoadMore;

    /**
     * updatesList must exist before setCanLoadMore reads it, and mProgress and client must be set
     * before loadNextPage uses them, which is why these assignments come first.
     */
    public ItemUpdatesAdapter(FragmentActivity activity, Context context, View mEmptyView, ProgressBar progressBar) {
        this.activity = activity;
        stationImagePlaceholder = ContextCompat.getDrawable(activity, R.drawable.placeholder);
        this.mEmptyView = mEmptyView;
        client = new APIClient();
        updatesList = new ArrayList<>();
        nativeAdList = new ArrayList<>();
        mInflater = LayoutInflater.from(context);
        sessionManager = new SessionManager(getContext());
        mProgress = progressBar;
        isTabletLayout = Utils.isTablet(context);
        setCanLoadMore(true);

        loadNextPage();
    }

    /**
     * For example, false with an empty updatesList shows mEmptyView; false with entries, or any
     * call with true, sets it INVISIBLE, which keeps its layout space.
     */
    public void setCanLoadMore(boolean canLoadMore) {
        mCanLoadMore = canLoadMore;
        if (!mCanLoadMore && updatesList.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type comes from getItemViewType, so ad positions get the native ad layout and
        // every other value falls back to item_updates.
        switch (viewType) {
            case NATIVE_AD_VIEW_TYPE:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_mopub_layout, parent, false);
                return new NativeCustomAdViewHolder(view);
            default:
                View viewDefault = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_updates, parent, false);
                return new mViewHolder(viewDefault);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        // Example with PRE_LOADING_PAGE_OFFSET 2 and 10 entries: only position 9 (greater than 8)
        // requests a page. mCanLoadMore is off while that page is on its way, so binding that
        // position again before the response arrives sends nothing.
        if (position > updatesList.size() - PRE_LOADING_PAGE_OFFSET) {
            loadNextPage();
        }

        // Ad entries are bound here and then skip the next block, because a NativeAd is not an
        // instance of UpdatesData.
        if (getItemViewType(position) == NATIVE_AD_VIEW_TYPE) {
            NativeAd nativeAd = (NativeAd) updatesList.get(position);
            NativeCustomAdViewHolder adViewHolder = (NativeCustomAdViewHolder) holder;
            adViewHolder.fillNative(nativeAd);
        }

        if (updatesList.get(position) instanceof UpdatesData) {
            mViewHolder mViewHolder = (mViewHolder) holder;

            final UpdatesData updateData = (UpdatesData) updatesList.get(position);

            if (updateData != null) {

                // The listener is set on every bind so a recycled row opens the detail screen for
                // the station id now at its position.
                mViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = RadioDetailActivity.getIntent(getContext(), updateData.id);
                        getContext().startActivity(intent);
                    }
                });

                // logo must be non-null, since isEmpty is called on it; an empty string shows the
                // placeholder instead of loading an icon.
                if (!updateData.logo.isEmpty()) {
                    PlayerServiceUtil.getStationIcon(mViewHolder.logo, updateData.logo);
                } else {
                    mViewHolder.logo.setImageDrawable(stationImagePlaceholder);
                }

                mViewHolder.name.setText(updateData.name);
                // The station's average is shown directly as the number of stars in the rating
                // bar.
                mViewHolder.ratingBar.setRating(updateData.average);
                mViewHolder.author.setText(updateData.author);
                mViewHolder.info.setText(updateData.info);
                mViewHolder.changed.setText(updateData.changed);
            }
        }
    }

    /**
     * Releases the registration made by fillNative, so a reused holder can be registered with
     * another ad on its next bind.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof NativeCustomAdViewHolder) {
            NativeCustomAdViewHolder adHolder = (NativeCustomAdViewHolder) holder;
            adHolder.unregisterViewForInteraction();
        }
    }

    /**
     * Loads the next page of station updates.
     */
    public void loadNextPage() {

        if (mCanLoadMore) {
            // Off while this page is on its way; loadContents turns it on again.
            mCanLoadMore = false;

            Log.d(TAG, "LOAD_MORE");
            mProgress.setVisibility(View.VISIBLE);

            // Asks the server for page mPagesLoaded; the request runs asynchronously and answers
            // through the callback below.
            client.getApiService(getContext(), sessionManager).getStationsUpdates(mPagesLoaded)
                    .enqueue(new Callback<List<UpdatesData>>() {
                        @Override
                        public void onResponse(Call<List<UpdatesData>> call, Response<List<UpdatesData>> response) {
                            Log.d(TAG, "RESPONSE_CODE: " + response.code());
                            switch (response.code()) {
                                case HttpURLConnection.HTTP_OK:
                                    if (!response.body().isEmpty()) {

                                        List<UpdatesData> responseObjects = response.body();

                                        // Logged-in users whose role is exactly "Premium" get the
                                        // page without ads. Logged-in users with any other role
                                        // take the same path as users who are not logged in.
                                        if (sessionManager.isLogin()) {
                                            if (sessionManager.fetchUserRole().equals("Premium")) {
                                                updatesList.addAll(responseObjects);
                                                call.cancel();
                                                loadContents();
                                            } else {
                                                // Requests as many native ads as Appodeal reports
                                                // available, but only the first one is ever used.
                                                List<NativeAd> nativeAdList = Appodeal.getNativeAds(Appodeal.getAvailableNativeAdsCount());
                                                if (!nativeAdList.isEmpty()) {

                                                    NativeAd nativeAd = nativeAdList.get(0);

                                                    // canShow is checked for the "groups" placement; if
                                                    // it returns false the page is added without an ad.
                                                    if (nativeAd != null && nativeAd.canShow(getContext(), "groups")) {

                                                        List<Object> items = new ArrayList<>(response.body());

                                                        // The ad is inserted only while i is 0, and the list
                                                        // then grows by one while i never equals 0 again. A
                                                        // page of 10 entries therefore becomes 11 objects
                                                        // with the ad first.
                                                        for (int i = 0; i < items.size(); i++) {
                                                            if (i == 0) {
                                                                items.add(i, nativeAd);
                                                            }
                                                        }

                                                        updatesList.addAll(items);
                                                        call.cancel();
                                                        loadContents();
                                                    } else {
                                                        updatesList.addAll(responseObjects);
                                                        call.cancel();
                                                        loadContents();
                                                    }
                                                } else {
                                                    updatesList.addAll(responseObjects);
                                                    call.cancel();
                                                    loadContents();
                                                }
                                            }
                                        } else {
                                            // Users who are not logged in get the same ad
                                            // insertion as logged-in users who are not Premium.
                                            List<NativeAd> nativeAdList = Appodeal.getNativeAds(Appodeal.getAvailableNativeAdsCount());
                                            if (!nativeAdList.isEmpty()) {

                                                NativeAd nativeAd = nativeAdList.get(0);

                                                if (nativeAd != null && nativeAd.canShow(getContext(), "groups")) {

                                                    List<Object> items = new ArrayList<>(response.body());

                                                    for (int i = 0; i < items.size(); i++) {
                                                        if (i == 0) {
                                                            items.add(i, nativeAd);
                                                        }
                                                    }

                                                    updatesList.addAll(items);
                                                    call.cancel();
                                                    loadContents();
                                                } else {
                                                    updatesList.addAll(responseObjects);
                                                    call.cancel();
                                                    loadContents();
                                                }
                                            } else {
                                                updatesList.addAll(responseObjects);
                                                call.cancel();
                                                loadContents();
                                            }
                                        }
                                    } else {
                                        // An empty page ends the paging, as in the other lists.
                                        mProgress.setVisibility(View.GONE);
                                        setCanLoadMore(false);
                                    }
                                    break;
                                // A 401 shows a toast and stops loading; no new token is requested
                                // here.
                                case HttpURLConnection.HTTP_UNAUTHORIZED:
                                    Log.d(TAG, "RESPONSE_CODE: 401 get new token");
                                    mProgress.setVisibility(View.GONE);
                                    Utils.loadToast(activity, R.string.error_station_load);
                                    setCanLoadMore(false);
                                    break;
                                // Any other status code stops loading without a message.
                                default:
                                    mProgress.setVisibility(View.GONE);
                                    setCanLoadMore(false);
                                    break;
                            }
                        }

                        @Override
                        public void onFailure(Call<List<UpdatesData>> call, Throwable t) {
                            Log.d(TAG, "RESPONSE_FAIL: " + t.getMessage());
                            call.cancel();
                            mProgress.setVisibility(View.GONE);
                            setCanLoadMore(false);
                            Utils.loadToast(activity, R.string.error_station_load);
                        }
                    });
        }
    }
    @Override
    public int getItemCount() {
        // Returns 0 when the list reference is null, so RecyclerView sees an empty list in that
        // case.
        return updatesList != null ? updatesList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Any entry that is not UpdatesData is reported as an ad and later cast to NativeAd, so
        // only those two types may be put into updatesList.
        if (updatesList.get(position) instanceof UpdatesData) {
            return STATION_ITEM_VIEW_TYPE;
        } else {
            return NATIVE_AD_VIEW_TYPE;
        }
    }

    /**
     * Replaces the list reference and posts notifyDataSetChanged to the looper of the calling
     * thread. Posting moves the refresh out of the current call, including a layout pass already
     * in progress.
     */
    public void setStation(List<Object> newList) {
        this.updatesList = newList;

        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * The page is counted before loading is turned back on, so the next call to loadNextPage asks
     * for the following page.
     */
    private void loadContents() {
        mPagesLoaded++;
        mCanLoadMore = true;
        mProgress.setVisibility(View.GONE);
        setStation(updatesList);
    }

    private Context getContext() {
        return activity;
    }

    /**
     * Looks up its views inside the container with id updates_foreground, so item_updates must
     * nest them under it.
     */
    static class mViewHolder extends RecyclerView.ViewHolder {

        private final RatingBar ratingBar;
        private final TextView name, info, author, changed;
        private final ImageView logo;

        public mViewHolder(View itemView) {
            super(itemView);

            View view = itemView.findViewById(R.id.updates_foreground);
            logo = view.findViewById(R.id.imgStation);
            name = view.findViewById(R.id.nameStation);
            ratingBar = view.findViewById(R.id.ratingBar2);
            info = view.findViewById(R.id.nameInfo);
            author = view.findViewById(R.id.nameAuthor);
            changed = view.findViewById(R.id.nameChanged);
        }
    }

    /**
     * Holds the views of one native ad row; fillNative links them to a NativeAd, and
     * unregisterViewForInteraction releases that link when the row is recycled.
     */
    static class NativeCustomAdViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvTitle;
        private final TextView tvDescription;
        private final RatingBar ratingBar;
        private final Button ctaButton;
        private final NativeIconView nativeIconView;
        private final FrameLayout providerViewContainer;
        private final TextView tvAgeRestrictions;
        private final NativeMediaView nativeMediaView;

        private final NativeAdView nativeAdView;

        NativeCustomAdViewHolder(View itemView) {
            super(itemView);

            nativeAdView = itemView.findViewById(R.id.native_item);
            tvTitle = itemView.findViewById(R.id.native_ad_title);
            tvDescription = itemView.findViewById(R.id.native_ad_body);
            ratingBar = itemView.findViewById(R.id.rb_rating);
            ctaButton = itemView.findViewById(R.id.native_ad_call_to_action);
            nativeIconView = itemView.findViewById(R.id.native_ad_icon);
            providerViewContainer = itemView.findViewById(R.id.provider_view);
            tvAgeRestrictions = itemView.findViewById(R.id.tv_age_restriction);
            nativeMediaView = itemView.findViewById(R.id.appodeal_media_view_content);
        }

        /**
         * A rating of 0 hides the bar with INVISIBLE, keeping its space in the layout. Any other
         * rating is shown in steps of 0.1.
         */
        void fillNative(NativeAd nativeAd) {
            tvTitle.setText(nativeAd.getTitle());
            tvDescription.setText(nativeAd.getDescription());
            if (nativeAd.getRating() == 0) {
                ratingBar.setVisibility(View.INVISIBLE);
            } else {
                ratingBar.setVisibility(View.VISIBLE);
                ratingBar.setRating(nativeAd.getRating());
                ratingBar.setStepSize(0.1f);
            }
            ctaButton.setText(nativeAd.getCallToAction());
            // An Android view can have only one parent, so the provider view is first detached
            // from any earlier parent and the container is cleared before it is added again.
            View providerView = nativeAd.getProviderView(nativeAdView.getContext());
            if (providerView != null) {
                if (providerView.getParent() != null && providerView.getParent() instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) providerView.getParent();
                    viewGroup.removeView(providerView);
                }
                providerViewContainer.removeAllViews();
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                providerViewContainer.addView(providerView, layoutParams);
            }
            // The age restriction label is shown only when the ad provides one; otherwise it is
            // removed from the layout with GONE.
            if (nativeAd.getAgeRestrictions() != null) {
                tvAgeRestrictions.setText(nativeAd.getAgeRestrictions());
                tvAgeRestrictions.setVisibility(View.VISIBLE);
            } else {
                tvAgeRestrictions.setVisibility(View.GONE);
            }

            // On tablets the media view is hidden and never handed to the ad view; on phones it
            // becomes the ad's media view.
            if (isTabletLayout) {
                nativeMediaView.setVisibility(View.GONE);
            } else {
                nativeAdView.setNativeMediaView(nativeMediaView);
            }

            nativeAdView.setTitleView(tvTitle);
            nativeAdView.setDescriptionView(tvDescription);
            nativeAdView.setRatingView(ratingBar);
            nativeAdView.setCallToActionView(ctaButton);
            nativeAdView.setNativeIconView(nativeIconView);
            nativeAdView.setProviderView(providerView);
            // registerView comes after every sub-view has been assigned, so the ad is registered
            // with the complete set of views.
            nativeAdView.registerView(nativeAd);
            nativeAdView.setVisibility(View.VISIBLE);
        }

        void unregisterViewForInteraction() {
            nativeAdView.unregisterViewForInteraction();
        }
    }
}
