/*
 * Builds the main screen from one of two layouts, chosen by Utils.isTablet: on tablets a
 * NavigationView swaps pages into a single container, and on phones a ViewPager2 with linked tabs
 * creates them. Both layouts turn an index into a fragment through createPage, whose order must
 * match PAGE_TITLES and DRAWER_ITEMS. onResume binds the player service, resumes casting and
 * starts MPD discovery with this activity as listener, and onPause and onDestroy undo these.
 * changed() rebuilds the menu on the main thread, so the MPD icons follow the discovered and
 * connected flags.
 */
package com.jn.latinartv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.jn.latinartv.activities.CountryActivity;
import com.jn.latinartv.activities.SearchActivity;
import com.jn.latinartv.activities.UserDetailActivity;
import com.jn.latinartv.fragments.CountriesFragment;
import com.jn.latinartv.fragments.FragmentFav;
import com.jn.latinartv.fragments.FragmentHistory;
import com.jn.latinartv.fragments.FragmentMiniPlayer;
import com.jn.latinartv.fragments.GroupsFragment;
import com.jn.latinartv.fragments.UpdatesFragment;

/**
 * Main screen: countries, updates, specials, favourites and history, as tabs on phones or a
 * navigation drawer on tablets, with the mini player below. Its menu is the country screen's plus
 * search and account.
 */
public class MainActivity extends AppCompatActivity implements IMPDClientStatusChange {

    /**
     * Tab titles in page order. Index i here, DRAWER_ITEMS[i] and createPage(i) must all name the
     * same page, and the array's length sets the pager's item count.
     */
    private static final int[] PAGE_TITLES = {R.string.pager_countries, R.string.pager_updates,
            R.string.pager_specials, R.string.pager_fav, R.string.pager_history};
    private static final int[] DRAWER_ITEMS = {R.id.nav_item_countries, R.id.nav_item_updates,
            R.id.nav_item_specials, R.id.nav_item_fav, R.id.nav_item_history};

    /**
     * Set once in onCreate. onBackPressed uses it to decide whether back-stack entries are popped
     * before the activity handles back.
     */
    private boolean isTabletLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that the views inflated afterwards pick
        // it up.
        setTheme(Utils.getThemeResId(this));
        super.onCreate(savedInstanceState);
        CastHandler.onCreate(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        isTabletLayout = Utils.isTablet(this);
        if (isTabletLayout) {
            setContentView(R.layout.main_activity_tablet);
            setSupportActionBar(findViewById(R.id.toolbar));
            NavigationView navigationView = findViewById(R.id.main_navigation_view);
            // Finds the tapped item's index in DRAWER_ITEMS and replaces the container with that
            // page. Returning false leaves the item unmarked as selected.
            navigationView.setNavigationItemSelectedListener(menuItem -> {
                for (int i = 0; i < DRAWER_ITEMS.length; i++) {
                    if (menuItem.getItemId() == DRAWER_ITEMS[i]) {
                        fragmentManager.beginTransaction().replace(R.id.containerView, createPage(i)).commit();
                    }
                }
                return false;
            });
            // This runs only on a fresh start. After recreation, the fragment manager restores the
            // page that was shown, and replacing it would reset the user's choice.
            if (savedInstanceState == null) {
                fragmentManager.beginTransaction().replace(R.id.containerView, createPage(0)).commit();
            }
        } else {
            setContentView(R.layout.main_stations);
            Toolbar toolbar = findViewById(R.id.main_toolbar);
            setSupportActionBar(toolbar);
            ViewPager2 viewPager = findViewById(R.id.viewpager);
            // The adapter creates a page only when its position is first needed, and each position
            // asks createPage for a new fragment.
            viewPager.setAdapter(new FragmentStateAdapter(fragmentManager, getLifecycle()) {
                @NonNull
                @Override
                public Fragment createFragment(int position) {
                    return createPage(position);
                }

                @Override
                public int getItemCount() {
                    return PAGE_TITLES.length;
                }
            });
            TabLayout tabLayout = findViewById(R.id.tabs);
            // Attaching the mediator keeps the selected tab and the pager position in step,
            // labelling tab i with PAGE_TITLES[i].
            new TabLayoutMediator(tabLayout, viewPager,
                    (tab, position) -> tab.setText(PAGE_TITLES[position])).attach();
        }

        // The mini player goes below the pages in both layouts; replace swaps out any instance
        // already in that container.
        fragmentManager.beginTransaction().replace(R.id.playerView, new FragmentMiniPlayer()).commit();
    }

    /**
     * Maps a page index to a new fragment: 0 countries, 1 updates, 2 groups and 3 favourites. Any
     * other index, such as 4, falls to history.
     */
    private static Fragment createPage(int position) {
        switch (position) {
            case 0:
                return new CountriesFragment();
            case 1:
                return new UpdatesFragment();
            case 2:
                return new GroupsFragment();
            case 3:
                return new FragmentFav();
            default:
                return new FragmentHistory();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_country, menu);
        // The two MPD items show connected or not connected only while a server is discovered;
        // with nothing discovered, both stay hidden.
        menu.findItem(R.id.action_mpd_ok).setVisible(MPDClient.Discovered() && MPDClient.Connected());
        menu.findItem(R.id.action_mpd_nok).setVisible(MPDClient.Discovered() && !MPDClient.Connected());
        menu.findItem(R.id.action_account).setVisible(true);

        MenuItem searchItem = menu.findItem(R.id.action_search).setVisible(true);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Submitting a query opens the search screen and collapses the field. Text changes return
        // false, so the view keeps its default behaviour.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                startActivity(SearchActivity.getIntent(MainActivity.this, query));
                searchItem.collapseActionView();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        CastHandler.getRouteItem(getApplicationContext(), menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_account) {
            startActivity(new Intent(this, UserDetailActivity.class));
            return true;
        }
        // Account is handled here. Any other item goes to the country screen's shared handler
        // first, and reaches the default handling only when that returns false.
        return CountryActivity.onMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // On tablets a group opened in the container comes off the back stack first.
        if (isTabletLayout && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlayerServiceUtil.bind(this);
        CastHandler.onResume();
        MPDClient.StartDiscovery(this, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When nothing plays, the service is shut down on leaving the screen. While something
        // plays, the service keeps running and only CastHandler.onPause is called.
        if (!PlayerServiceUtil.isPlaying()) {
            PlayerServiceUtil.shutdownService();
        } else {
            CastHandler.onPause();
        }
        // Stops probing the MPD server while the screen is away; onResume starts it again.
        MPDClient.StopDiscovery();
    }

    @Override
    public void onDestroy() {
        // Drops this activity from the player's hosts; the service connection is closed only when
        // no host remains.
        PlayerServiceUtil.unBind(this);
        // Repeats the stop from onPause; StopDiscovery tolerates repeated calls.
        MPDClient.StopDiscovery();
        super.onDestroy();
    }

    /**
     * Posting invalidateOptionsMenu to the main looper rebuilds the menu, so onCreateOptionsMenu
     * rereads Discovered and Connected.
     */
    @Override
    public void changed() {
        // MPD status changes may arrive off the main thread.
        new Handler(getMainLooper()).post(this::invalidateOptionsMenu);
    }
}
