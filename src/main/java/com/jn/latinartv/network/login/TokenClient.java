package com.jn.latinartv.network.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jn.latinartv.network.APIClient;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Token endpoint client. init(Context) must run once (LatinaRtvApp.onCreate) before
 * getApiService(); the api_url setting is read again on every call.
 */
public class TokenClient {

    private static final OkHttpClient client = new OkHttpClient();
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static TokenService getApiService() {
        return new Retrofit.Builder()
                .baseUrl(APIClient.getBaseUrl(appContext))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks run on the main thread, where ActivitySplash touches its views.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(TokenService.class);
    }
}
