/*
 * Runs two drawer flows in a tablet-sized configuration and checks that each page replaces the
 * fragment in containerView of the same activity instead of starting a new screen. shownFragment
 * flushes pending fragment transactions before looking up the container. list reads the
 * RecyclerView of whatever fragment is currently shown there.
 */
package com.jn.latinartv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.jn.latinartv.activities.CountryActivity;
import com.jn.latinartv.data.CountryData;
import com.jn.latinartv.fragments.FragmentGroupId;
import com.jn.latinartv.fragments.FragmentStations;
import com.jn.latinartv.fragments.GroupsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** On tablets the pages open in the drawer host's container instead of new screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class TabletBrowseTest {

    @Before
    public void setUp() {
        // Points the api_url setting at the stub server before any screen loads data.
        TestSupport.server();
    }

    private static Fragment shownFragment(FragmentActivity activity) {
        // Clicks commit fragment transactions asynchronously, so running them first lets the
        // lookup see the new fragment.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.containerView);
    }

    private static RecyclerView list(FragmentActivity activity) {
        // requireView throws if the shown fragment has no view yet.
        return BrowseTest.shown(shownFragment(activity).requireView().findViewById(R.id.recyclerView));
    }

    @Test
    public void mainDrawerOpensSpecialsAndAGroupInTheContainer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The countries page opens first, with Argentina as its first row and the countries title
        // as the toolbar subtitle.
        assertTrue(TestSupport.rows(list(main)).get(0).startsWith("Argentina"));
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(main.getString(R.string.pager_countries), toolbar.getSubtitle());

        NavigationView drawer = main.findViewById(R.id.main_navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_item_specials, 0);
        assertTrue(shownFragment(main) instanceof GroupsFragment);
        // Clicking the third group in the specials list should open a FragmentGroupId holding
        // three items.
        list(main).getChildAt(2).performClick();

        assertTrue(shownFragment(main) instanceof FragmentGroupId);
        assertEquals(3, list(main).getAdapter().getItemCount());
    }

    @Test
    public void countryDrawerOpensAStreamTypeInTheContainer() {
        CountryData country = new CountryData();
        country.id = "mx";
        country.country = "México";
        CountryActivity activity = Robolectric.buildActivity(CountryActivity.class,
                CountryActivity.getExecutionIntent(RuntimeEnvironment.getApplication(), country)).setup().get();
        NavigationView drawer = activity.findViewById(R.id.my_navigation_view);
        // Opens the stream types page for México, then its first type, which should show seven
        // stations.
        drawer.getMenu().performIdentifierAction(R.id.nav_item_types, 0);
        list(activity).getChildAt(0).performClick();

        assertTrue(shownFragment(activity) instanceof FragmentStations);
        assertEquals(7, list(activity).getAdapter().getItemCount());
    }
}
