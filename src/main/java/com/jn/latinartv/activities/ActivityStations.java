/*
 * Shows the stations of one stream category, which arrives as JSON in the launching Intent.
 * Callers build that Intent with getExecutionIntent, and onCreate parses it back with the same
 * SharedGson before wiring the toolbar, an AdapterStations-backed RecyclerView and a mini player
 * fragment. The options menu shows one of two MPD items based on MPDClient state, and changed()
 * rebuilds it on the main thread whenever that state moves. onResume binds the player service and
 * starts MPD discovery with this activity as listener, and onPause and onDestroy stop discovery
 * again.
 */
package com.jn.latinartv.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jn.latinartv.CastHandler;
import com.jn.latinartv.IMPDClientStatusChange;
import com.jn.latinartv.MPDClient;
import com.jn.latinartv.PlayerServiceUtil;
import com.jn.latinartv.R;
import com.jn.latinartv.Utils;
import com.jn.latinartv.adapters.AdapterStations;
import com.jn.latinartv.data.DataStreams;
import com.jn.latinartv.fragments.FragmentMiniPlayer;
import com.jn.latinartv.network.SharedGson;

public class ActivityStations extends AppCompatActivity implements IMPDClientStatusChange {

    static final String TAG = "ActivityStations";

    /**
     * Intent extra key under which getExecutionIntent stores the JSON-encoded DataStreams and
     * onCreate reads it back.
     */
    public static final String CATEGORY_ID = "category_id";

    private FragmentMiniPlayer miniPlayer;

    FragmentManager mFragmentManager;

    private AdapterStations adapter;
    private RecyclerView rvStations;
    private LinearLayoutManager mLayoutManager;
    private ProgressBar stationProgress;

    private MenuItem menuItemMPDNok;
    private MenuItem menuItemMPDOK;
    private MenuItem mediaRouteMenuItem;

    private SharedPreferences sharedPref;
    protected Bundle mSavedInstanceState;

    @Override
    public void changed() {
        /* changed is called BG, so we need to switch to the Main to redraw the Ui menu */
        Handler mainHandler = new Handler(getMainLooper());
        // Posting to a Handler on the main looper defers invalidateOptionsMenu, which makes
        // onCreateOptionsMenu run again and recompute which MPD item is visible from the current
        // MPDClient state.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * The whole DataStreams goes into one string extra, and onCreate decodes it with the same
     * SharedGson, so the id and name read there must survive this round trip.
     */
    public static Intent getExecutionIntent(Context c, DataStreams dataStreams) {
        String json = SharedGson.getGson().toJson(dataStreams);
        Intent intent = new Intent(c, ActivityStations.class);
        intent.putExtra(CATEGORY_ID, json);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
        // sharedPref is null on every new instance, so this runs once per onCreate; with readAgain
        // false, setDefaultValues only writes defaults the first time they are applied.
        if (sharedPref == null) {
            PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
            sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        }
        // The theme is set before setContentView so the inflated layout picks it up.
        setTheme(Utils.getThemeResId(this));
        mFragmentManager = this.getSupportFragmentManager();


        String streamsJson = getIntent().getStringExtra(CATEGORY_ID);
        // The activity must be started with an Intent from getExecutionIntent; without the extra,
        // data is null and reading its id and name fails.
        DataStreams data = SharedGson.getGson().fromJson(streamsJson, DataStreams.class);

        String streamID = data.id;
        String streamName = data.name;

        setContentView(R.layout.activity_station);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The title comes from the static CountryActivity.COUNTRY_NAME rather than the Intent, and
        // the category name goes in the subtitle.
        toolbar.setTitle(CountryActivity.COUNTRY_NAME);
        toolbar.setSubtitle(streamName);
        setSupportActionBar(toolbar);

        // Progress Bar
        stationProgress = findViewById(R.id.progressStation);

        rvStations = findViewById(R.id.listView);

        View emptyView = findViewById(R.id.emptyView);
        // The adapter gets the category id together with the empty view and progress bar found
        // above; the activity does not touch those two views again.
        adapter = new AdapterStations(this, streamID, this,  emptyView, stationProgress);
        rvStations.setAdapter(adapter);
        mLayoutManager = new LinearLayoutManager(this);
        rvStations.setLayoutManager(mLayoutManager);


        // A new mini player replaces whatever occupies playerView on each onCreate, including
        // after the activity is recreated.
        miniPlayer = new FragmentMiniPlayer();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.replace(R.id.playerView, miniPlayer).commit();


        CastHandler.onCreate(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_country, menu);

        menuItemMPDNok = menu.findItem(R.id.action_mpd_nok);
        menuItemMPDOK = menu.findItem(R.id.action_mpd_ok);


        // The two MPD items never show together: with a server discovered and connected only OK
        // shows, discovered but not connected only Nok shows, and with nothing discovered neither
        // shows.
        menuItemMPDOK.setVisible(MPDClient.Discovered() && MPDClient.Connected());
        menuItemMPDNok.setVisible(MPDClient.Discovered() && ! MPDClient.Connected());
        mediaRouteMenuItem = CastHandler.getRouteItem(getApplicationContext(), menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_mpd_nok:
                // Nok connects and OK disconnects; which item appears afterwards depends on what
                // MPDClient reports the next time the menu is rebuilt.
                MPDClient.Connect(this);
                return true;
            case R.id.action_mpd_ok:
                MPDClient.Disconnect(this, this);
                return true;
            case R.id.action_share:

                // The shared text ends in a store link built from this app's package name, so it
                // follows the installed package.
                String sh_text = "Radios e IPTV de latinoamerica https://play.google.com/store/apps/details?id=" + getPackageName();

                String shareVia = getResources().getString(R.string.action_sharevia);
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, sh_text);
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent, shareVia));
                return true;

            case R.id.nav_item_records:
                intent = new Intent(this, RecordsActivity.class);
                startActivity(intent);
                return true;

            case R.id.nav_item_alarm:
                intent = new Intent(this, AlarmActivity.class);
                startActivity(intent);
                return true;

            case R.id.nav_item_social:
                intent = new Intent(this, SocialActivity.class);
                startActivity(intent);
                return true;

            case R.id.nav_item_suggest:
                intent = new Intent(this, WebActivity.class);
                intent.putExtra("url", "https://stations.example/sugerir-estacion");
                startActivity(intent);
                return true;

            case R.id.nav_item_setting:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;

            case R.id.nav_item_about:
                intent = new Intent(this, ActivityAbout.class);
                startActivity(intent);
                return true;

            default:

                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Discovery starts here with this activity as status listener and is stopped in both
        // onPause and onDestroy, so it runs only while the screen is in the foreground.
        PlayerServiceUtil.bind(this);
        CastHandler.onResume();
        MPDClient.StartDiscovery(this, this);
    }

    @Override
    public void onDestroy()
    {
        // Dropping the adapter reference and unbinding the service here pair with the bind done in
        // onResume.
        if (adapter != null) {
            adapter = null;
        }
        PlayerServiceUtil.unBind(this);
        MPDClient.StopDiscovery();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When nothing is playing, leaving the screen shuts the player service down; while it
        // plays the service keeps running and only CastHandler is paused.
        if (! PlayerServiceUtil.isPlaying()) {
            PlayerServiceUtil.shutdownService();
        } else {
            // don't update UI when not visible if service is playing
            CastHandler.onPause();
        }
        MPDClient.StopDiscovery();
    }

}
