package com.jn.latinartv.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.jn.latinartv.R;
import com.jn.latinartv.network.login.SessionManager;
import com.jn.latinartv.network.login.TokenClient;
import com.jn.latinartv.network.login.TokenResponse;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the backend service. Every request carries the stored token; when none is stored, or the
 * server answers 401, a new token is fetched, stored and the request is sent once more.
 */
public class APIClient {

    private static final OkHttpClient baseClient = new OkHttpClient();

    public ApiService getApiService(Context context, final SessionManager session) {
        TokenClient.init(context);
        OkHttpClient client = baseClient.newBuilder().addInterceptor(chain -> {
            String token = session.fetchAuthToken();
            if (token == null) {
                token = renewToken(session, null);
            }
            Response response = chain.proceed(authorize(chain.request(), session, token));
            if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                String newToken = renewToken(session, token);
                if (newToken != null) {
                    response.close();
                    response = chain.proceed(authorize(chain.request(), session, newToken));
                }
            }
            return response;
        }).build();

        return new Retrofit.Builder()
                .baseUrl(getBaseUrl(context))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(SharedGson.getGson()))
                // Callbacks run on the main thread, where the callers touch their views.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(ApiService.class);
    }

    /**
     * The api_url setting, with the trailing slash Retrofit needs.
     */
    public static String getBaseUrl(Context context) {
        String url = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("api_url", context.getString(R.string.api_url_default));
        return url.endsWith("/") ? url : url + "/";
    }

    private static Request authorize(Request request, SessionManager session, String token) {
        if (token == null) {
            return request;
        }
        String tokenType = session.fetchTokenType() != null ? session.fetchTokenType() : "Bearer";
        return request.newBuilder().header("Authorization", tokenType + " " + token).build();
    }

    /**
     * Fetches and stores a new token, unless another request has already replaced
     * the stale one. Returns null when no token could be had.
     */
    private static synchronized String renewToken(SessionManager session, String stale) {
        String current = session.fetchAuthToken();
        if (current != null && !current.equals(stale)) {
            return current;
        }
        try {
            retrofit2.Response<TokenResponse> response = null;
            // A signed-in user renews with the refresh-token grant; a refused one (400) ends the
            // session and the app goes on with a client_credentials token.
            String refresh = session.isLogin() ? session.fetchRefToken() : null;
            if (refresh != null) {
                response = TokenClient.getApiService().refreshToken("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET",
                        "app_dev", refresh, "refresh_token").execute();
                if (response.code() == HttpURLConnection.HTTP_BAD_REQUEST) {
                    session.clearData();
                    response = null;
                }
            }
            if (response == null) {
                response = TokenClient.getApiService()
                        .getToken("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "app_dev", "client_credentials").execute();
            }
            TokenResponse token = response.body();
            if (!response.isSuccessful() || token == null) {
                return null;
            }
            session.saveAuthToken(token.getTokenType(), token.getAccessToken(), token.getRefreshToken(),
                    System.currentTimeMillis() + token.getExpiresIn() * 1000);
            return token.getAccessToken();
        } catch (IOException e) {
            return null;
        }
    }
}
