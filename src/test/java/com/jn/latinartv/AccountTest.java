/*
 * Robolectric tests of sign-in, the profile screen, logout, and a Premium user's station click.
 * TestSupport.server() runs before each test. Helpers type into LoginActivity's fields, click, and
 * then poll until the progress view is hidden or the activity finishes, reading the next started
 * activity from its shadow. The tests observe results through the shared SessionManager
 * preferences, toasts and started Intents.
 */
package com.jn.latinartv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.jn.latinartv.activities.ActivityStations;
import com.jn.latinartv.activities.ExoPlayerActivity;
import com.jn.latinartv.activities.LoginActivity;
import com.jn.latinartv.activities.UserDetailActivity;
import com.jn.latinartv.network.login.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private Context app;
    private SessionManager session;

    @Before
    public void setUp() {
        TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        session = new SessionManager(app);
    }

    private LoginActivity submit(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editUsername)).setText(user);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        return login;
    }

    /** Waits until the login screen has an answer (progress hidden again) or has moved on. */
    private Intent awaitAnswer(LoginActivity login) {
        View progress = login.findViewById(R.id.progressLogin);
        // Polls because the answer arrives through main-thread callbacks. A finishing activity or
        // a hidden progress view both mean it has come in.
        TestSupport.waitFor(() -> login.isFinishing() || progress.getVisibility() != View.VISIBLE);
        // Null when the login screen stayed open, otherwise the Intent it started.
        return shadowOf(login).getNextStartedActivity();
    }

    private UserDetailActivity loginAndOpenProfile() {
        LoginActivity login = submit("demo", "demo123");
        Intent next = awaitAnswer(login);
        // A successful login finishes the login screen and starts the profile, whose Intent is
        // then used to build UserDetailActivity.
        assertEquals(UserDetailActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        return Robolectric.buildActivity(UserDetailActivity.class, next).setup().get();
    }

    @Test
    public void accountWithoutSessionOpensLogin() {
        Activity detail = Robolectric.buildActivity(UserDetailActivity.class,
                new Intent(app, UserDetailActivity.class)).setup().get();

        // With no stored session, the profile screen redirects to login straight away and
        // finishes.
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void emptyPasswordShowsMessageAndSendsNothing() throws Exception {
        // Taken before submitting, so an unchanged count shows that the empty field stopped any
        // token request.
        int tokens = TestSupport.server().issuedTokenCount();
        LoginActivity login = submit("demo", "");
        TestSupport.settle();

        assertEquals(app.getString(R.string.login_empty_field), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, login.findViewById(R.id.progressLogin).getVisibility());
        assertEquals(tokens, TestSupport.server().issuedTokenCount());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(session.isLogin());
    }

    @Test
    public void wrongPasswordShowsMessage() {
        LoginActivity login = submit("demo", "wrong");

        assertNull(awaitAnswer(login));
        assertEquals(app.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(session.isLogin());
    }

    @Test
    public void loginFailsWithoutServer() throws Exception {
        // Binding port 0 lets the system choose a free port. Closing it leaves a port with nothing
        // listening, so the connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        // commit writes synchronously, so the new api_url is in place before the login screen
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("api_url", "http://127.0.0.1:" + port + "/").commit();
        try {
            LoginActivity login = submit("demo", "demo123");

            assertNull(awaitAnswer(login));
            assertEquals(app.getString(R.string.error_connect_internet), ShadowToast.getTextOfLatestToast());
            assertFalse(session.isLogin());
        } finally {
            // Calls TestSupport.server() again after api_url was pointed at the closed port.
            TestSupport.server();
        }
    }

    @Test
    public void rightPasswordShowsProfileWithSubscriptions() {
        UserDetailActivity detail = loginAndOpenProfile();
        assertTrue(session.isLogin());
        assertEquals("Free", session.fetchUserRole());

        CollapsingToolbarLayout bar = detail.findViewById(R.id.collapsingToolbarLayout);
        RecyclerView subs = detail.findViewById(R.id.recyclerViewSubs);
        // The subscriptions load asynchronously, so the test waits for exactly two rows before
        // checking their order and text.
        assertTrue(TestSupport.waitFor(() -> TestSupport.rows(subs).size() == 2));
        assertEquals("Demo Usuario", String.valueOf(bar.getTitle()));
        assertEquals("2021-03-15", ((TextView) detail.findViewById(R.id.textMember)).getText().toString());
        List<String> rows = TestSupport.rows(subs);
        // rows.toString() is the failure message, so a failing check shows the rows that were
        // seen.
        assertTrue(rows.toString(), rows.get(0).contains("Vencida") && rows.get(1).contains("Activa"));
    }

    @Test
    public void profileOfAUserWithoutAvatarShows() {
        Intent next = awaitAnswer(submit("nueva", "nueva123"));
        UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class, next).setup().get();

        CollapsingToolbarLayout bar = detail.findViewById(R.id.collapsingToolbarLayout);
        assertTrue(TestSupport.waitFor(() -> "Nueva Usuaria".equals(String.valueOf(bar.getTitle()))));
    }

    @Test
    public void logoutClearsSessionAndOpensMainScreen() {
        UserDetailActivity detail = loginAndOpenProfile();
        View logout = detail.findViewById(R.id.buttonLogout);
        // Waiting first keeps the click from landing before the profile screen has shown the
        // button.
        assertTrue(TestSupport.waitFor(() -> logout.getVisibility() == View.VISIBLE));

        logout.performClick();

        assertFalse(session.isLogin());
        assertNull(session.fetchAuthToken());
        // fetchUserRole defaults to "" once clearData has wiped the preferences.
        assertEquals("", session.fetchUserRole());
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void premiumStationClickPlaysWithoutAdCounter() throws Exception {
        // The stored Premium role is what should make the click skip the ad path.
        session.setLogin(true);
        session.saveUserRole("Premium");
        SharedPreferences ads = app.getSharedPreferences("admobPreference", Context.MODE_PRIVATE);
        ActivityStations stations = BrowseTest.stationsOf("ar", "exo");
        RecyclerView list = BrowseTest.shown(stations.findViewById(R.id.listView));
        // Drops starts made while opening the list, so getNextStartedActivity returns the one
        // caused by the click.
        shadowOf(stations).clearNextStartedActivities();

        list.getChildAt(0).performClick();
        Intent next = shadowOf(stations).getNextStartedActivity();
        TestSupport.settle();

        assertEquals(ExoPlayerActivity.class.getName(), next.getComponent().getClassName());
        // No "trigger" key in admobPreference means the click never advanced the ad counter.
        assertFalse("ad click counter advanced", ads.contains("trigger"));
        assertFalse(CountClick.loading);
    }
}
