/*
 * Covers favourites, history, swiping with undo, the dark theme setting, the about screen and the
 * suggestion page. Stations are seeded straight into the app's managers with station(), and new
 * manager instances read them back to check what was stored. The favourites and history pages of
 * the main screen are reached through list(), which works like BrowseTest.page but with this
 * screen's recycler id. The h1200dp qualifier makes the screen tall enough to lay out the rows the
 * tests index with getChildAt. tearDown clears the static country id set through stationsOf.
 */
package com.jn.latinartv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.TypedValue;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.jn.latinartv.activities.ActivityAbout;
import com.jn.latinartv.activities.CountryActivity;
import com.jn.latinartv.activities.RadioDetailActivity;
import com.jn.latinartv.activities.SettingsActivity;
import com.jn.latinartv.activities.SocialActivity;
import com.jn.latinartv.activities.WebActivity;
import com.jn.latinartv.adapters.FavsRadioAdapter;
import com.jn.latinartv.data.DataRadioStation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Favourites, history, swipe with undo, settings, about and suggest, on a tall phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ListsAndSettingsTest {

    private final LatinaRtvApp app = (LatinaRtvApp) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.server();
    }

    @After
    public void tearDown() {
        CountryActivity.COUNTRY_ID = null;
    }

    /** A station with every stored field set, so it survives a reload. */
    static DataRadioStation station(String id, String name, String type) {
        DataRadioStation s = new DataRadioStation();
        try {
            // getFields returns only public fields, inherited ones included. Every String field
            // among them starts as "", so none is null before the fields below are set.
            for (Field f : DataRadioStation.class.getFields()) {
                if (f.getType() == String.class) {
                    f.set(s, "");
                }
            }
        } catch (IllegalAccessException e) {
            // A failed reflective set turns into an AssertionError, so the checked exception does
            // not have to be declared.
            throw new AssertionError(e);
        }
        s.id = id;
        s.name = name;
        s.type = type;
        s.changed = "2024-01-01 00:00:00";
        // average must stay numeric: the decode test below shows that a station whose average is
        // "" decodes to null.
        s.average = 1f;
        return s;
    }

    /** The favourites (3) or history (4) list of the main screen, once rows show. */
    static RecyclerView list(FragmentActivity main, int position) {
        ViewPager2 pager = main.findViewById(R.id.viewpager);
        pager.setCurrentItem(position, false);
        TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("f" + position) != null);
        return BrowseTest.shown(main.getSupportFragmentManager().findFragmentByTag("f" + position)
                .requireView().findViewById(R.id.recycler_view));
    }

    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (String row : TestSupport.rows(list)) {
            // Only the text before the first " | " is kept, so a row like "Radio Pampa | …" gives
            // "Radio Pampa".
            names.add(row.split(" \\| ")[0]);
        }
        return names;
    }

    /** Swipes the row at position away through the list's ItemTouchHelper callback. */
    static void swipe(RecyclerView list, int position) throws Exception {
        // mCallback is private in ItemTouchHelper, so reflection reads it. The helper is taken as
        // the list's first item decoration, because attaching it to a RecyclerView adds it as one.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0)))
                .onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
    }

    @Test
    public void playingFromFavouritesPutsTheStationFirstInHistory() {
        app.getFavouriteManager().add(station("1018", "Canal Pampa TV", "exo"));
        app.getFavouriteManager().add(station("1001", "Radio Pampa", "audio"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView favs = list(main, 3);

        // Favourites keep the order they were added in, so row 0 is 1018 and row 1 is 1001.
        favs.getChildAt(0).performClick();
        assertTrue(TestSupport.waitFor(() -> app.getHistoryManager().has("1018")));
        favs.getChildAt(1).performClick();
        assertTrue(TestSupport.waitFor(() -> app.getHistoryManager().has("1001")));

        // History lists the newest play first. The audio history holds only 1001, the "audio"
        // station, and not the "exo" one.
        assertEquals(List.of("Radio Pampa", "Canal Pampa TV"), names(list(main, 4)));
        assertEquals("1001", app.getHistoryAudioManager().listStations.get(0).id);
        assertEquals(1, app.getHistoryAudioManager().listStations.size());
    }

    @Test
    public void starFromAStationRowShowsInFavouritesAndIsKept() {
        RecyclerView stations = BrowseTest.shown(BrowseTest.stationsOf("ar", "audio").findViewById(R.id.listView));
        stations.getChildAt(0).findViewById(R.id.buttonBookmark).performClick();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of("Radio Pampa"), names(list(main, 3)));
        // A new FavouriteManager reads the star back, so the stored favourite is checked and not
        // just the app's instance.
        assertTrue(new FavouriteManager(app).has("1001"));
    }

    @Test
    public void favouriteRowsFollowTheirStationsTypeAndLetGoAtDestroy() {
        app.getFavouriteManager().add(station("1018", "Canal Pampa TV", "exo"));
        app.getFavouriteManager().add(station("1001", "Radio Pampa", "audio"));
        app.getFavouriteManager().add(station("n1", "Sin Tipo", null));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView favs = list(controller.get(), 3);

        // Row 0 is the "exo" station and row 1 the "audio" one. The holder rebound from row 0 to
        // row 1 must enable the alarm button.
        RecyclerView.ViewHolder holder = TestSupport.boundInTurn(favs, 0, 1);
        assertTrue(holder.itemView.findViewById(R.id.buttonSetTimer).isEnabled());

        favs.getChildAt(2).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Row 2 is the station with a null type, and its menu must hide the set-alarm item.
        assertFalse(popup.getMenu().findItem(R.id.action_set_alarm).isVisible());

        controller.pause().stop().destroy();
        // No registered receiver may be declared inside FavsRadioAdapter once the main activity is
        // destroyed.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(receiver.broadcastReceiver.getClass().getEnclosingClass() == FavsRadioAdapter.class);
        }
    }

    @Test
    public void aStoredStationWithoutANumericAverageDecodesToNothing() throws Exception {
        // The station is encoded, its average is replaced by "", and it is decoded again. The
        // result must be null.
        String json = station("1001", "Radio Pampa", "audio").toJson().put("average", "").toString();

        assertNull(DataRadioStation.DecodeJsonSingle(json));
    }

    @Test
    public void swipeRemovesAFavouriteAndUndoPutsItBack() throws Exception {
        for (String name : List.of("A", "B", "C")) {
            app.getFavouriteManager().add(station("id" + name, name, "audio"));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView favs = list(main, 3);

        // Swiping away row 1 removes "B" from both the list and the stored favourites.
        swipe(favs, 1);
        assertTrue(TestSupport.waitFor(() -> names(favs).equals(List.of("A", "C"))));
        assertFalse(new FavouriteManager(app).has("idB"));

        assertTrue(TestSupport.waitFor(() -> main.findViewById(R.id.snackbar_action) != null));
        // snackbar_action is the action button of the Material Snackbar. Clicking it undoes the
        // swipe, and "B" must come back at index 1.
        main.findViewById(R.id.snackbar_action).performClick();
        assertTrue(TestSupport.waitFor(() -> names(favs).equals(List.of("A", "B", "C"))));
        assertEquals("idB", new FavouriteManager(app).listStations.get(1).id);
    }

    @Test
    public void unstarInTheDetailShowsOnReturnAndASwipeRemovesTheRowShown() throws Exception {
        app.getFavouriteManager().add(station("1001", "Radio Pampa", "audio"));
        app.getFavouriteManager().add(station("1003", "Onda Tango", "audio"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView favs = list(controller.get(), 3);

        // Opening row 1, "Onda Tango", starts the detail screen. The main screen is paused and
        // stopped as it would be while the detail is in front.
        favs.getChildAt(1).findViewById(R.id.ButtonOpen).performClick();
        controller.pause().stop();
        RadioDetailActivity detail = Robolectric.buildActivity(RadioDetailActivity.class,
                BrowseTest.next(controller.get())).setup().get();
        Toolbar toolbar = detail.findViewById(R.id.toolbar);
        // The unstar item appears only once the detail screen has loaded the station as a
        // favourite.
        assertTrue(TestSupport.waitFor(() -> toolbar.getMenu().findItem(R.id.action_unstar) != null));
        toolbar.getMenu().performIdentifierAction(R.id.action_unstar, 0);
        detail.finish();
        // On return the list must drop the unstarred row without a new activity, and the swipe
        // below must then remove the one row left.
        controller.restart().start().resume();
        assertTrue(TestSupport.waitFor(() -> names(favs).equals(List.of("Radio Pampa"))));

        swipe(favs, 0);
        assertTrue(TestSupport.waitFor(() -> names(favs).isEmpty()));
        assertTrue(app.getFavouriteManager().listStations.isEmpty());
    }

    @Test
    public void historyKeepsFiftyAndAudioHistoryOne() {
        // Adding 51 stations to both histories must keep the newest 50 in the main history, with
        // h51 first and h1 dropped, and only h51 in the audio history.
        for (int i = 1; i <= 51; i++) {
            app.getHistoryManager().add(station("h" + i, "H" + i, "audio"));
            app.getHistoryAudioManager().add(station("h" + i, "H" + i, "audio"));
        }
        HistoryManager history = new HistoryManager(app);
        assertEquals(50, history.listStations.size());
        assertEquals("h51", history.listStations.get(0).id);
        assertFalse(history.has("h1"));
        assertEquals(1, new HistoryAudioManager(app).listStations.size());
        assertEquals("h51", app.getHistoryAudioManager().listStations.get(0).id);
    }

    static boolean isLight(FragmentActivity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        // resolveAttribute follows references. isLightTheme is a boolean attribute, so any nonzero
        // data means true.
        return value.data != 0;
    }

    @Test
    public void darkThemeSettingAppliesToANewlyOpenedScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen starts with a light theme. After the setting changes to dark, only a
        // screen opened afterwards is checked.
        assertTrue(isLight(main));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.nav_item_setting));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, BrowseTest.next(main)).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settingsContainer);
        ((ListPreference) fragment.findPreference("theme_name")).setValue(settings.getString(R.string.theme_dark));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.nav_item_social));
        FragmentActivity social = Robolectric.buildActivity(
                SocialActivity.class, BrowseTest.next(main)).setup().get();
        assertFalse(isLight(social));
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.nav_item_about));
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class, BrowseTest.next(main)).setup().get();
        // The version text must equal BuildConfig.VERSION_NAME exactly.
        assertEquals(BuildConfig.VERSION_NAME, ((TextView) about.findViewById(R.id.textVersion)).getText().toString());
    }

    @Test
    public void suggestOpensTheSuggestionPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.nav_item_suggest));
        Intent intent = shadowOf(main).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView webView = web.findViewById(R.id.webView);
        assertEquals(intent.getStringExtra("url"), shadowOf(webView).getLastLoadedUrl());
        assertTrue(intent.getStringExtra("url").startsWith("https://"));
    }
}
