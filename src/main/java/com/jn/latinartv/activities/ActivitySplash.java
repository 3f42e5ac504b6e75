/*
 * Shows a centred indeterminate spinner, built in code, while deciding whether the stored session
 * token must be renewed before the main screen opens. When a stored token has expired, it requests
 * a new one: by refresh token if the user is logged in, otherwise by client credentials. A
 * successful result is saved through the session manager. Every outcome, including network failure
 * and non-OK responses, ends in startMainActivity.
 */
package com.jn.latinartv.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.jn.latinartv.MainActivity;
import com.jn.latinartv.network.login.SessionManager;
import com.jn.latinartv.network.login.TokenClient;
import com.jn.latinartv.network.login.TokenResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.net.HttpURLConnection;

public class ActivitySplash extends AppCompatActivity {

    private static final String TAG = "SPLASH";
    /**
     * Source of the stored token, expiry and login state, and where a renewed token is written.
     */
    private SessionManager mSessionManager;
    /**
     * Kept as a field so startMainActivity can hide it, including when called from the network
     * callback.
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSessionManager = new SessionManager(this);

        RelativeLayout relativeLayout = new RelativeLayout(this);

        // The root layout fills the window so that CENTER_IN_PARENT centres the spinner on screen.
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        setContentView(relativeLayout, relativeLayoutParams);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar = new ProgressBar(this);
        progressBar.setLayoutParams(layoutParams);
        progressBar.setIndeterminate(true);
        relativeLayout.addView(progressBar);
       progressBar.setVisibility(View.VISIBLE);

        // Renew the stored token if it has expired, otherwise continue straight to the main screen
        if (mSessionManager.fetchAuthToken() != null && mSessionManager.isExpires()) {
            Log.d(TAG, "USER_TOKEN_EXPIRE: ");
            Call<TokenResponse> callToken;
            // A logged-in user renews with their refresh token; otherwise an app-level token is
            // requested with the client-credentials grant.
            if (mSessionManager.isLogin()) {
                String refToken = mSessionManager.fetchRefToken();
                callToken = TokenClient.getApiService().refreshToken("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "app_dev", refToken, "refresh_token");
            }else {
                callToken = TokenClient.getApiService().getToken("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "app_dev", "client_credentials");
            }
            if (!callToken.isExecuted()) {

                // enqueue is asynchronous, so onCreate returns with the spinner still showing and
                // navigation waits for one of the callbacks.
                callToken.enqueue(new Callback<TokenResponse>() {
                    @Override
                    public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                        Log.d(TAG, "USER_TOKEN_RESPONSE: " + response.code());
                        switch (response.code()) {
                            case HttpURLConnection.HTTP_OK:
                                TokenResponse tokenResponse = response.body();
                                Long tokenExpiration = tokenResponse.getExpiresIn();
                                // expiresIn is in seconds and is stored as an absolute
                                // epoch-millisecond deadline; for example, 3600 gives now plus
                                // 3,600,000 ms.
                                Long timeStampExpires = (System.currentTimeMillis() + (tokenExpiration*1000));
                                mSessionManager.saveAuthToken(tokenResponse.getTokenType(), tokenResponse.getAccessToken(), tokenResponse.getRefreshToken(), timeStampExpires);
                                startMainActivity();
                                break;
                            case HttpURLConnection.HTTP_BAD_REQUEST:
                                // A 400 response wipes the stored session data before moving on.
                                mSessionManager.clearData();
                                startMainActivity();
                                break;
                            default:
                                // Any other status leaves the stored token untouched and still
                                // continues to the main screen.
                                Log.d(TAG, "RESPONSE_TOKEN: " + response.code());
                                startMainActivity();
                                break;
                        }
                    }

                    @Override
                    public void onFailure(Call<TokenResponse> call, Throwable t) {
                        Log.d(TAG, "RESPONSE_FAIL: ");
                        // On a transport failure nothing is saved, so the expired token stays
                        // stored and the check runs again on the next launch.
                        startMainActivity();
                    }
                });

            }
        } else {
            startMainActivity();
        }

    }

    private void startMainActivity(){
        progressBar.setVisibility(View.GONE);
        startActivity(new Intent().setClass(this, MainActivity.class));
        // Finishing removes the splash from the back stack, so pressing back from the main screen
        // does not return here.
        finish();
    }
}
