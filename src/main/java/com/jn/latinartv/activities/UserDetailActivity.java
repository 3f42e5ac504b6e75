/*
 * Shows the signed-in user's profile screen. onCreate prepares preferences and the theme, then
 * stops early when the device is offline. With no session it sends the user to login; otherwise it
 * inflates the layout and requests the user record asynchronously. A 200 response with a non-empty
 * list hands the data to loadUserData, which binds the first record to the collapsing toolbar,
 * avatar, member text, the account and logout buttons, and the subscription list. Logout clears
 * the session and restarts from MainActivity, closing the activities beneath it.
 */
package com.jn.latinartv.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.jn.latinartv.MainActivity;
import com.jn.latinartv.R;
import com.jn.latinartv.Utils;
import com.jn.latinartv.adapters.AdapterSubscription;
import com.jn.latinartv.data.UserData;
import com.jn.latinartv.network.APIClient;
import com.jn.latinartv.network.login.SessionManager;
import com.jn.latinartv.utils.CircleTransform;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserDetailActivity extends AppCompatActivity {

    private static final String TAG = "UserDetail";
    /**
     * Static, so the last loaded record is shared by every instance of this activity and outlives
     * any single one.
     */
    private static UserData user;
    private List<UserData> userData;
    private APIClient client;
    private SessionManager sessionManager;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView rvSubscriptions;
    private ImageView userImageView;
    private String userImageUrl;
    private ProgressBar userProgress;
    private AdapterSubscription adapterSubscription;
    private Button logout, account;
    private SharedPreferences sharedPref;
    private NestedScrollView nestedScrollView;
    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBarLayout;
    private TextView subText, memberText;
    CollapsingToolbarLayout collapsingToolbarLayout;
    private Menu m_Menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh instance always has a null field here, so the XML defaults are applied before
        // the theme is read; the false flag leaves defaults that were already applied untouched.
        if (sharedPref == null) {
            PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
            sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        }
        // The theme must be set before setContentView so the inflated layout picks it up.
        setTheme(Utils.getThemeResId(this));
        // When offline this returns before any layout, session or client exists, so nothing later
        // in this class runs for this instance.
        if (Utils.isOffline(this)) {
            Utils.loadToast(this, R.string.error_connect_internet);
            return;
        }
        sessionManager = new SessionManager(this);
        client = new APIClient();
        userData = new ArrayList<>();
        // Replaces the default-preferences handle with the private file named by the usr_data
        // string; neither handle is read again in this class.
        sharedPref = getSharedPreferences(getResources().getString(R.string.usr_data), Context.MODE_PRIVATE);
        // Built once so both the not-logged-in branch and the 403 callback below can reuse it.
        Intent loginIntent = new Intent(this, LoginActivity.class);

        if (!sessionManager.isLogin()) {
            startActivity(loginIntent);
            finish();
        } else {

            setContentView(R.layout.layout_user_detail);

            userProgress = findViewById(R.id.progressStation);

            // Retrofit on Android delivers these callbacks on the main thread, so they may touch
            // views directly.
            client.getApiService(this, sessionManager).getUserData().enqueue(new Callback<List<UserData>>() {
                @Override
                public void onResponse(Call<List<UserData>> call, Response<List<UserData>> response) {
                    int statusCode = response.code();
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        // Only a 200 response with at least one record fills the screen; an empty
                        // list leaves the layout unbound.
                        if (!response.body().isEmpty()) {
                            List<UserData> data = response.body();
                            loadUserData(data);
                        }
                    } else {
                        // A 403 is treated as a lost session: the spinner is hidden, login opens
                        // and this screen closes.
                        if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            userProgress.setVisibility(View.GONE);
                            startActivity(loginIntent);
                            finish();
                        }
                        Log.d(TAG, "RESPONSE_CODE: " + response.code());
                        userProgress.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Call<List<UserData>> call, Throwable t) {
                    // A network failure only hides the spinner; there is no retry.
                    userProgress.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Appends the response to userData and treats element 0 as the current user, so the caller
     * must pass a non-empty list.
     */
    private void loadUserData(List<UserData> data) {
        userData.addAll(data);
        user = userData.get(0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
        nestedScrollView = findViewById(R.id.nestedScrollView);
        appBarLayout = findViewById(R.id.appbarLayout);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        // Opens the app bar fully, then half a second later scrolls the content back to the top.
        expandToolbar();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                nestedScrollView.smoothScrollTo(0, 0);
            }
        }, 500);
        collapsingToolbarLayout.setTitle(user.name);


        userImageView = findViewById(R.id.imageUserView);
        userImageUrl = user.image;

        memberText = findViewById(R.id.textMember);
        memberText.setText(user.created);

        // isGraphic requires at least one non-whitespace character, so a blank URL skips image
        // loading.
        if (!TextUtils.isEmpty(userImageUrl) && TextUtils.isGraphic(userImageUrl)) {
            com.squareup.picasso.Callback callback = new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {
                    Picasso.get().load(userImageUrl)
                            .transform(new CircleTransform())
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .into(userImageView);
                }
            };
            // First tries Picasso's cache only (OFFLINE). On a miss, onError repeats the load from
            // the network while skipping the cache. Both attempts crop the image with
            // CircleTransform.
            Picasso.get().load(userImageUrl)
                    .transform(new CircleTransform())
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(userImageView, callback);
        }

        account = findViewById(R.id.buttonAccount);
        account.setVisibility(View.VISIBLE);
        account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri site = Uri.parse("https://streaming.example/user");
                Intent openSite = new Intent(Intent.ACTION_VIEW, site);
                startActivity(openSite);
            }
        });

        logout = findViewById(R.id.buttonLogout);
        logout.setVisibility(View.VISIBLE);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Session data is cleared before restarting, so MainActivity starts signed out.
                sessionManager.clearData();
                restartActivity();
            }
        });

        rvSubscriptions = findViewById(R.id.recyclerViewSubs);
        // The adapter is given this screen's progress bar to share.
        adapterSubscription = new AdapterSubscription(this, userProgress);
        mLayoutManager = new LinearLayoutManager(this);
        rvSubscriptions.setAdapter(adapterSubscription);
        rvSubscriptions.setLayoutManager(mLayoutManager);
    }

    /**
     * Resets the app bar behavior's offset to 0, which is the fully expanded position, and then
     * feeds it a one-pixel nested pre-scroll of touch type. If the layout params carry no
     * behavior, nothing happens.
     */
    private void expandToolbar() {
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) layoutParams.getBehavior();
        if (behavior != null) {
            behavior.setTopAndBottomOffset(0);
            behavior.onNestedPreScroll(coordinatorLayout, appBarLayout, null, 0, 1, new int[]{0, 0}, 0);
        }
    }

    /**
     * Starts MainActivity and then finishAffinity closes this activity and those below it in the
     * task that share its affinity.
     */
    private void restartActivity() {
        Intent i = new Intent().setClass(this, MainActivity.class);
        startActivity(i);
        finishAffinity();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops the adapter reference before the activity is torn down.
        if (adapterSubscription != null) {
            adapterSubscription = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
