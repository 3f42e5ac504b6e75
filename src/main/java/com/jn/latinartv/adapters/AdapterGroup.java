/*
 * Pages groups from the API into a RecyclerView, mixing in native ads. The constructor requests
 * the first page. After that, binding the last row requests the next one. A successful page is
 * appended to groupsList, with one ad at its head for users who are not Premium when the ad SDK
 * has one ready. loadContents then advances the page counter, re-enables paging and schedules a
 * refresh. groupsList therefore holds both GroupsData and NativeAd objects, and getItemViewType
 * tells them apart with instanceof. Tapping a group opens it in a fragment on tablets or in a
 * separate activity on phones.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeAdView;
import com.appodeal.ads.NativeIconView;
import com.appodeal.ads.NativeMediaView;
import com.jn.latinartv.PlayerServiceUtil;
import com.jn.latinartv.R;
import com.jn.latinartv.Utils;
import com.jn.latinartv.activities.ActivityStationsGroup;
import com.jn.latinartv.data.GroupsData;
import com.jn.latinartv.fragments.FragmentGroupId;
import com.jn.latinartv.network.APIClient;
import com.jn.latinartv.network.login.SessionManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdapterGroup extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    static final String TAG = "AdapterGroups";
    /**
     * Used as size minus 2 in onBindViewHolder: with 20 items the threshold is 18, so only
     * position 19, the last row, triggers a load.
     */
    private static final int PRE_LOADING_PAGE_OFFSET = 2;
    private static final int STATION_ITEM_VIEW_TYPE = 0;
    private static final int NATIVE_AD_VIEW_TYPE = 1;
    /**
     * Static and overwritten by every constructor call; it is read by the static ad holder, so all
     * instances share the most recent value.
     */
    private static boolean isTabletLayout;
    private final LayoutInflater mInflater;
    FragmentManager mFragmentManager;
    private APIClient client;
    private boolean mCanLoadMore;
    private ProgressBar mProgress;
    private View mEmptyView;
    private List<Object> groupsList;
    private Drawable stationImagePlaceholder;
    /**
     * Page index sent to the API. It starts at 0 and is incremented only by loadContents after a
     * non-empty 200 page.
     */
    private int mPagesLoaded = 0;
    private FragmentActivity activity;
    private List<NativeAd> nativeAdList;
    private SessionManager sessionManager;

    public AdapterGroup(FragmentActivity activity, final Context context, View emptyView, final ProgressBar progress) {

        this.activity = activity;
        stationImagePlaceholder = ContextCompat.getDrawable(activity, R.drawable.placeholder);
        groupsList = new ArrayList<>();
        nativeAdList = new ArrayList<>();
        mProgress = progress;
        mEmptyView = emptyView;
        client = new APIClient();
        // getContext returns the activity field, so that field must be assigned before this line.
        sessionManager = new SessionManager(getContext());

        mInflater = LayoutInflater.from(context);

        isTabletLayout = Utils.isTablet(context);

        // Must come after mEmptyView is assigned, because setCanLoadMore changes its visibility;
        // with an empty list it is hidden here.
        setCanLoadMore(true);

        // The first request starts as soon as the adapter is built.
        loadNextPage();
    }

    /**
     * The empty view shows only when paging has stopped and nothing was loaded. Otherwise it is
     * INVISIBLE, so it keeps its layout space.
     */
    public void setCanLoadMore(boolean canLoadMore) {
        mCanLoadMore = canLoadMore;
        if (!canLoadMore && groupsList.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.INVISIBLE);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == NATIVE_AD_VIEW_TYPE) {
            final View nativeCustomAdView = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_mopub_layout, parent, false);
            return new NativeCustomAdViewHolder(nativeCustomAdView);
        } else {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_groups, parent, false);
            return new mViewholder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Checked before binding, so scrolling onto the last row starts the next request while
        // that row is drawn.
        if (position > groupsList.size() - PRE_LOADING_PAGE_OFFSET) {
            loadNextPage();
        }

        final int viewType = getItemViewType(position);
        // Ad rows are filled from the NativeAd stored at that position.
        if (viewType == NATIVE_AD_VIEW_TYPE) {
            final NativeAd nativeCustomAd = (NativeAd) groupsList.get(position);
            NativeCustomAdViewHolder nativeCustomAdViewHolder = (NativeCustomAdViewHolder) holder;
            nativeCustomAdViewHolder.fillNative(nativeCustomAd);
        }

        if (groupsList.get(position) instanceof GroupsData) {
            // The context is cast to AppCompatActivity, so the adapter must be built with such an
            // activity.
            mFragmentManager = ((AppCompatActivity) getContext()).getSupportFragmentManager();
            final mViewholder mViewholder = (AdapterGroup.mViewholder) holder;

            final GroupsData group = (GroupsData) groupsList.get(position);
            mViewholder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tablet check runs at click time. On tablets the group fragment, given
                    // the group's id and name, replaces containerView and is added to the back
                    // stack.
                    if (Utils.isTablet(getContext())) {
                        Bundle arguments = new Bundle();
                        arguments.putString("category_id", group.id);
                        arguments.putString("category_name", group.title);
                        FragmentGroupId fragment = new FragmentGroupId();
                        fragment.setArguments(arguments);
                        mFragmentManager.beginTransaction().addToBackStack(null).replace(R.id.containerView, fragment).commit();
                    } else {
                        Intent intent = ActivityStationsGroup.getExecutionIntent(getContext(), group);
                        getContext().startActivity(intent);
                    }
                }
            });

            // An empty logo string falls back to the placeholder drawable loaded in the
            // constructor.
            if (!group.logo.isEmpty()) {
                PlayerServiceUtil.getStationIcon(mViewholder.icon, group.logo);
            } else {
                mViewholder.icon.setImageDrawable(stationImagePlaceholder);
            }

            mViewholder.nameGroup.setText(group.title);
            mViewholder.descriptionGroup.setText(group.description);
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Ad holders are unregistered when recycled, so the ad stops being bound to a view about
        // to show other content.
        if (holder instanceof NativeCustomAdViewHolder) {
            ((NativeCustomAdViewHolder) holder).unregisterViewForInteraction();
        }
    }

    public void loadNextPage() {
        // Once paging stops, from an empty page, an error code or a failure, nothing resets
        // mCanLoadMore in this class, so no further pages are requested. While a page is on its
        // way it is off too, and loadContents turns it on again.
        if (mCanLoadMore) {
            mCanLoadMore = false;
            Log.d(TAG, "LOAD_MORE");
            mProgress.setVisibility(View.VISIBLE);
            // Asks for the page numbered mPagesLoaded; paging stays off until this response is
            // handled.
            client.getApiService(getContext(), sessionManager).getStationsGroups(mPagesLoaded)
                    .enqueue(new Callback<List<GroupsData>>() {
                @Override
                public void onResponse(Call<List<GroupsData>> call, Response<List<GroupsData>> response) {
                    Log.d(TAG, "RESPONSE_CODE: " + response.code());
                    final int statusCode = response.code();
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        if (!response.body().isEmpty()) {
                            final List<GroupsData> groups = response.body();
                            // Signed-in users whose role is exactly "Premium" get the page without
                            // ads.
                            if (sessionManager.isLogin() && sessionManager.fetchUserRole().equals("Premium")) {
                                groupsList.addAll(groups);
                                call.cancel();
                                loadContents();
                            } else {
                                // Asks the SDK for every native ad currently available but uses
                                // only the first, and only if it may be shown for the "groups"
                                // placement.
                                final List<NativeAd> ads = Appodeal.getNativeAds(Appodeal.getAvailableNativeAdsCount());
                                if (!ads.isEmpty()) {
                                    final NativeAd ad = ads.get(0);
                                    if (ad != null && ad.canShow(getContext(), "groups")) {
                                        // The page is copied into an Object list so an ad can sit
                                        // among groups. For example, a page of 10 groups becomes
                                        // 11 entries with the ad at index 0.
                                        List<Object> modifiedObjects = new ArrayList<>(response.body());
                                        // Put the native ad at the head of the page
                                        for (int i = 0; i < modifiedObjects.size(); i++) {
                                            if (i == 0) {
                                                modifiedObjects.add(i, ad);
                                            }
                                        }
                                        groupsList.addAll(modifiedObjects);
                                        call.cancel();
                                        loadContents();
                                    } else {
                                        groupsList.addAll(groups);
                                        call.cancel();
                                        loadContents();
                                    }
                                } else {
                                    groupsList.addAll(groups);
                                    call.cancel();
                                    loadContents();
                                }
                            }
                        } else {
                            // An empty page ends paging; setCanLoadMore shows the empty view if
                            // nothing has been loaded at all.
                            mProgress.setVisibility(View.GONE);
                            setCanLoadMore(false);
                        }
                    } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        Log.d(TAG, "RESPONSE_CODE: 401 get new token");
                        mProgress.setVisibility(View.GONE);
                        setCanLoadMore(false);
                        Utils.loadToast(activity, R.string.error_station_load);
                    } else {
                        mProgress.setVisibility(View.GONE);
                        setCanLoadMore(false);
                    }
                }

                @Override
                public void onFailure(Call<List<GroupsData>> call, Throwable t) {
                    Log.d(TAG, "RESPONSE_FAIL: "+ t.getMessage());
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
        // Guards the list reference, which setStation can replace.
        return groupsList != null ? groupsList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Any entry that is not GroupsData is treated as an ad row.
        if (groupsList.get(position) instanceof GroupsData) {
            return STATION_ITEM_VIEW_TYPE;
        } else {
            return NATIVE_AD_VIEW_TYPE;
        }
    }

    /**
     * Replaces the backing list and posts notifyDataSetChanged to the handler's looper, so the
     * refresh runs as a later message instead of inside the current call.
     */
    public void setStation(List<Object> groups) {
        groupsList = groups;
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Runs only after a non-empty 200 page has been appended. It advances the page index,
     * re-enables paging and hides the spinner.
     */
    private void loadContents() {
        mPagesLoaded++;
        mCanLoadMore = true;
        mProgress.setVisibility(View.GONE);
        // The same list is passed back, so the call's effect is the deferred refresh.
        setStation(groupsList);
    }

    private Context getContext() {
        return activity;
    }

    class mViewholder extends RecyclerView.ViewHolder {
        private TextView nameGroup;
        private TextView descriptionGroup;
        private ImageView icon;

        public mViewholder(View itemView) {
            super(itemView);
            // Every field of the row is looked up inside the group_foreground child, not the root
            // view.
            View foreground = itemView.findViewById(R.id.group_foreground);
            nameGroup = foreground.findViewById(R.id.title_group);
            descriptionGroup = foreground.findViewById(R.id.description_group);
            icon = foreground.findViewById(R.id.logo_group);
        }
    }

    static class NativeCustomAdViewHolder extends RecyclerView.ViewHolder {
        private final NativeAdView nativeAdView;
        private final TextView tvTitle;
        private final TextView tvDescription;
        private final RatingBar ratingBar;
        private final Button ctaButton;
        private final NativeIconView nativeIconView;
        private final FrameLayout providerViewContainer;
        private final TextView tvAgeRestrictions;
        private final NativeMediaView nativeMediaView;

        NativeCustomAdViewHolder(final View itemView) {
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

        void fillNative(final NativeAd ad) {
            tvTitle.setText(ad.getTitle());
            tvDescription.setText(ad.getDescription());
            // A rating of 0 hides the bar but keeps its space. Any other rating is shown with a
            // 0.1 step so fractional values display.
            if (ad.getRating() == 0) {
                ratingBar.setVisibility(View.INVISIBLE);
            } else {
                ratingBar.setVisibility(View.VISIBLE);
                ratingBar.setRating(ad.getRating());
                ratingBar.setStepSize(0.1f);
            }

            ctaButton.setText(ad.getCallToAction());
            // A view can have only one parent, so the provider view is detached from any earlier
            // parent. The container is cleared first so a recycled holder does not pile up
            // provider views.
            View providerView = ad.getProviderView(nativeAdView.getContext());
            if (providerView != null) {
                if (providerView.getParent() != null && providerView.getParent() instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) providerView.getParent();
                    viewGroup.removeView(providerView);
                }
                providerViewContainer.removeAllViews();
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                providerViewContainer.addView(providerView, layoutParams);
            }
            // The age label appears only when the ad supplies one; otherwise it takes no space.
            if (ad.getAgeRestrictions() != null) {
                tvAgeRestrictions.setText(ad.getAgeRestrictions());
                tvAgeRestrictions.setVisibility(View.VISIBLE);
            } else {
                tvAgeRestrictions.setVisibility(View.GONE);
            }

            // Tablet layouts hide the media view and never hand it to the ad view.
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
            // Registration comes after every asset view is set, so the ad is bound with the full
            // set of views.
            nativeAdView.registerView(ad);
            nativeAdView.setVisibility(View.VISIBLE);
        }

        void unregisterViewForInteraction() {
            // Called from onViewRecycled to release the ad from this holder's view.
            nativeAdView.unregisterViewForInteraction();
        }
    }
}
