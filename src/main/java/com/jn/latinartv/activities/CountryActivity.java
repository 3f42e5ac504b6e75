/*
 * Shows one country's content, with a layout chosen by device size. Tablets get a navigation
 * drawer that swaps fragments in a single container, and phones get a two-page ViewPager2 with
 * icon tabs. onCreate decodes the CountryData JSON extra written by getExecutionIntent into the
 * static COUNTRY_* fields, then loadUi builds the views and adds the mini player. The options menu
 * mirrors MPD client state, and changed() rebuilds it when that state moves. onResume binds the
 * player service and starts MPD discovery, while onPause stops discovery and shuts the service
 * down unless it is playing.
 */
package com.jn.latinartv.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.jn.latinartv.CastHandler;
import com.jn.latinartv.IMPDClientStatusChange;
import com.jn.latinartv.MPDClient;
import com.jn.latinartv.PlayerServiceUtil;
import com.jn.latinartv.R;
import com.jn.latinartv.Utils;
import com.jn.latinartv.adapters.AdapterCountry;
import com.jn.latinartv.data.CountryData;
import com.jn.latinartv.fragments.AllStationsFragment;
import com.jn.latinartv.fragments.FragmentMiniPlayer;
import com.jn.latinartv.fragments.StreamsFragment;
import com.jn.latinartv.interfaces.IFragmentRefreshable;
import com.jn.latinartv.network.SharedGson;

import java.util.Objects;

public class CountryActivity extends AppCompatActivity implements IMPDClientStatusChange {

	private static final String TAG = "CountryActivity";

	public static final String CATEGORY_ID = "category_id";
	/**
	 * Static, so all instances share one value, and each onCreate overwrites it with the country
	 * from its own intent.
	 */
	public static String COUNTRY_NAME;
	public static String COUNTRY_TWITTER;
	public static String COUNTRY_ID;
	private AdapterCountry adapterCountry;
	private ViewPager2 viewPager2;
	private TabLayout tabLayout;
	private Toolbar myToolbar;
	private int position;
	private NavigationView mNavigationView;
	FragmentManager mFragmentManager;
	FragmentTransaction mFragmentTransaction;
	private FragmentPagerAdapter mPagerAdapter;
	private ViewPager viewPager;
	private SharedPreferences sharedPref;
	private String keyCountry;
	protected Bundle mSavedInstanceState;
	private FragmentMiniPlayer miniPlayerFragment;
	private boolean isTabletlayout;
	private Intent intent;
	private MenuItem menuItemMPDOK;
	private MenuItem menuItemMPDNok;
	private MenuItem mediaRouteMenuItem;
	private CountryData dataCountry;

	/**
	 * Indexed by tab position; its two entries must line up with the two positions onConfigureTab
	 * accepts and with COUNT_TAB in setupTabIcons.
	 */
	private final int[] mIconTabs = {
			R.drawable.ic_list_black_24dp,
			R.drawable.ic_settings_input_antenna_black_24dp
	};

	IFragmentRefreshable fragRefreshable = null;

	/**
	 * Serialises the whole CountryData to JSON under CATEGORY_ID, and onCreate parses it back with
	 * the same shared Gson. A CountryActivity must therefore be started with an intent from here
	 * or one holding the same extra.
	 */
	public static Intent getExecutionIntent(Context context, CountryData countryData) {
		Intent intent = new Intent(context, CountryActivity.class);
		intent.putExtra(CATEGORY_ID, SharedGson.getGson().toJson(countryData));
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSavedInstanceState = savedInstanceState;

		// Set default if it is the first execution time
		if (sharedPref == null) {
			// With readAgain false, the defaults from R.xml.preferences are written only the first
			// time this runs for the app, so values the user has changed are kept.
			PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
			sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		}

		// Must come before setContentView in loadUi, because a theme applies only to views
		// inflated after it is set.
		setTheme(Utils.getThemeResId(this));


		// Read without a null check: if the extra is missing, Gson returns null and the next line
		// throws.
		String stringCategory = getIntent().getStringExtra(CATEGORY_ID);
		CountryData dataCountry = SharedGson.getGson().fromJson(stringCategory, CountryData.class);
		COUNTRY_ID = dataCountry.id;

		COUNTRY_NAME = dataCountry.country;
		COUNTRY_TWITTER = dataCountry.twitter;

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			// Optional extra; keyCountry stays null when the intent has no "country" key.
			keyCountry = bundle.getString("country");
		}

		CastHandler.onCreate(this);

		loadUi();

	}

	/**
	 * Both branches end by placing the mini player in R.id.playerView, so main3_activity and
	 * main_stations must each contain that container.
	 */
	public void loadUi() {

		mFragmentManager = getSupportFragmentManager();

		isTabletlayout = Utils.isTablet(this);
		if (isTabletlayout) {

			setContentView(R.layout.main3_activity);

			// Widget setup
			myToolbar = findViewById(R.id.toolbar);

			myToolbar.setTitle(COUNTRY_NAME);

			setSupportActionBar(myToolbar);
			mNavigationView = findViewById(R.id.my_navigation_view);

			mNavigationView.setItemIconTintList(null);

			// Returning false leaves the tapped entry unhighlighted in the drawer, while its
			// fragment still replaces the container.
			mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

				@Override
				public boolean onNavigationItemSelected(MenuItem menuItem) {

					Fragment fragment = null;

					if (menuItem.getItemId() == R.id.nav_item_all)
						fragment = new AllStationsFragment();
					if (menuItem.getItemId() == R.id.nav_item_types)
						fragment = new StreamsFragment();

					mFragmentManager.beginTransaction().replace(R.id.containerView, fragment).commit();
					return false;
				}
			});

			// The tablet layout starts on the all-stations list, the same fragment the drawer's
			// nav_item_all entry shows.
			Fragment fragmentCategories = new AllStationsFragment();
			mFragmentTransaction = mFragmentManager.beginTransaction();
			mFragmentTransaction.replace(R.id.containerView, fragmentCategories).commit();

		} else {

			setContentView(R.layout.main_stations);
			myToolbar = findViewById(R.id.main_toolbar);
			myToolbar.setSubtitle(COUNTRY_NAME);
			setSupportActionBar(myToolbar);

			// Takes the activity lifecycle so the ViewPager2 fragment adapter can tie its page
			// fragments to this activity.
			adapterCountry = new AdapterCountry(mFragmentManager, getLifecycle());

			viewPager2 = findViewById(R.id.viewpager);
			viewPager2.setAdapter(adapterCountry);
			viewPager2.setCurrentItem(0, true);

			tabLayout = findViewById(R.id.tabs);
			// Deferred until the tab layout has been laid out. The mediator then creates one tab
			// per adapter page and keeps tab selection and pager swipes in step.
			tabLayout.post(new Runnable() {
				@Override
				public void run() {

					if (getApplicationContext() != null) {
						TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager2, new TabLayoutMediator.TabConfigurationStrategy() {
							@Override
							public void onConfigureTab(TabLayout.Tab tab, int position) {
								// Any position above 1 throws, so AdapterCountry must report at
								// most two pages.
								switch (position) {
									case 0:
										tab.setText(R.string.pager_all);
										break;
									case 1:
										tab.setText(R.string.pager_types);
										break;
									default:
										throw new IllegalStateException("Unexpected value: " + position);
								}
							}
						});
						tabLayoutMediator.attach();
					}

					// Runs after attach, because getTabAt returns tabs only once the mediator has
					// created them.
					setupTabIcons();

					tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
						@Override
						public void onTabSelected(TabLayout.Tab tab) {
							// Stores the tab index in the shared position field, which both
							// callbacks use as the index into mIconTabs. For example, moving from
							// page 0 to page 1 fires unselected for tab 0 and selected for tab 1.
							position = tab.getPosition();
							tab.setIcon(mIconTabs[position]);
							Objects.requireNonNull(tab.getIcon()).setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
						}

						@Override
						public void onTabUnselected(TabLayout.Tab tab) {
							// Sets the tab's drawable again on leaving it. Only onTabSelected
							// applies the accent colour filter.
							position = tab.getPosition();
							tab.setIcon(mIconTabs[position]);
						}

						@Override
						public void onTabReselected(TabLayout.Tab tab) {

						}
					});
				}
			});



		}

		miniPlayerFragment = new FragmentMiniPlayer();

		mFragmentManager.beginTransaction()
				.replace(R.id.playerView, miniPlayerFragment)
				.commit();
	}


	/**
	 * Gives each of the first two tabs its icon, then tints the tab of the pager's current page (0
	 * at start). This way the accent shows before any selection event fires.
	 */
	private void setupTabIcons() {

		final int COUNT_TAB = 2;
		for (int i = 0; i < COUNT_TAB; i++) {
			Log.d(TAG, "COUNT_TAB: " + i);
			Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(mIconTabs[i]);
		}
		Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(viewPager2.getCurrentItem())).getIcon()).setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_country, menu);
		menuItemMPDNok = menu.findItem(R.id.action_mpd_nok);
		menuItemMPDOK = menu.findItem(R.id.action_mpd_ok);
		// Three outcomes: discovered and connected shows the connected item, discovered but not
		// connected shows the connect item, and undiscovered hides both.
		menuItemMPDOK.setVisible(MPDClient.Discovered() && MPDClient.Connected());
		menuItemMPDNok.setVisible(MPDClient.Discovered() && !MPDClient.Connected());

		mediaRouteMenuItem = CastHandler.getRouteItem(getApplicationContext(), menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shared handler runs first, and only items it returns false for reach the superclass.
		return onMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Handles the items of menu_country; MainActivity shares it. False for any other item.
	 */
	public static <T extends AppCompatActivity & IMPDClientStatusChange> boolean onMenuItem(T activity, MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			// The nok item is visible only while discovered but not connected, so tapping it
			// connects; the ok item disconnects, passing the activity as both arguments.
			case R.id.action_mpd_nok:
				MPDClient.Connect(activity);
				return true;
			case R.id.action_mpd_ok:
				MPDClient.Disconnect(activity, activity);
				return true;
			case R.id.action_share:
				String shareChooserTitle = activity.getResources().getString(R.string.action_sharevia);
				intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, "Radios y televisión de latinoamerica https://play.google.com/store/apps/details?id=" + activity.getPackageName());
				intent.setType("text/plain");
				activity.startActivity(Intent.createChooser(intent, shareChooserTitle));
				return true;
			case R.id.nav_item_about:
				intent = new Intent(activity, ActivityAbout.class);
				activity.startActivity(intent);
				return true;
			case R.id.nav_item_setting:
				intent = new Intent(activity, SettingsActivity.class);
				activity.startActivity(intent);
				return true;
			case R.id.nav_item_social:
				intent = new Intent(activity, SocialActivity.class);
				activity.startActivity(intent);
				return true;
			case R.id.nav_item_alarm:
				intent = new Intent(activity, AlarmActivity.class);
				activity.startActivity(intent);
				return true;
			case R.id.nav_item_records:
				intent = new Intent(activity, RecordsActivity.class);
				activity.startActivity(intent);
				return true;

			case R.id.nav_item_suggest:
				intent = new Intent(activity, WebActivity.class);
				intent.putExtra("url", "https://stations.example/sugerir-estacion");
				activity.startActivity(intent);
				return true;

			default:
				return false;
		}
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);
	}


	@Override
	public void onBackPressed() {

		if (isTabletlayout) {
			// Pops a fragment entry when one exists; the replacements made in loadUi add none, so
			// otherwise back finishes the activity.
			if (mFragmentManager.getBackStackEntryCount() > 0) {
				mFragmentManager.popBackStack();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		PlayerServiceUtil.bind(this);
		CastHandler.onResume();
		// Discovery runs only while resumed and is stopped in both onPause and onDestroy. This
		// activity is also the listener whose changed() refreshes the menu.
		MPDClient.StartDiscovery(this, this);
	}


	@Override
	public void onDestroy() {
		PlayerServiceUtil.unBind(this);
		MPDClient.StopDiscovery();
		super.onDestroy();
	}


	@Override
	protected void onPause() {
		super.onPause();
		// An idle player service is shut down when the screen leaves the foreground. If it is
		// playing, playback continues and only the cast handler is paused.
		if (!PlayerServiceUtil.isPlaying()) {
			PlayerServiceUtil.shutdownService();
		} else {
			CastHandler.onPause();
		}
		MPDClient.StopDiscovery();
	}

	@Override
	public void changed() {
		// Posting to the main looper runs invalidateOptionsMenu on the UI thread, whichever thread
		// calls changed(). The menu is then rebuilt through onCreateOptionsMenu with fresh
		// visibility.
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				invalidateOptionsMenu();
			}
		});
	}
}
