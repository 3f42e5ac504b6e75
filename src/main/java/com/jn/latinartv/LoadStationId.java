/*
 * Fetches the server's station list for a category, or for the passed station's id when no
 * category is given, as soon as it is constructed, then records and plays the first station
 * returned. On a 200 reply, stored history and favourite copies are swapped for the server's
 * version when it is newer. The station is then added to the histories and played, directly for
 * logged-in Premium users or after an interstitial for others. A 401 reply records and plays the
 * passed station instead; other codes and failures only hide the progress bar.
 */
package com.jn.latinartv;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.jn.latinartv.data.DataRadioStation;
import com.jn.latinartv.network.APIClient;
import com.jn.latinartv.network.login.SessionManager;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoadStationId {
    private static final String TAG = "LoadStationId";
    private DataRadioStation mStation;
    private ProgressBar mProgress;
    private APIClient client;
    private List<DataRadioStation> stations;
    private int stationIndex = 0;

    private HistoryManager historyManager;
    private HistoryAudioManager historyAudioManager;
    private FavouriteManager favouriteManager;
    private final SessionManager sessionManager;
    private FragmentActivity activity;
    /**
     * Passed to playStation, where true selects the Utils.Play overload that takes an extra true
     * argument.
     */
    private boolean extern = false;
    /**
     * Query key for getStationsId; when null it is filled with mStation.id on the first load.
     */
    private String mCategory;

    /**
     * Construction starts the request at once, so the activity, station and progress bar must be
     * ready; the activity's application must be a LatinaRtvApp or the cast throws
     * ClassCastException.
     */
    public LoadStationId(FragmentActivity activity, final DataRadioStation station, ProgressBar progressBar, boolean external, String category) {
        this.activity = activity;
        LatinaRtvApp application = (LatinaRtvApp) activity.getApplication();
        mStation = station;
        mProgress = progressBar;
        mCategory = category;
        extern = external;
        client = new APIClient();
        sessionManager = new SessionManager(getContext());
        stations = new ArrayList<>();

        historyManager = application.getHistoryManager();
        historyAudioManager = application.getHistoryAudioManager();
        favouriteManager = application.getFavouriteManager();
        loadNextPage();
    }

    /**
     * Shows the progress bar and enqueues the request; the result arrives later in one of the two
     * callbacks, and each branch there hides the bar again.
     */
    private void loadNextPage() {
        if (mCategory == null) {
            mCategory = mStation.id;
        }
        mProgress.setVisibility(View.VISIBLE);
        client.getApiService(getContext(), sessionManager).getStationsId(mCategory).enqueue(new Callback<List<DataRadioStation>>() {
            @Override
            public void onResponse(Call<List<DataRadioStation>> call, Response<List<DataRadioStation>> response) {
                Log.d(TAG, "RESPONSE_CODE: " + response.code());
                switch (response.code()) {
                    case HttpURLConnection.HTTP_OK:
                        // An empty list only hides the progress bar; nothing is recorded or
                        // played.
                        if (!response.body().isEmpty()) {
                            stations.addAll(response.body());
                            // stationIndex is never changed in this class, so the first returned station
                            // is the one used.
                            DataRadioStation station = stations.get(stationIndex);

                            // Replace stored copies when the server has a newer version of the station
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            try {
                                // Both timestamps must match the yyyy-MM-dd HH:mm:ss pattern; if
                                // either fails to parse, the replacement step is skipped but
                                // recording and playback below still run.
                                Date serverChanged = sdf.parse(station.changed);
                                Date passedChanged = sdf.parse(mStation.changed);
                                // Only a strictly older passed copy triggers replacement, so equal
                                // timestamps leave stored copies untouched. Each list is looked up
                                // by the passed station's id, not the returned one's.
                                if (passedChanged.compareTo(serverChanged) < 0) {
                                    if (historyManager.has(mStation.id)) {
                                        historyManager.replace(mStation.id, station);
                                    }
                                    if (historyAudioManager.has(mStation.id)) {
                                        historyAudioManager.replace(mStation.id, station);
                                    }
                                    if (favouriteManager.has(mStation.id)) {
                                        favouriteManager.replace(mStation.id, station);
                                    }
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // Audio stations go into both histories; any other type, including a
                            // null one, goes only into the general history.
                            if ("audio".equals(station.type)) {
                                historyManager.add(station);
                                historyAudioManager.add(station);
                            } else {
                                historyManager.add(station);
                            }
                            // The Premium role is checked only after a login; everyone else goes
                            // through syncShowAd, which may show an ad before playing.
                            if (sessionManager.isLogin() && sessionManager.fetchUserRole().equals("Premium")) {
                                playStation(station, extern);
                            } else {
                                syncShowAd(station, extern);
                            }
                            mProgress.setVisibility(View.GONE);
                        } else {
                            mProgress.setVisibility(View.GONE);
                        }

                        break;
                    // On 401 the passed station is recorded and played as it is, with no ad step
                    // and no replacement of stored copies.
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        Log.d(TAG, "RESPONSE_CODE: 401 get new token");
                        mProgress.setVisibility(View.GONE);
                        if ("audio".equals(mStation.type)) {
                            historyManager.add(mStation);
                            historyAudioManager.add(mStation);
                        } else {
                            historyManager.add(mStation);
                        }
                        playStation(mStation, extern);
                        break;
                    // Any other status code only hides the progress bar, with no message and no
                    // playback.
                    default:
                        mProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<List<DataRadioStation>> call, Throwable t) {
                Log.d(TAG, "RESPONSE_FAIL: " + t.getMessage());
                call.cancel();
                mProgress.setVisibility(View.GONE);
                Utils.loadToast(activity, R.string.error_station_load);
            }
        });
    }

    /**
     * Counts the click through CountClick, then reads the static CountClick.loading flag right
     * after calling execute(). When the flag is set, it is cleared, playback is stopped and an
     * interstitial is shown or awaited before the station plays. When it is not set, the station
     * plays at once.
     */
    private void syncShowAd(final DataRadioStation station, final boolean extern) {
        new CountClick(activity).execute();
        if (CountClick.loading) {
            PlayerServiceUtil.stop();
            mProgress.setVisibility(View.VISIBLE);
            CountClick.loading = false;
            // An interstitial that is already loaded is shown now; otherwise the callbacks below
            // show it when its load completes.
            if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
                Appodeal.show(activity, Appodeal.INTERSTITIAL, "inter");
            }
            // A load that finishes after the click shows the ad. A failed load, a failed show, a
            // close or an expiry each start playback once and drop these callbacks. Shown and
            // clicked do not.
            Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
                @Override
                public void onInterstitialLoaded(boolean isPrecache) {
                    // This is the only callback that hides the progress bar raised above, apart
                    // from the failed-load case.
                    mProgress.setVisibility(View.GONE);
                    Appodeal.show(activity, Appodeal.INTERSTITIAL, "inter");
                }

                @Override
                public void onInterstitialFailedToLoad() {
                    mProgress.setVisibility(View.GONE);
                    // Clearing the callbacks before playing keeps a later interstitial event on
                    // this listener from starting the same station a second time.
                    Appodeal.setInterstitialCallbacks(null);
                    Utils.loadToast(activity, R.string.notify_play);
                    playStation(station, extern);
                }

                @Override
                public void onInterstitialShown() {
                }

                @Override
                public void onInterstitialShowFailed() {
                    Appodeal.setInterstitialCallbacks(null);
                    Utils.loadToast(activity, R.string.notify_play);
                    playStation(station, extern);
                }

                @Override
                public void onInterstitialClicked() {
                }

                @Override
                public void onInterstitialClosed() {
                    Appodeal.setInterstitialCallbacks(null);
                    Utils.loadToast(activity, R.string.notify_play);
                    playStation(station, extern);
                }

                @Override
                public void onInterstitialExpired() {
                    Appodeal.setInterstitialCallbacks(null);
                    Utils.loadToast(activity, R.string.notify_play);
                    playStation(station, extern);
                }
            });
        } else {
            playStation(station, extern);
        }
    }

    /**
     * The extern flag only chooses which Utils.Play overload runs; both overloads get the activity
     * as Context.
     */
    private void playStation(DataRadioStation station, boolean extern) {
        if (extern) {
            Utils.Play(station, getContext(), true);
        } else {
            Utils.Play(station, getContext());
        }
    }

    /**
     * The activity serves as the Context for the API client, the session manager and playback.
     */
    private Context getContext() {
        return activity;
    }
}
