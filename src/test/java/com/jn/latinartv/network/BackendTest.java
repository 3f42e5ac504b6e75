/*
 * Checks how the app keeps its API token against StubApiServer. Each test sets up a session
 * through SessionManager; four of them then launch ActivitySplash and wait for it to open
 * MainActivity, and the other three call the API through APIClient directly. Afterwards they read
 * back the stored access and refresh tokens and the login flag, and some also check what the
 * server counted or returned. The server comes from TestSupport and the session is cleared before
 * every test, so no test starts with a stored token.
 */
package com.jn.latinartv.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.jn.latinartv.MainActivity;
import com.jn.latinartv.TestSupport;
import com.jn.latinartv.activities.ActivitySplash;
import com.jn.latinartv.data.CountryData;
import com.jn.latinartv.data.DataRadioStation;
import com.jn.latinartv.network.login.SessionManager;
import com.jn.latinartv.network.login.TokenClient;
import com.jn.latinartv.network.login.TokenResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.List;

import stubserver.StubApiServer;

/** Token renewal at the splash and the API client's token handling, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    private Application app;
    private SessionManager session;
    private StubApiServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.server();
        session = new SessionManager(app);
        session.clearData();
    }

    /** Launches the splash and waits until it hands over to MainActivity. */
    private void splashOpensMain() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // The splash may start MainActivity only after setup() returns, so the check is polled
        // through TestSupport.waitFor rather than made once.
        assertTrue(TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    private void storeExpired(String token, String refresh) {
        // An expiry one second before now makes the stored token already expired by the time the
        // splash looks at it.
        session.saveAuthToken("Bearer", token, refresh, System.currentTimeMillis() - 1000);
    }

    @Test
    public void splashRenewsExpiredAnonymousToken() {
        storeExpired("old", null);

        splashOpensMain();

        assertNotEquals("old", session.fetchAuthToken());
        assertNotNull(session.fetchAuthToken());
        assertFalse(session.isExpires());
    }

    @Test
    public void splashRenewsLoggedInTokenByRefreshGrant() throws Exception {
        // Logs in with the stub server's client id and secret and a demo user through the password
        // grant, which returns both an access and a refresh token.
        TokenResponse login = TokenClient.getApiService()
                .login("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "app_dev", "demo", "demo123", "password")
                .execute().body();
        storeExpired(login.getAccessToken(), login.getRefreshToken());
        session.setLogin(true);

        splashOpensMain();

        assertNotEquals(login.getAccessToken(), session.fetchAuthToken());
        // The refresh token stays the same because the stub's refresh_token grant hands back the
        // refresh token it was given instead of issuing a new one.
        assertEquals(login.getRefreshToken(), session.fetchRefToken());
        assertFalse(session.isExpires());
        // Only a token of the user's own (refresh grant) may read the user.
        assertEquals("Demo Usuario",
                new APIClient().getApiService(app, session).getUserData().execute().body().get(0).name);
    }

    @Test
    public void splashClearsSessionOnRejectedRefreshToken() {
        // The stub answers a refresh token it never issued with 400 invalid_grant, after which the
        // session is expected to be logged out and emptied.
        storeExpired("old", "unknown-refresh-token");
        session.setLogin(true);

        splashOpensMain();

        assertFalse(session.isLogin());
        assertNull(session.fetchAuthToken());
    }

    @Test
    public void splashGoesOnWhenServerUnreachable() throws Exception {
        int port;
        // Port 0 lets the system choose a free port; once the socket is closed nothing listens
        // there, so requests to that base URL fail to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("api_url", "http://127.0.0.1:" + port + "/").commit();
        storeExpired("old", null);

        splashOpensMain();

        // The splash still opens MainActivity, and the failed renewal leaves the expired token
        // stored as it was.
        assertEquals("old", session.fetchAuthToken());
    }

    @Test
    public void requestWithoutTokenGetsOneAndPagesStations() throws Exception {
        ApiService api = new APIClient().getApiService(app, session);

        List<DataRadioStation> first = api.getStations("ar", "", 0).execute().body();

        // The stub pages 20 stations at a time from index page times 20: with 22 Argentine
        // stations, page 0 gives indices 0 to 19, page 1 gives 20 and 21, and page 2 starts at 40
        // and is empty.
        assertEquals(20, first.size());
        // No token was stored, so the client must have fetched one before calling the stations
        // route, which answers 401 to a request without a token.
        assertNotNull(session.fetchAuthToken());
        DataRadioStation station = first.get(0);
        assertEquals("Argentina", station.country);
        assertTrue(station.url.startsWith("http://127.0.0.1:"));
        assertTrue(station.logo.startsWith(server.baseUrl()));
        assertEquals(2, api.getStations("ar", "", 1).execute().body().size());
        assertTrue(api.getStations("ar", "", 2).execute().body().isEmpty());
    }

    @Test
    public void loggedInTokenRefusedWhileRunningIsRenewedByRefreshGrant() throws Exception {
        TokenResponse login = TokenClient.getApiService()
                .login("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "app_dev", "demo", "demo123", "password")
                .execute().body();
        session.saveAuthToken("Bearer", login.getAccessToken(), login.getRefreshToken(),
                System.currentTimeMillis() + 3600_000);
        session.setLogin(true);
        // Sets every token's server-side expiry to 0, so the stored access token, locally valid
        // for another hour, is refused with 401 on its next use.
        server.expireAllTokens();

        // The client has to answer that 401 by running the refresh grant and repeating the
        // request, since the user route gives 403 to a token tied to no user.
        assertEquals("Demo Usuario",
                new APIClient().getApiService(app, session).getUserData().execute().body().get(0).name);

        assertTrue(session.isLogin());
        assertNotEquals(login.getAccessToken(), session.fetchAuthToken());
        assertEquals(login.getRefreshToken(), session.fetchRefToken());
    }

    @Test
    public void staleTokenIsRenewedOnce() throws Exception {
        // The server never issued "stale", so the first request gets 401 even though the local
        // expiry is an hour ahead.
        session.saveAuthToken("Bearer", "stale", null, System.currentTimeMillis() + 3600_000);
        int issued = server.issuedTokenCount();

        List<CountryData> countries = new APIClient().getApiService(app, session)
                .getStationsCountry().execute().body();

        assertEquals(4, countries.size());
        assertNotEquals("stale", session.fetchAuthToken());
        // Exactly one new token was issued, so the 401 led to a single renewal and no repeated
        // token requests.
        assertEquals(issued + 1, server.issuedTokenCount());
    }
}
