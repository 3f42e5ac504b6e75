/*
 * Shows a paged list of radio stations and, for users who are not Premium, mixes Appodeal native
 * ad rows into it. The constructor asks for the first page. Binding a row near the end of the list
 * asks for the next page. loadNextPage uses mCanLoadMore so only one request runs at a time,
 * appends the page to stationsList, and hands off to loadContents, which advances the page counter
 * and refreshes the list. Tapping a station records history and then plays it, either at once for
 * Premium users or after syncShowAd's interstitial flow. The adapter is also the time-picker
 * listener: setAsAlarm stores selectedStation and onTimeSet reads it back.
 */
package com.jn.latinartv.adapters;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeAdView;
import com.appodeal.ads.NativeIconView;
import com.appodeal.ads.NativeMediaView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jn.latinartv.CountClick;
import com.jn.latinartv.FavouriteManager;
import com.jn.latinartv.HistoryAudioManager;
import com.jn.latinartv.HistoryManager;
import com.jn.latinartv.LatinaRtvApp;
import com.jn.latinartv.PlayerServiceUtil;
import com.jn.latinartv.R;
import com.jn.latinartv.RadioAlarmManager;
import com.jn.latinartv.TimePickerFragment;
import com.jn.latinartv.Utils;
import com.jn.latinartv.activities.CountryActivity;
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

/**
 * stationsList holds DataRadioStation and NativeAd objects side by side, and every row's view type
 * comes from the class of its entry, so any object added to the list must be one of these two.
 */
public class AdapterStations extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements TimePickerDialog.OnTimeSetListener {
    private final FragmentActivity activity;
    private final FavouriteManager favouriteManager;
    private final HistoryManager historyManager;
    private final HistoryAudioManager historyAudioManager;
    private final Drawable stationImagePlaceholder;
    private final View mEmptyView;
    private final LayoutInflater mInflater;
    private final ProgressBar mProgress;
    final String TAG = "AdapterStations";
    /**
     * Mixed list. Entries that are not DataRadioStation are cast to NativeAd when bound, so
     * nothing else may be stored here.
     */
    private List<Object> stationsList;
    protected APIClient client;
    /**
     * Set by setAsAlarm and read later in onTimeSet. Only the most recently chosen station is
     * remembered, so a second alarm request before the picker returns replaces the first.
     */
    private DataRadioStation selectedStation;
    /**
     * A null category is replaced with an empty string before the first request is built.
     */
    protected String mCategoryId;
    private static final int STATION_ITEM_VIEW_TYPE = 0;
    private static final int NATIVE_AD_VIEW_TYPE = 1;
    /**
     * Static, so every adapter instance shares it and the static ad holder can read it. The most
     * recently constructed adapter decides its value.
     */
    private static boolean isTabletLayout;
    /**
     * Means two things at once: more pages may exist, and no request is in flight. It is off
     * during a request and after any error or empty page.
     */
    private boolean mCanLoadMore;
    private static final int PRE_LOADING_PAGE_OFFSET = 2;
    /**
     * The page index sent to requestPage. It starts at 0 and only grows after a non-empty page is
     * added, so a failed page is never skipped.
     */
    private int mPagesLoaded = 0;
    protected final SessionManager sessionManager;
    private FirebaseAnalytics mFirebaseAnalytics;
    private List<NativeAd> nativeAdList;

    /**
     * The order of steps matters. stationsList and mEmptyView must exist before setCanLoadMore
     * reads them, and client, sessionManager and mCategoryId must be set before loadNextPage
     * builds the request.
     */
    public AdapterStations(FragmentActivity activity,
                           String categoryId, Context context, View emptyView, ProgressBar progressBar) {

        this.activity = activity;
        LatinaRtvApp app = (LatinaRtvApp) activity.getApplication();
        this.favouriteManager = app.getFavouriteManager();
        this.historyManager = app.getHistoryManager();
        this.historyAudioManager = app.getHistoryAudioManager();

        stationImagePlaceholder = ContextCompat.getDrawable(activity, R.drawable.placeholder);

        this.mEmptyView = emptyView;
        this.mProgress = progressBar;
        this.stationsList = new ArrayList<>();
        this.sessionManager = new SessionManager(getContext());

        this.nativeAdList = new ArrayList<>();
        isTabletLayout = Utils.isTablet(context);

        client = new APIClient();
        mInflater = LayoutInflater.from(context);
        // An empty list with loading allowed hides the empty view and opens the gate for the first
        // request.
        setCanLoadMore(true);
        this.mCategoryId = categoryId;
        // The first page request starts during construction. A subclass's requestPage therefore
        // runs before the subclass constructor body.
        loadNextPage();
    }

    /**
     * The empty view shows only when nothing more will load and the list is empty. For example, a
     * first page with an empty body gives setCanLoadMore(false) with zero rows, so the empty view
     * appears. Any other combination hides it.
     */
    public void setCanLoadMore(boolean canLoadMore) {
        mCanLoadMore = canLoadMore;
        if (!canLoadMore && stationsList.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any view type other than the station type falls through to the ad layout.
        switch (viewType) {
            case STATION_ITEM_VIEW_TYPE:
                View stationView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_stations, parent, false);
                return new mViewHolder(stationView);
            case NATIVE_AD_VIEW_TYPE:
            default:
                View nativeView = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_mopub_layout, parent, false);
                return new NativeCustomAdViewHolder(nativeView);

        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Starts prefetching near the end of the list. With 20 rows, 20 - 2 = 18, so binding
        // position 19 requests the next page. mCanLoadMore, off while a page is on its way, guards
        // against repeated requests.
        if (position > stationsList.size() - PRE_LOADING_PAGE_OFFSET) {
            loadNextPage();
        }
        // Ad rows take the view type from getItemViewType, which gave them an ad holder in
        // onCreateViewHolder, so the cast below matches the holder.
        int viewType = getItemViewType(position);

        if (viewType == NATIVE_AD_VIEW_TYPE) {

            NativeAd nativeAd = (NativeAd) stationsList.get(position);
            NativeCustomAdViewHolder adViewHolder = (NativeCustomAdViewHolder) holder;
            adViewHolder.fillNative(nativeAd);
        }


        // Station rows are picked by the class of the list entry. This gives the same split as
        // getItemViewType, so the holder is always an mViewHolder here.
        if (stationsList.get(position) instanceof DataRadioStation) {
            mViewHolder mViewHolder = (mViewHolder) holder;

            final DataRadioStation station = (DataRadioStation) stationsList.get(position);

            // On tablets the timer, more, share and open buttons are hidden. The menu is still
            // reachable by long-pressing the row.
            if (isTabletLayout) {
                mViewHolder.buttonSetTimer.setVisibility(View.GONE);
                mViewHolder.buttonMore.setVisibility(View.GONE);
                mViewHolder.buttonShare.setVisibility(View.GONE);
                mViewHolder.buttonOpen.setVisibility(View.GONE);
            }

            // Obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

            mViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Audio stations go into both histories. Other types go only into the general
                    // history.
                    if ("audio".equals(station.type)) {
                        historyManager.add(station);
                        historyAudioManager.add(station);
                    } else {
                        historyManager.add(station);
                    }

                    // Only a logged-in user whose fetched role equals "Premium" skips the
                    // interstitial path. Everyone else goes through syncShowAd, which may show an
                    // ad before playback.
                    if (sessionManager.isLogin() &&
                            sessionManager.fetchUserRole().equals("Premium")) {
                        playStation(station, false);
                    } else {
                        syncShowAd(station, false);
                    }

                    // Each tap logs a station_click event carrying the station name, using the
                    // instance fetched during this bind.
                    Bundle payload = new Bundle();
                    payload.putString("station_name", station.name);
                    mFirebaseAnalytics.logEvent("station_click",payload);
                    Log.d("FIREBASE", "Station click:" + payload);
                }
            });

            mViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showMenu(station, v);
                    return true;
                }
            });

            // Cargando la imagen
            if (!station.logo.isEmpty()) {
                // Holders are reused, so setting the placeholder when there is no logo stops a
                // previous station's icon from staying on the row.
                PlayerServiceUtil.getStationIcon(mViewHolder.imageIconView, station.logo);
            } else {
                mViewHolder.imageIconView.setImageDrawable(stationImagePlaceholder);
            }

            mViewHolder.nameText.setText(station.name);
            mViewHolder.transText.setText(station.transmission);
            mViewHolder.tagsText.setText(station.description);
            mViewHolder.ratingBar.setRating(station.average);

            // Configurando el menú flotante o show Menu()
            mViewHolder.buttonMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu(station, v);
                }
            });

            // configurando el likeBtn
            if (favouriteManager.has(station.id)) {
                mViewHolder.buttonBookmark.setImageResource(R.drawable.ic_favorite_black_24dp);
                mViewHolder.buttonBookmark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UnStar(station);
                    }
                });
            } else {
                mViewHolder.buttonBookmark.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                mViewHolder.buttonBookmark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Star(station);
                    }
                });
            }

            // configurando el shareBtn
            mViewHolder.buttonShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sharing first stops the current player, then plays with external=true, going
                    // through the same Premium-or-ad check as a row tap.
                    PlayerServiceUtil.stop();
                    if (sessionManager.isLogin() &&
                            sessionManager.fetchUserRole().equals("Premium")) {
                        playStation(station, true);
                    } else {
                        syncShowAd(station, true);
                    }
                }
            });

            // configurando el Alarm (SetTimer)
            if ("audio".equals(station.type)) {
                // The timer button is set up in both branches because holders are recycled. Audio
                // stations get an active alarm button, and other types get a disabled one with a
                // different icon and no new listener.
                mViewHolder.buttonSetTimer.setImageResource(R.drawable.ic_add2_alarm_black_24dp);
                mViewHolder.buttonSetTimer.setEnabled(true);
                mViewHolder.buttonSetTimer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setAsAlarm(station);
                    }
                });
            } else {
                mViewHolder.buttonSetTimer.setImageResource(R.drawable.ic_alarm2_false_add_black_24dp);
                mViewHolder.buttonSetTimer.setEnabled(false);
            }

            /*abrir una nueva actividad con la información de la estación*/
            mViewHolder.buttonOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the detail screen by station id only. The activity builds its own view
                    // of the station from that id.
                    Intent intent = RadioDetailActivity.getIntent(getContext(), station.id);
                    getContext().startActivity(intent);
                }
            });
        }

    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // When an ad row leaves the screen, its view is unregistered from the ad so the holder can
        // be bound to another entry cleanly.
        super.onViewRecycled(holder);
        if (holder instanceof NativeCustomAdViewHolder) {
            ((NativeCustomAdViewHolder) holder).unregisterViewForInteraction();
        }
    }

    @Override
    public int getItemCount() {
        // Returns zero when no list is set, so RecyclerView can lay out before any page arrives.
        return stationsList != null ? stationsList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The class of the entry alone picks the view type. Anything that is not a station is
        // treated as a native ad.
        if (stationsList.get(position) instanceof DataRadioStation) {
            return STATION_ITEM_VIEW_TYPE;
        } else {
            return NATIVE_AD_VIEW_TYPE;
        }
    }

    // Programar la alarma con la hora elegida
    @Override
    public void onTimeSet(TimePicker view,
                          int hourOfDay, int minute) {
        Log.w(TAG, "onTimeSet() " + hourOfDay);
        // A new RadioAlarmManager is built on the application context for each alarm. It uses
        // selectedStation, which setAsAlarm stored before showing the picker.
        RadioAlarmManager alarmManager = new RadioAlarmManager(getContext().getApplicationContext(), null);
        alarmManager.add(selectedStation, hourOfDay, minute);
    }

    /**
     * Holds the station row's views. All of them are looked up inside the station_foreground child
     * rather than from the root.
     */
    static class mViewHolder extends RecyclerView.ViewHolder {

        private final ImageView imageIconView;
        private final TextView nameText;
        private final TextView tagsText;
        private final TextView transText;
        private final RatingBar ratingBar;
        private final ImageButton buttonMore;
        private final ImageButton buttonOpen;
        private final ImageButton buttonBookmark;
        private final ImageButton buttonShare;
        private final ImageButton buttonSetTimer;

        private mViewHolder(View stationView) {

            super(stationView);
            View stationForeground = stationView.findViewById(R.id.station_foreground);
            imageIconView = stationForeground.findViewById(R.id.stationicon);
            nameText = stationForeground.findViewById(R.id.name);
            tagsText = stationForeground.findViewById(R.id.tags);
            transText = stationForeground.findViewById(R.id.nameTransm);
            ratingBar = stationForeground.findViewById(R.id.ratingBar);
            buttonMore = stationForeground.findViewById(R.id.morebutton);
            buttonOpen = stationForeground.findViewById(R.id.ButtonOpen);
            buttonBookmark = stationForeground.findViewById(R.id.buttonBookmark);
            buttonShare = stationForeground.findViewById(R.id.buttonShare);
            buttonSetTimer = stationForeground.findViewById(R.id.buttonSetTimer);
        }
    }

    /**
     * Holds the native ad row's views. fillNative binds them to a NativeAd, and
     * unregisterViewForInteraction releases them when the row is recycled.
     */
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

        private NativeCustomAdViewHolder(View view) {
            super(view);
            nativeAdView = view.findViewById(R.id.native_item);
            tvTitle = view.findViewById(R.id.native_ad_title);
            tvDescription = view.findViewById(R.id.native_ad_body);
            ratingBar = view.findViewById(R.id.rb_rating);
            ctaButton = view.findViewById(R.id.native_ad_call_to_action);
            nativeIconView = view.findViewById(R.id.native_ad_icon);
            providerViewContainer = view.findViewById(R.id.provider_view);
            tvAgeRestrictions = view.findViewById(R.id.tv_age_restriction);
            nativeMediaView = view.findViewById(R.id.appodeal_media_view_content);
        }

        /**
         * Fills the text and rating first, then tells nativeAdView which child view plays which
         * role, and only then calls registerView. This way the ad is registered against views that
         * are already in place.
         */
        void fillNative(NativeAd nativeAd) {

            tvTitle.setText(nativeAd.getTitle());
            tvDescription.setText(nativeAd.getDescription());

            float ratingF = nativeAd.getRating();
            // A rating of exactly zero hides the bar but keeps its space in the layout. Any other
            // value is shown with steps of 0.1.
            if (ratingF == 0.0F) {
                ratingBar.setVisibility(View.INVISIBLE);
            } else {
                ratingBar.setVisibility(View.VISIBLE);
                ratingBar.setRating(ratingF);
                ratingBar.setStepSize(0.1F);
            }
            ctaButton.setText(nativeAd.getCallToAction());

            View view = nativeAd.getProviderView(nativeAdView.getContext());
            if (view != null) {
                // A View can have only one parent, so the provider view is first detached from
                // wherever an earlier bind placed it. Otherwise addView would throw.
                if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) view.getParent();
                    viewGroup.removeView(view);
                }
                providerViewContainer.removeAllViews();
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                providerViewContainer.addView(view, params);
            }
            // The age-restriction label is shown only when the ad supplies one, and is collapsed
            // otherwise.
            if (nativeAd.getAgeRestrictions() != null) {
                tvAgeRestrictions.setText(nativeAd.getAgeRestrictions());
                tvAgeRestrictions.setVisibility(View.VISIBLE);
            } else {
                tvAgeRestrictions.setVisibility(View.GONE);
            }

            // On tablets the media view is hidden and never attached to the ad view.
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
            nativeAdView.setProviderView(view);

            nativeAdView.registerView(nativeAd);
            nativeAdView.setVisibility(View.VISIBLE);
        }

        void unregisterViewForInteraction() {
            nativeAdView.unregisterViewForInteraction();
        }
    }

    /**
     * Requests page mPagesLoaded and appends the result. On success, loadContents reopens the
     * gate. On an empty page, an error or a failure, the gate stays closed, so scrolling never
     * retries unless setCanLoadMore(true) is called from outside.
     */
    private void loadNextPage() {
        Log.d(TAG, "MPAGELOADEd: " + mPagesLoaded);
        // Calls from the constructor and from repeated binds return at once while a request is in
        // flight.
        if (mCanLoadMore) {
            // Off while this page is on its way; loadContents turns it on again.
            mCanLoadMore = false;

            mProgress.setVisibility(View.VISIBLE);

            if (mCategoryId == null)
                mCategoryId = "";

            // requestPage picks the endpoint, so a subclass can change what is listed while
            // keeping this paging and ad logic.
            Call<List<DataRadioStation>> call = requestPage(mPagesLoaded);

            call.enqueue(new Callback<List<DataRadioStation>>() {
                @Override
                public void onResponse(Call<List<DataRadioStation>> call, final Response<List<DataRadioStation>> response) {

                    Log.d(TAG, "RESPONSE_CODE: " + response.code());

                    // The HTTP status decides what happens next. Only 200 with a non-empty body
                    // adds rows. 401 and other codes stop paging after hiding the progress bar.
                    switch (response.code()) {
                        case HttpURLConnection.HTTP_OK:
                            // An empty 200 body is taken as the end of the list. Loading stops and
                            // the empty view shows if nothing was loaded before.
                            if (!response.body().isEmpty()) {

                                Log.d(TAG, "RESPONSE_BODY_OK: " + response.code());
                                List<DataRadioStation> stations = response.body();

                                // Premium users get the raw page with no ad entry.
                                if (sessionManager.isLogin() &&
                                        sessionManager.fetchUserRole().equals("Premium")) {
                                    stationsList.addAll(stations);
                                    call.cancel();
                                    loadContents();
                                } else {
                                    // Only the first available native ad is used, and only if it
                                    // can show for the "groups" placement. Otherwise the page is
                                    // added without an ad.
                                    List<NativeAd> ads =
                                            Appodeal.getNativeAds(Appodeal.getAvailableNativeAdsCount());
                                    if (!ads.isEmpty()) {
                                        NativeAd ad = ads.get(0);
                                        if (ad != null && ad.canShow(getContext(), "groups")) {
                                            // Insert the ad at the top of the page
                                            List<Object> stationList = new ArrayList<>(response.body());
                                            // The insert happens only when i is 0, so exactly one
                                            // ad goes in front of the page. For example, a page of
                                            // 20 stations becomes 21 entries, with the ad first
                                            // and the stations shifted to 1..20.
                                            for (int i = 0; i < stationList.size(); i++) {
                                                if (i == 0) {
                                                    stationList.add(i, ad);
                                                }
                                            }
                                            stationsList.addAll(stationList);
                                            call.cancel();
                                            loadContents();
                                        } else {
                                            stationsList.addAll(stations);
                                            call.cancel();
                                            loadContents();
                                        }

                                    } else {
                                        stationsList.addAll(stations);
                                        call.cancel();
                                        loadContents();
                                    }
                                }
                            } else {
                                mProgress.setVisibility(View.GONE);
                                setCanLoadMore(false);
                            }
                            break;
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            mProgress.setVisibility(View.GONE);
                            Utils.loadToast(activity, R.string.error_station_load);
                            Log.d(TAG, "RESPONSE_CODE: 401 run new token");
                            setCanLoadMore(false);
                            break;
                        // After its toast, a gateway timeout falls through to the default case,
                        // which hides the progress bar and stops paging.
                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                            Utils.loadToast(activity, R.string.error_connect_internet);
                        default:
                            mProgress.setVisibility(View.GONE);
                            setCanLoadMore(false);
                            break;
                    }

                }

                @Override
                public void onFailure(Call<List<DataRadioStation>> call, Throwable t) {
                    // Log error here since request failed
                    Log.d(TAG, "RESPONSE_FAIL: " + t.getMessage());
                    // A network or parsing failure closes the gate and shows the load error toast.
                    // No retry is scheduled.
                    call.cancel();
                    mProgress.setVisibility(View.GONE);
                    setCanLoadMore(false);
                    Utils.loadToast(activity, R.string.error_station_load);
                }
            });

        }
    }

    /**
     * Requests one page of stations of the current country and category. Subclasses may ask for
     * another list; it runs from the constructor, so only fields set before loadNextPage are usable.
     */
    protected Call<List<DataRadioStation>> requestPage(int page) {
        // The country comes from the static CountryActivity.COUNTRY_ID, read at the moment each
        // page is requested.
        return client.getApiService(getContext(), sessionManager)
                .getStations(CountryActivity.COUNTRY_ID, mCategoryId, page);
    }

    private void setAsAlarm(DataRadioStation item) {
        Log.w(TAG, "setAsAlarm() 1");
        // A null station is ignored, so selectedStation keeps its earlier value.
        if (null != item) {
            selectedStation = item;
            Log.w(TAG, "setAsAlarm() 2");
            TimePickerFragment mTimePicker = new TimePickerFragment();
            // Sets this adapter as the picker's callback, so the chosen time arrives in onTimeSet.
            mTimePicker.setCallback(this);
            mTimePicker.show(activity.getSupportFragmentManager(), "timePicker");
        }
    }

    public void showMenu(final DataRadioStation station, View view) {
        // The favourite state for the menu is read through a new FavouriteManager built on the
        // application context, not the shared one used for starring.
        FavouriteManager favoriteManager = new FavouriteManager(getContext().getApplicationContext());

        PopupMenu popup = new PopupMenu(getContext(), view);
        popup.inflate(R.menu.menu_station_home);

        final Menu menu = popup.getMenu();

        boolean isAudio = "audio".equals(station.type);

        boolean favorized = favoriteManager.has(station.id);

        // Star and unstar are never visible together. The alarm item appears only for audio
        // stations.
        menu.findItem(R.id.action_star).setVisible(!favorized);
        menu.findItem(R.id.action_unstar).setVisible(favorized);
        menu.findItem(R.id.action_set_alarm).setVisible(isAudio);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_star: {
                        Star(station);
                        return true;
                    }
                    case R.id.action_unstar: {
                        UnStar(station);
                        return true;
                    }
                    case R.id.action_set_alarm: {
                        setAsAlarm(station);
                        return true;
                    }
                    case R.id.action_share: {
                        PlayerServiceUtil.stop();
                        if (sessionManager.isLogin() &&
                                sessionManager.fetchUserRole().equals("Premium")) {
                            playStation(station, true);
                        } else {
                            syncShowAd(station, true);
                        }
                        return true;
                    }
                    case R.id.action_report: {
                        ReportStation(station);
                        return true;
                    }
                    case R.id.action_weblink: {
                        ShowWebVersion(station);
                        return true;
                    }
                }
                // Any item not handled above is reported as unhandled, so the popup can pass it
                // on.
                return false;
            }
        });
        popup.show();
    }

    /**
     * CountClick.loading is read right after execute(). When it is set, the flag is cleared,
     * playback stops and an interstitial is shown, at once or when it has loaded. Playback then
     * resumes once from the callbacks, which are dropped, when the ad closes, expires, fails to
     * load or fails to show. With the flag unset, the station plays at once.
     */
    private void syncShowAd(final DataRadioStation station, final boolean external) {
        // CountClick runs with the activity, and its static loading flag is checked right after
        // execute() returns.
        CountClick sync = new CountClick(activity);
        sync.execute();
        if (CountClick.loading) {
            mProgress.setVisibility(View.VISIBLE);
            PlayerServiceUtil.stop();
            CountClick.loading = false;
            // If an interstitial is already loaded it is shown at once. Otherwise the progress bar
            // stays visible until onInterstitialLoaded shows one or onInterstitialFailedToLoad
            // gives up.
            if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
                Appodeal.show(activity, Appodeal.INTERSTITIAL, "inter");
            }
            // Each ending path (failed load, failed show, closed, expired) first clears the
            // callbacks, then starts playback, so a later ad event cannot start the station again.
            Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
                @Override
                public void onInterstitialLoaded(boolean isPrecache) {
                    // A load that finishes shows the ad; playback waits for it to close or fail.
                    mProgress.setVisibility(View.GONE);
                    Appodeal.show(activity, Appodeal.INTERSTITIAL, "inter");
                }

                @Override
                public void onInterstitialFailedToLoad() {
                    mProgress.setVisibility(View.GONE);
                    Appodeal.setInterstitialCallbacks(null);
                    Utils.loadToast(activity, R.string.notify_play);
                    playStation(station, external);
                }

                @Override
                public void onInterstitialShown() {
                }

                @Override
                public void onInterstitialShowFailed() {
                    Appodeal.setInterstitialCallbacks(null);
                    Utils.loadToast(activity, R.string.notify_play);
                    playStation(station, external);
                }

                @Override
                public void onInterstitialClicked() {
                }

                @Override
                public void onInterstitialClosed() {
                    Appodeal.setInterstitialCallbacks(null);
                    Utils.loadToast(activity, R.string.notify_play);
                    playStation(station, external);
                }

                @Override
                public void onInterstitialExpired() {
                    Appodeal.setInterstitialCallbacks(null);
                    Utils.loadToast(activity, R.string.notify_play);
                    playStation(station, external);
                }
            });
        } else {
            // With no ad to show, the station plays at once and the list is refreshed.
            playStation(station, external);
            notifyDataSetChanged();
        }
    }

    private void playStation(DataRadioStation station, boolean external) {
        // The external flag picks the three-argument Utils.Play overload. Share uses true, while a
        // row tap or an ad callback after a tap uses false.
        if (external) {
            Utils.Play(station, getContext(), true);
        } else {
            Utils.Play(station, getContext());
        }
    }

    /**
     * Opens the station's weblink.
     */
    private void ShowWebVersion(final DataRadioStation station) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The weblink is parsed as given and opened with a generic view intent. The system chooses
        // the app that handles the scheme.
        Uri uri = Uri.parse(station.weblink);
        i.setData(uri);
        getContext().startActivity(i);
    }

    private void Star(DataRadioStation station) {
        Context ctx = getContext();

        if (station != null) {
            // After the station is added, the toast uses the application context, and a full
            // refresh redraws every visible heart icon with the new state.
            favouriteManager.add(station);
            ctx = ctx.getApplicationContext();
            Toast.makeText(ctx, ctx.getString(R.string.notify_starred), Toast.LENGTH_SHORT).show();
            this.notifyDataSetChanged();
        } else {
            Log.e(TAG, "empty station info");
        }
    }

    private void UnStar(DataRadioStation station) {
        Context ctx = getContext();

        if (station != null) {
            // Removal is by station id. The toast and full refresh match Star, so the rows show
            // the new state.
            favouriteManager.remove(station.id);
            ctx = ctx.getApplicationContext();
            Toast.makeText(ctx, ctx.getString(R.string.notify_unstarred), Toast.LENGTH_SHORT).show();
            this.notifyDataSetChanged();
        } else {
            Log.e(TAG, "empty station info");
        }
    }

    // REPORTAR:
    private void ReportStation(DataRadioStation station) {
        // Builds a mailto intent with the station name in both the subject and the body, then
        // shows a chooser so the user picks an email app.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "support@mail.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Argentina RTV - " +
                station.name);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Error, estación " +
                station.name + " no funciona");
        getContext().startActivity(
                Intent.createChooser(emailIntent, "Reportar vía email..."));
    }

    public void setStation(List<Object> list) {
        // The given list becomes the adapter's list by reference, so later changes to it show up
        // in the next refresh.
        stationsList = list;
        // The refresh is posted to the current thread's looper instead of run at once, so it
        // happens after the current RecyclerView pass rather than inside a bind or layout.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    private void loadContents() {
        // Advances the page index and reopens the gate only after rows were added. For example,
        // after page 0 succeeds, mPagesLoaded becomes 1 and the next request asks for page 1.
        mPagesLoaded++;
        mCanLoadMore = true;
        mProgress.setVisibility(View.GONE);
        setStation(stationsList);
    }

    /**
     * Every context use in the adapter goes through here. It returns the activity, so dialogs,
     * popups and activity starts are tied to it.
     */
    protected Context getContext() {
        return activity;
    }
}
