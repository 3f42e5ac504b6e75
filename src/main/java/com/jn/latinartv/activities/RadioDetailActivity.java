/*
 * Shows one radio station's detail screen. The station id comes either from a launch extra or from
 * the "radio" query parameter of a view link, and a Retrofit call fetches the stations for that
 * id. When a non-empty 200 response arrives, loadUi fills the collapsing toolbar, the rating, the
 * genre chips, the logo, the social buttons and an embedded timeline web view, and ties the menu
 * and play button to the station held in radio. The star items read and change favourites, and the
 * play and share actions hand radio to LoadStationId. The player service is bound in onCreate and
 * unbound in onDestroy, and a banner ad is shown on resume to anyone not logged in with the
 * "Premium" role.
 */
package com.jn.latinartv.activities;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.appodeal.ads.Appodeal;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jn.latinartv.FavouriteManager;
import com.jn.latinartv.HistoryAudioManager;
import com.jn.latinartv.HistoryManager;
import com.jn.latinartv.IPlayerService;
import com.jn.latinartv.LatinaRtvApp;
import com.jn.latinartv.LoadStationId;
import com.jn.latinartv.PlayerService;
import com.jn.latinartv.PlayerServiceUtil;
import com.jn.latinartv.R;
import com.jn.latinartv.Utils;
import com.jn.latinartv.data.DataRadioStation;
import com.jn.latinartv.network.APIClient;
import com.jn.latinartv.network.login.SessionManager;
import com.jn.latinartv.utils.CircleTransform;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Launch it with the STATION_ID extra (see getIntent) or with a view intent whose data carries a
 * radio query parameter; with neither, mPostKey is null when the request is built.
 */
public class RadioDetailActivity extends AppCompatActivity {

    /**
     * Set by svcConn when the bound service connects and cleared when it disconnects; Stop checks
     * it for null because it can be called before the connection exists or after it drops.
     */
    IPlayerService itsPlayerService;
    public static final String EXTRA_POST_KEY = "post_key";

    /**
     * Extra key written by the static getIntent and read back in onCreate for launches that are
     * not view links.
     */
    private static final String STATION_ID = "station_id";
    private static final String TAG = "RadioDetailActivity";
    /**
     * This screen's station. It is set only when a non-empty response arrives, and every UI
     * handler and menu action reads this value.
     */
    private DataRadioStation radio;
    private SharedPreferences sharedPref;
    /**
     * Holds every station of the response; only the entry at stationIndex becomes radio.
     */
    private List<DataRadioStation> stations;
    private String mPostKey;
    private ImageView featuredImageView, webImg, faceImg, instaImg, whatsImg, youImg;
    private TextView channelText, typeText, countryText;
    private RatingBar ratingBar;
    private LinearLayout genreLayout;
    private NestedScrollView nestedScrollView;
    private AppBarLayout appBarLayout;
    private Menu m_Menu;

    private HistoryManager historyManager;
    private HistoryAudioManager historyAudioManager;
    private FavouriteManager favouriteManager;

    /**
     * Set only for view-link launches; loadUi reads it once to start playback, and onPause clears
     * it.
     */
    private boolean playnow;
    private ProgressBar stationProgress;

    private String featuredImageUrl;
    CollapsingToolbarLayout collapsingToolbarLayout;
    private LoadStationId stationLoader;
    private APIClient client;
    private SessionManager sessionManager;
    /**
     * Base URL for the timeline HTML passed to loadDataWithBaseURL, so the inline page is treated
     * as coming from that origin.
     */
    private static final String baseURl = "https://twitter.com";
    private WebView webView;
    /**
     * Either "light" or "dark", chosen in loadUi from the theme preference and written into the
     * widget's data-theme attribute.
     */
    private String twColor;
    /**
     * The station's handle, HTML-encoded and appended to the profile URL in the widget anchor.
     */
    private String tw;

    private CoordinatorLayout coordinatorLayout;
    /**
     * Index into stations of the entry shown; nothing here changes it from 0, so the first station
     * of the response is used.
     */
    private int stationIndex = 0;

    /**
     * This static overload does not hide the inherited no-argument getIntent(), so the call in
     * onCreate still returns the launching intent.
     */
    public static Intent getIntent(Context context, String id) {
        Intent intent = new Intent(context, RadioDetailActivity.class);
        intent.putExtra(STATION_ID, id);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(RadioDetailActivity.this);
        client = new APIClient();

        // setting up preferences
        if (sharedPref == null) {
            // Passing false writes the XML defaults only if they were never applied, so stored
            // user choices are kept; sharedPref is null on every new instance, so this runs on
            // each onCreate.
            PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
            sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        }

        // The theme has to be set before setContentView so the inflated views take its attributes.
        setTheme(Utils.getThemeResId(this));
        setContentView(R.layout.layout_station_detail);

        // Only a warning: the station request below is still sent while offline.
        if (Utils.isOffline(RadioDetailActivity.this)) {
            Toast.makeText(RadioDetailActivity.this, R.string.error_connect_internet, Toast.LENGTH_SHORT).show();
        }

        LatinaRtvApp app = (LatinaRtvApp) getApplication();
        historyManager = app.getHistoryManager();
        historyAudioManager = app.getHistoryAudioManager();
        favouriteManager = app.getFavouriteManager();
        stationProgress = findViewById(R.id.progressStation);
        // Created before the request so onResponse can add to it.
        stations = new ArrayList<>();

        Intent intent = getIntent();
        // Both branches below overwrite this value, so the station id ends up coming from either
        // the link or the STATION_ID extra.
        mPostKey = intent.getStringExtra(EXTRA_POST_KEY);

        // A view link whose query is radio=42 gives mPostKey "42" and sets playnow, so that
        // station starts playing once loaded.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            mPostKey = intent.getData()
                    .getQueryParameter("radio");
            playnow = true;
        } else {
            mPostKey = getIntent().getStringExtra(STATION_ID);
        }
        Log.e(TAG, "StationID: " + mPostKey);
        
        // Asynchronous: the UI is built later in the response callback, so nothing after this line
        // in onCreate may read radio.
        getStaionData();

        // The service is both bound, so svcConn receives its interface, and started, so it keeps
        // running once this screen unbinds; PlayerServiceUtil.bind is paired with unBind in
        // onPause.
        Intent iPlayerService = new Intent(this, PlayerService.class);
        bindService(iPlayerService, svcConn, RadioDetailActivity.BIND_AUTO_CREATE);
        startService(iPlayerService);
        PlayerServiceUtil.bind(this);
    }

    /**
     * Requests the stations for mPostKey. A 200 with a non-empty body stores them, picks radio and
     * builds the UI, while an empty body, a 401, any other code or a transport failure only hides
     * the progress bar, with the load-error toast added for 401 and failures.
     */
    private void getStaionData() {
        client.getApiService(this, sessionManager).getStationsId(mPostKey).enqueue(new Callback<List<DataRadioStation>>() {
            @Override
            public void onResponse(Call<List<DataRadioStation>> call, Response<List<DataRadioStation>> response) {
                Log.d(TAG, "RESPONSE_CODE: " + response.code());
                // A screen left before the answer builds nothing.
                if (isDestroyed()) return;
                switch (response.code()) {
                    case HttpURLConnection.HTTP_OK:
                        // For a 200 the body is read as a list; an empty list leaves radio null,
                        // so the menu and info views are never set up.
                        if (!response.body().isEmpty()) {
                            List<DataRadioStation> data = response.body();
                            stations.addAll(data);
                            // With stationIndex 0 and a body of three stations, radio is the first
                            // one and all three stay in stations.
                            radio = stations.get(stationIndex);
                            loadUi();

                        } else {
                            stationProgress.setVisibility(View.GONE);
                        }
                        break;

                    // A 401 is handled like a failure here: the progress bar is hidden and the
                    // load-error toast is shown, with no second request.
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        Log.d(TAG, "RESPONSE_CODE: 401 get new token");
                        stationProgress.setVisibility(View.GONE);
                        showToastError();
                        break;
                    default:
                        stationProgress.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onFailure(Call<List<DataRadioStation>> call, Throwable t) {
                Log.d(TAG, "RESPONSE_FAIL: " + t.getMessage());
                call.cancel();
                stationProgress.setVisibility(View.GONE);
                showToastError();
            }
        });
    }

    /**
     * Must run only after radio is set, since nearly every step reads it. It wires the toolbar
     * menu and navigation, fills the header and info views, builds genre chips and social buttons,
     * and loads the timeline web view.
     */
    private void loadUi() {

        final Toolbar toolbar = findViewById(R.id.toolbar);
        // The menu is inflated into the Toolbar itself rather than through onCreateOptionsMenu, so
        // its clicks reach the listener below and m_Menu has to be taken from the toolbar.
        toolbar.inflateMenu(R.menu.menu_station_detail);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_share:
                        PlayerServiceUtil.stop();
                        shareStreamLink();
                        return true;

                    case R.id.action_star:
                        Star(radio);
                        // Refreshing after each change keeps exactly one of the star and unstar
                        // items visible.
                        UpdateMenuUi();
                        return true;

                    case R.id.action_unstar:
                        UnStar(radio);
                        UpdateMenuUi();
                        return true;

                    default:
                        // Items other than the three above fall back to the activity's own option
                        // handling.
                        return RadioDetailActivity.super.onOptionsItemSelected(item);
                }
            }
        });

        // Must be assigned before UpdateMenuUi, which looks the star items up in it.
        m_Menu = toolbar.getMenu();
        UpdateMenuUi();
        // init vars
        collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
        nestedScrollView = findViewById(R.id.nestedScrollView);
        appBarLayout = findViewById(R.id.appbarLayout);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        // expand the toolbar
        expandToolbar();
        // The scroll reset is posted 500 ms later on the main thread, after expandToolbar has run.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // reset the nestedScrollView to the top
                nestedScrollView.smoothScrollTo(0, 0);
            }
        }, 500);

        // start playback when opened from a link
        if (playnow) {
            PlayRadio();
        }

        collapsingToolbarLayout.setTitle(radio.name);
        featuredImageView = findViewById(R.id.featuredImage2);
        typeText = findViewById(R.id.textType);
        typeText.setText(radio.transmission);

        ratingBar = findViewById(R.id.ratingBar4);
        ratingBar.setRating(radio.average);
        ratingBar.setVisibility(View.VISIBLE);

        channelText = findViewById(R.id.textChannel);
        channelText.setText(radio.description);

        countryText = findViewById(R.id.textCountry);
        countryText.setText(radio.country);
        featuredImageUrl = radio.logo;

        genreLayout = findViewById(R.id.layoutGenre);
        // Genres arrive as one comma-separated string: "Rock,Pop" yields two chips, "Rock" and
        // "Pop", while "Rock, Pop" keeps the leading space in " Pop"; an empty string skips the
        // loop, although split still returns one empty element.
        List<String> genreList = new ArrayList<String>(Arrays.asList(radio.genre.split(",")));
        if (radio.genre.length() > 0) {
            for (String m : genreList) {
                TextView genre = new TextView(this);
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins and padding are raw pixel values, not dp.
                lparams.setMargins(5, 0, 5, 0);
                genre.setLayoutParams(lparams);
                genre.setPadding(8, 0, 8, 0);
                genre.setBackground(AppCompatResources.getDrawable(this, R.drawable.circle_drawable));
                genre.setText(m);
                genreLayout.addView(genre);
            }
        }

        // The logo loads only for a non-empty URL with visible characters; NetworkPolicy.OFFLINE
        // makes Picasso serve it from its cache and never fetch it over the network.
        if (!TextUtils.isEmpty(featuredImageUrl) && TextUtils.isGraphic(featuredImageUrl)) {
            Picasso.get().load(featuredImageUrl).transform(new CircleTransform()).networkPolicy(NetworkPolicy.OFFLINE).into(featuredImageView);
        }

        // One intent is shared by all five buttons. Each click replaces its data before starting
        // it.
        final Intent intentSend = new Intent(android.content.Intent.ACTION_VIEW);

        // Each social button is made visible only when the station has that link, but its click
        // listener is attached either way.
        whatsImg = findViewById(R.id.imgWhats);
        if (!TextUtils.isEmpty(radio.whatsapp)) {
            whatsImg.setVisibility(View.VISIBLE);
        }
        whatsImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // This link is built by appending the stored value to a fixed base, while the
                // other buttons parse the stored value as a full URL.
                intentSend.setData(Uri.parse("https://wa.me/" + radio.whatsapp));
                startActivity(intentSend);
            }
        });

        faceImg = findViewById(R.id.imgFace);
        if (!TextUtils.isEmpty(radio.facebook)) {
            faceImg.setVisibility(View.VISIBLE);
        }
        faceImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                intentSend.setData(Uri.parse(radio.facebook));
                startActivity(intentSend);
            }
        });

        instaImg = findViewById(R.id.imgInsta);
        if (!TextUtils.isEmpty(radio.instagram)) {
            instaImg.setVisibility(View.VISIBLE);
        }
        instaImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                intentSend.setData(Uri.parse(radio.instagram));
                startActivity(intentSend);
            }
        });

        webImg = findViewById(R.id.imgWeb);
        if (!TextUtils.isEmpty(radio.homepage)) {
            webImg.setVisibility(View.VISIBLE);
        }
        webImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                intentSend.setData(Uri.parse(radio.homepage));
                startActivity(intentSend);
            }
        });

        youImg = findViewById(R.id.imgYou);
        if (!TextUtils.isEmpty(radio.youtube)) {
            youImg.setVisibility(View.VISIBLE);
        }
        youImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                intentSend.setData(Uri.parse(radio.youtube));
                startActivity(intentSend);
            }
        });

        FloatingActionButton fab = findViewById(R.id.fab);
        // Calls the same PlayRadio path as a link launch, so playback can be started by hand.
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                PlayRadio();
            }
        });
        fab.setVisibility(View.VISIBLE);

        // String.valueOf below turns a null handle into the text "null" instead of throwing.
        tw = radio.twitter;
        twColor = "light";
        webView = findViewById(R.id.webView_twitter);
        // JavaScript is needed so the widget script in the HTML can turn the anchor into a
        // timeline.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.requestFocusFromTouch();

        // Only the dark theme name switches the widget to dark and the web view background to
        // black; any other value, including a missing one, keeps light.
        String themeName = sharedPref.getString("theme_name", getResources().getString(R.string.theme_light));
        if (themeName.equals(getResources().getString(R.string.theme_dark))) {
            webView.setBackgroundColor(Color.BLACK);
            twColor = "dark";
        }

        // htmlEncode keeps a handle's quotes and angle brackets from ending the href attribute;
        // the data-theme value is written without quotes.
        String twitterHtml = "<a class=\"twitter-timeline\" href=\"" + "https://twitter.com/" + TextUtils.htmlEncode(String.valueOf(tw)) + "\" data-theme=" + twColor + "></a>" +
                "<script async src=\"https://platform.twitter.com/widgets.js\" charset=\"utf-8\"></script>";

        // The error, start and finish callbacks all drive the shared progress bar, so it shows
        // while the timeline loads and hides when loading ends or fails.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                stationProgress.setVisibility(View.GONE);
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                stationProgress.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                stationProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                stationProgress.setVisibility(View.GONE);
            }

            // Every navigation inside the timeline is sent out as an ACTION_VIEW intent, and
            // returning true keeps the web view on the widget page.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                view.getContext().startActivity(i);

                return true;
            }

            // Newer platforms call this request-based variant, which behaves the same as the one
            // above.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                Intent i = new Intent(Intent.ACTION_VIEW,
                        request.getUrl());
                view.getContext().startActivity(i);

                return true;
            }
        });

        // Loaded after the client is set, so its page callbacks fire for this load.
        webView.loadDataWithBaseURL(baseURl, twitterHtml, "text/html", "UTF-8", null);
        webView.setWebChromeClient(new WebChromeClient());

        // Third-party cookies are allowed for the widget's scripts; this CookieManager call exists
        // only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager manager = CookieManager.getInstance();
            manager.setAcceptThirdPartyCookies(webView, true);
        }

        // Back steps through the web view's history while it has one; otherwise returning false
        // lets the activity handle the key.
        webView.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) v;

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (webView.canGoBack()) {
                                webView.goBack();
                                return true;
                            }
                            break;
                        default:
                            break;
                    }
                }

                return false;
            }
        });
    }

    private void showToastError() {
        Utils.loadToast(this, R.string.error_station_load);
    }

    private void shareStreamLink() {
        // Same loader as PlayRadio but with the flag set to true. The instance is kept in stationLoader.
        stationLoader = new LoadStationId(this, radio, stationProgress, true, null);
    }

    /**
     * Looks radio up in a FavouriteManager built on the application context, separate from the
     * app-wide instance that Star and UnStar write to; it needs radio and m_Menu to be set.
     */
    private void UpdateMenuUi() {
        boolean isFavourite = new FavouriteManager(getApplicationContext()).has(radio.id);
        m_Menu.findItem(R.id.action_star).setVisible(!isFavourite);
        m_Menu.findItem(R.id.action_unstar).setVisible(isFavourite);
    }

    /**
     * Playback is handed to a new LoadStationId with the flag false; each call replaces the
     * previous stationLoader reference.
     */
    private void PlayRadio() {
        stationLoader = new LoadStationId(this, radio, stationProgress, false, null);
    }

    /**
     * Receives the binding made in onCreate; the same object must be passed to unbindService in
     * onDestroy.
     */
    private ServiceConnection svcConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.v("", "Service came online");
            itsPlayerService = IPlayerService.Stub.asInterface(binder);
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.v("", "Service offline");
            itsPlayerService = null;
        }
    };

    /**
     * Does nothing while the service is not connected; a RemoteException from the service is
     * logged, not rethrown.
     */
    private void Stop() {
        if (itsPlayerService != null) {
            try {
                itsPlayerService.Stop();
            } catch (RemoteException e) {
                Log.e("", "" + e);
            }
        }
    }

    /**
     * A null station only logs; otherwise it is added through the app-wide manager and a toast
     * confirms it.
     */
    private void Star(DataRadioStation station) {
        if (station != null) {

            // store station to favourite
            favouriteManager.add(station);
            Toast.makeText(RadioDetailActivity.this, getString(R.string.notify_starred), Toast.LENGTH_SHORT).show();

        } else Log.e(TAG, "empty station info");
    }

    /**
     * Removes by id, so any station object with the same id clears the favourite; null only logs.
     */
    private void UnStar(DataRadioStation station) {
        if (station != null) {
            // remove station from favourites
            favouriteManager.remove(station.id);
            Toast.makeText(RadioDetailActivity.this, getString(R.string.notify_unstarred), Toast.LENGTH_SHORT).show();
        } else Log.e(TAG, "empty station info");
    }

    /**
     * Sets the app bar offset to 0, the fully expanded position, then sends the behavior a nested
     * pre-scroll with dy 1; it needs appBarLayout and coordinatorLayout from loadUi, and a null
     * behavior skips both steps.
     */
    private void expandToolbar() {
        final AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();

        if (behavior != null) {
            behavior.setTopAndBottomOffset(0);
            behavior.onNestedPreScroll(coordinatorLayout, appBarLayout, null, 0, 1, new int[2], 0);
        }
    }

    /**
     * The banner is skipped only for a logged-in user whose role is exactly "Premium"; everyone
     * else gets the "details" placement in the lineAd view.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(sessionManager.isLogin() && sessionManager.fetchUserRole().equals("Premium")) {
            Log.e(TAG, "USER_PREMIUM");
        } else {
            // show the banner ad for non-premium users
            Appodeal.setBannerViewId(R.id.lineAd);
            Appodeal.show(RadioDetailActivity.this, Appodeal.BANNER_VIEW, "details");
        }

    }

    /**
     * Clears the link flag and releases the PlayerServiceUtil binding taken in onCreate; the
     * svcConn binding stays until onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();
        playnow = false;
        PlayerServiceUtil.unBind(this);
    }

    /**
     * The web view is destroyed only if loadUi created it; the banner is destroyed and svcConn is
     * unbound before super.onDestroy.
     */
    @Override
    protected void onDestroy() {

        if (webView != null) {
            webView.destroy();
        }

        Appodeal.destroy(Appodeal.BANNER);
        unbindService(svcConn);

        super.onDestroy();
    }

}
