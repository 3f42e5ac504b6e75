/*
 * Covers the browsing screens against the stub API server: the main screen's tabs, countries and
 * their stream types, special groups, paged lists, station row actions, the detail screen, deep
 * links, search and the account action. The static helpers page, shown, next and stationsOf are
 * also used by the alarm and list tests. Pager fragments are found by the tag "f" plus the
 * position, which FragmentStateAdapter gives a page when item ids equal positions.
 * rowsAfterLastRowBoundTwice checks that loading a further page announces changes only for rows
 * that exist.
 */
package com.jn.latinartv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.jn.latinartv.activities.ActivityStations;
import com.jn.latinartv.activities.ActivityStationsGroup;
import com.jn.latinartv.activities.CountryActivity;
import com.jn.latinartv.activities.RadioDetailActivity;
import com.jn.latinartv.activities.SearchActivity;
import com.jn.latinartv.data.DataStreams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The browsing jobs on a phone, against the stub API server. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * The cast gives access to the app's favourite and history managers, which several tests read.
     */
    private final LatinaRtvApp app = (LatinaRtvApp) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test needs the stub server before any screen loads data from it.
        TestSupport.server();
    }

    /** The list of a pager page, once its first rows show. */
    static RecyclerView page(FragmentActivity activity, int position) {
        ViewPager2 pager = activity.findViewById(R.id.viewpager);
        // Passing false jumps straight to the page without a smooth scroll. The page's fragment is
        // still created later, so the next line waits for it.
        pager.setCurrentItem(position, false);
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("f" + position) != null);
        // If the fragment never appeared, requireView or the lookup fails here. Otherwise shown
        // waits for the list's first rows.
        return shown(activity.getSupportFragmentManager().findFragmentByTag("f" + position)
                .requireView().findViewById(R.id.recyclerView));
    }

    static RecyclerView shown(RecyclerView list) {
        // The test fails at this point if no row appears, rather than going on with an empty list.
        assertTrue(TestSupport.waitFor(() -> list.getChildCount() > 0));
        return list;
    }

    static Intent next(Activity activity) {
        // Each call removes one intent from the queue, so two calls return two intents in the
        // order they were started. The call returns null once the queue is empty.
        return shadowOf(activity).getNextStartedActivity();
    }

    static ActivityStations stationsOf(String countryId, String typeId) {
        // COUNTRY_ID is static and stays set after this call. Tests that depend on it being clear
        // must reset it.
        CountryActivity.COUNTRY_ID = countryId;
        DataStreams type = new DataStreams();
        // id and name both take typeId. Tests pass "" as well as "audio".
        type.id = typeId;
        type.name = typeId;
        return Robolectric.buildActivity(ActivityStations.class,
                ActivityStations.getExecutionIntent(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /**
     * Binds the last row twice, as a rebind before the next page's answer does, and returns the
     * row count once that page is in. Every change notice on the way must lie within the rows.
     */
    @SuppressWarnings("unchecked")
    static int rowsAfterLastRowBoundTwice(RecyclerView list) throws InterruptedException {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> outside = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            // A notice whose range ends past the current item count is recorded as "start+count".
            // For example, start 21 and count 2 with 22 items is recorded as "21+2".
            @Override
            public void onItemRangeChanged(int start, int count) {
                if (start + count > adapter.getItemCount()) {
                    outside.add(start + "+" + count);
                }
            }
        });
        // last is captured before binding, so the wait below ends only when more rows than last +
        // 1 exist, meaning the next page has arrived.
        int last = adapter.getItemCount() - 1;
        TestSupport.boundInTurn(list, last, last);
        assertTrue(TestSupport.waitFor(() -> adapter.getItemCount() > last + 1));
        // settle lets any change notices still pending arrive before the check. Comparing against
        // an empty list prints every offending range in the failure.
        TestSupport.settle();
        assertEquals(List.of(), outside);
        return adapter.getItemCount();
    }

    @Test
    public void mainScreenShowsItsFivePagesAndTheCountries() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        TabLayout tabs = main.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        assertEquals(List.of(main.getString(R.string.pager_countries), main.getString(R.string.pager_updates),
                main.getString(R.string.pager_specials), main.getString(R.string.pager_fav),
                main.getString(R.string.pager_history)), titles);
        // The first countries row must show "Argentina | 22".
        assertEquals("Argentina | 22", TestSupport.rows(page(main, 0)).get(0));
    }

    @Test
    public void countryOpensItsStationsAndItsStreamTypes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        page(main, 0).getChildAt(0).performClick();
        // The intent recorded by the country click is passed into CountryActivity, so the screen
        // opens for that country.
        CountryActivity country = Robolectric.buildActivity(CountryActivity.class, next(main)).setup().get();

        assertTrue(TestSupport.rows(page(country, 0)).get(0).startsWith("Radio Pampa"));
        RecyclerView types = page(country, 1);
        TabLayout tabs = country.findViewById(R.id.tabs);
        assertEquals(country.getString(R.string.pager_types), tabs.getTabAt(1).getText());
        // Row 1 of the second page must read "TV en vivo". Clicking that row below opens a station
        // list that must hold exactly two rows.
        assertEquals("TV en vivo", TestSupport.rows(types).get(1));

        types.getChildAt(1).performClick();
        ActivityStations stations = Robolectric.buildActivity(ActivityStations.class, next(country)).setup().get();
        List<String> rows = TestSupport.rows(shown(stations.findViewById(R.id.listView)));
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).startsWith("Canal Pampa TV"));
    }

    @Test
    public void specialsOpenAGroupWhoseSecondPageShows() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView groups = page(main, 2);
        assertTrue(TestSupport.rows(groups).get(1).startsWith("Música"));
        groups.getChildAt(1).performClick();

        ActivityStationsGroup group = Robolectric.buildActivity(ActivityStationsGroup.class, next(main)).setup().get();
        RecyclerView list = shown(group.findViewById(R.id.listView));
        // Scrolling to position 19 must load more rows until the adapter holds 27. Scrolling to
        // the last position, 26, must then show "Onda Amazonica".
        list.scrollToPosition(19);
        assertTrue(TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 27));
        list.scrollToPosition(26);
        assertTrue(TestSupport.waitFor(() -> String.join("", TestSupport.rows(list)).contains("Onda Amazonica")));
    }

    @Test
    public void pagedListsAskForEachPageOnceAndAnnounceItsRows() throws Exception {
        // The expected totals are 22 for the country station list with an empty type, and 40 for
        // both the updates page and a search for "a".
        assertEquals(22, rowsAfterLastRowBoundTwice(shown(stationsOf("ar", "").findViewById(R.id.listView))));
        assertEquals(40, rowsAfterLastRowBoundTwice(
                page(Robolectric.buildActivity(MainActivity.class).setup().get(), 1)));
        assertEquals(40, rowsAfterLastRowBoundTwice(shown(Robolectric.buildActivity(SearchActivity.class,
                SearchActivity.getIntent(app, "a")).setup().get().findViewById(R.id.recyclerView))));
    }

    @Test
    public void aRowReboundFromATvStationToARadioOffersTheAlarm() {
        RecyclerView list = shown(stationsOf("ar", "").findViewById(R.id.listView));

        // The holder is bound first to row 17 and then to row 0. The alarm button must end up
        // enabled for row 0, so no state from the earlier binding may carry over.
        RecyclerView.ViewHolder holder = TestSupport.boundInTurn(list, 17, 0);

        assertTrue(holder.itemView.findViewById(R.id.buttonSetTimer).isEnabled());
    }

    @Test
    public void updateRowOpensTheNewestChangedStation() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        page(main, 1).getChildAt(0).performClick();

        Intent detail = next(main);
        assertEquals(RadioDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The first updates row must open the detail screen for station id 1027.
        assertEquals("1027", detail.getStringExtra("station_id"));
    }

    @Test
    public void updatesStopPagingAtAnEmptyPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = page(main, 1);
        View progress = main.getSupportFragmentManager().findFragmentByTag("f1").requireView()
                .findViewById(R.id.progressStream);
        // Each round scrolls to the last row and waits for the progress view to go away. After
        // three rounds the count must still be 45, so paging stops at the first empty page.
        for (int i = 0; i < 3; i++) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(TestSupport.waitFor(() -> progress.getVisibility() == View.GONE));
        }
        assertEquals(45, list.getAdapter().getItemCount());
    }

    @Test
    public void stationRowStarsUnstarsAndOffersReportAndWebVersion() {
        ActivityStations stations = stationsOf("ar", "audio");
        RecyclerView list = shown(stations.findViewById(R.id.listView));

        list.getChildAt(0).findViewById(R.id.buttonBookmark).performClick();
        assertTrue(app.getFavouriteManager().has("1001"));
        // Advancing the main looper by 100 ms lets delayed work from the first click run before
        // the second click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.getChildAt(0).findViewById(R.id.buttonBookmark).performClick();
        assertFalse(app.getFavouriteManager().has("1001"));

        list.getChildAt(0).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        PopupMenu.OnMenuItemClickListener listener = shadowOf(popup).getOnMenuItemClickListener();
        listener.onMenuItemClick(popup.getMenu().findItem(R.id.action_report));
        // The started intent carries the report intent in EXTRA_INTENT, as a chooser does. The
        // inner intent must use ACTION_SENDTO.
        Intent report = next(stations).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, report.getAction());
        listener.onMenuItemClick(popup.getMenu().findItem(R.id.action_weblink));
        // Each menu action starts its own intent, and next takes them in order, so this one is the
        // web link.
        assertEquals(Uri.parse("https://radiopampa.example/en-vivo"), next(stations).getData());
    }

    @Test
    public void detailShowsTheStationWithOnlyItsSocialLinks() {
        RadioDetailActivity detail = Robolectric.buildActivity(RadioDetailActivity.class,
                RadioDetailActivity.getIntent(app, "1003")).setup().get();
        CollapsingToolbarLayout title = detail.findViewById(R.id.collapsingToolbarLayout);
        // The title fills in only after the station loads, so the test waits for it.
        assertTrue(TestSupport.waitFor(() -> "Onda Tango".equals(String.valueOf(title.getTitle()))));

        // Station 1003 must show only the first of the three link icons; the other two must be
        // gone.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.imgFace).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.imgWhats).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.imgYou).getVisibility());
    }

    @Test
    public void detailScreenKeepsItsOwnStationAndLetsGoOfThePlayerAtDestroy() {
        ActivityController<RadioDetailActivity> first = Robolectric.buildActivity(RadioDetailActivity.class,
                RadioDetailActivity.getIntent(app, "1001")).setup();
        Toolbar toolbar = first.get().findViewById(R.id.toolbar);
        // The star item appears only after the station loads, so the test waits for it before
        // going on.
        assertTrue(TestSupport.waitFor(() -> toolbar.getMenu().findItem(R.id.action_star) != null));
        // The first screen is stopped while a second detail screen for another station opens and
        // is destroyed. Starring on the resumed first screen must still act on 1001 and not on
        // 1003.
        first.pause().stop();
        ActivityController<RadioDetailActivity> second = Robolectric.buildActivity(RadioDetailActivity.class,
                RadioDetailActivity.getIntent(app, "1003")).setup();
        CollapsingToolbarLayout title = second.get().findViewById(R.id.collapsingToolbarLayout);
        assertTrue(TestSupport.waitFor(() -> "Onda Tango".equals(String.valueOf(title.getTitle()))));
        second.pause().stop().destroy();
        first.restart().start().resume();

        toolbar.getMenu().performIdentifierAction(R.id.action_star, 0);
        assertTrue(app.getFavouriteManager().has("1001"));
        assertFalse(app.getFavouriteManager().has("1003"));

        first.pause().stop().destroy();
        // getEnclosingClass is RadioDetailActivity only for connections declared inside that
        // activity. None may stay bound once it is destroyed.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            assertFalse(connection.getClass().getEnclosingClass() == RadioDetailActivity.class);
        }
    }

    @Test
    public void detailLinkLoadsAndPlaysTheStation() {
        // The station id comes from the link's radio query parameter. The station appearing in the
        // audio history is how the test sees that it played.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://stations.example/?radio=1002"));
        Robolectric.buildActivity(RadioDetailActivity.class, link).setup();

        assertTrue(TestSupport.waitFor(() -> app.getHistoryAudioManager().has("1002")));
    }

    @Test
    public void searchShowsMatchesOrTheEmptyView() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking the menu item expands the search view. Submitting the query with true then
        // starts the search screen.
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchView searchView = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
        searchView.setQuery("tango", true);

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next(main)).setup().get();
        RecyclerView list = shown(search.findViewById(R.id.recyclerView));
        list.getChildAt(0).performClick();
        assertEquals("1003", next(search).getStringExtra("station_id"));

        SearchActivity none = Robolectric.buildActivity(SearchActivity.class,
                SearchActivity.getIntent(app, "zzz")).setup().get();
        // A query with no matches, "zzz", must show the empty view.
        assertTrue(TestSupport.waitFor(() -> none.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE));
    }

    @Test
    public void accountActionOpensTheProfile() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_account));
        // The class name is compared as a string, so this check does not reference the profile
        // activity class.
        assertEquals("com.jn.latinartv.activities.UserDetailActivity", next(main).getComponent().getClassName());
    }
}
