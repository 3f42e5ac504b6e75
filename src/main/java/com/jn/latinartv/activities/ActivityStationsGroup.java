/*
 * Shows the stations of one group, which arrives as JSON in the launching Intent.
 * getExecutionIntent encodes the group and onCreate decodes it with the same SharedGson before
 * wiring the toolbar subtitle, an AdapterStationsGroup-backed RecyclerView and a mini player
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jn.latinartv.CastHandler;
import com.jn.latinartv.IMPDClientStatusChange;
import com.jn.latinartv.MPDClient;
import com.jn.latinartv.PlayerServiceUtil;
import com.jn.latinartv.R;
import com.jn.latinartv.Utils;
import com.jn.latinartv.adapters.AdapterStationsGroup;
import com.jn.latinartv.data.GroupsData;
import com.jn.latinartv.fragments.FragmentMiniPlayer;
import com.jn.latinartv.network.SharedGson;

public class ActivityStationsGroup extends AppCompatActivity implements IMPDClientStatusChange {

    static final String TAG = "ActivityStationsGroup";

    /**
     * Intent extra key shared by getExecutionIntent, which writes the JSON-encoded GroupsData, and
     * onCreate, which reads it.
     */
    public static final String GROUPS_ID = "group_id";

    FragmentManager mFragmentManager;

    private AdapterStationsGroup adapter;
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
        // invalidateOptionsMenu must run on the main thread, so it is posted to the main looper;
        // it triggers onCreateOptionsMenu to recompute the MPD item visibility.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * The group travels as one JSON string extra; its id and title are what onCreate reads back
     * after decoding with the same SharedGson.
     */
    public static Intent getExecutionIntent(Context c, GroupsData groupsData) {
        String json = SharedGson.getGson().toJson(groupsData);
        Intent intent = new Intent(c, ActivityStationsGroup.class);
        intent.putExtra(GROUPS_ID, json);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
        // sharedPref is null on every new instance, so this runs once per onCreate; with readAgain
        // false, defaults are only written the first time they are applied.
        if (sharedPref == null) {
            PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
            sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        }
        // The theme has to be applied before setContentView for the inflated views to use it.
        setTheme(Utils.getThemeResId(this));
        mFragmentManager = this.getSupportFragmentManager();


        String groupJson = getIntent().getStringExtra(GROUPS_ID);
        // The Intent must come from getExecutionIntent; without the extra, data is null and
        // reading its id and title fails.
        GroupsData data = SharedGson.getGson().fromJson(groupJson, GroupsData.class);

        String groupSelectID = data.id;
        String groupSelectTitle = data.title;

        setContentView(R.layout.activity_station);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Only the subtitle is set, from the group title; the layout is shared with
        // ActivityStations.
        toolbar.setSubtitle(groupSelectTitle);
        setSupportActionBar(toolbar);

        // Progress Bar
        stationProgress = findViewById(R.id.progressStation);

        rvStations = findViewById(R.id.listView);

        View emptyView = findViewById(R.id.emptyView);
        // The adapter gets the selected group id together with the empty view and progress bar;
        // the activity does not touch those views afterwards.
        adapter = new AdapterStationsGroup(this, groupSelectID, this,  emptyView, stationProgress);
        rvStations.setAdapter(adapter);
        mLayoutManager = new LinearLayoutManager(this);
        rvStations.setLayoutManager(mLayoutManager);


        // A fresh mini player replaces the content of playerView on every onCreate, including
        // after recreation.
        FragmentMiniPlayer miniPlayer = new FragmentMiniPlayer();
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


        // The two MPD items never show together: discovered and connected shows only OK,
        // discovered and not connected shows only Nok, and nothing discovered hides both.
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
                // Nok connects and OK disconnects; the visible item changes only when the menu is
                // next rebuilt from MPDClient state.
                MPDClient.Connect(this);
                return true;
            case R.id.action_mpd_ok:
                MPDClient.Disconnect(this, this);
                return true;
            case R.id.action_share:

                // The share text carries a store link built from the running package name.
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

        // Discovery is started with this activity as status listener here and stopped in onPause
        // and onDestroy, keeping it to the time the screen is in front.
        PlayerServiceUtil.bind(this);
        CastHandler.onResume();
        MPDClient.StartDiscovery(this, this);
    }

    @Override
    public void onDestroy()
    {
        // The adapter reference is dropped and the service unbound, matching the bind made in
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
        // With nothing playing, the player service is shut down when the screen is left; during
        // playback it stays up and only CastHandler is paused.
        if (! PlayerServiceUtil.isPlaying()) {
            PlayerServiceUtil.shutdownService();
        } else {
            // don't update UI when not visible if service is playing
            CastHandler.onPause();
        }
        MPDClient.StopDiscovery();
    }

}
