/*
 * A login runs two requests in order: a password-grant token request, then the user data request.
 * A 200 token response stores the token with an absolute expiry and sets the login flag before the
 * user is fetched; if the user step then fails, failUser clears the session again. The progress
 * bar is shown and the button disabled for the whole chain, so only one attempt runs at a time.
 */
package com.jn.latinartv.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jn.latinartv.R;
import com.jn.latinartv.Utils;
import com.jn.latinartv.data.UserData;
import com.jn.latinartv.network.APIClient;
import com.jn.latinartv.network.login.SessionManager;
import com.jn.latinartv.network.login.TokenClient;
import com.jn.latinartv.network.login.TokenResponse;

import java.net.HttpURLConnection;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Signs the user in with username and password (password grant). On success the token, the
 * session flag and the user's role are stored and the profile opens in place of this screen.
 */
public class LoginActivity extends AppCompatActivity {

    private SessionManager sessionManager;
    private EditText username, password;
    private Button login;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Utils.getThemeResId(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.action_login);
        setSupportActionBar(toolbar);

        sessionManager = new SessionManager(this);
        username = findViewById(R.id.editUsername);
        password = findViewById(R.id.editPassword);
        progress = findViewById(R.id.progressLogin);
        login = findViewById(R.id.buttonLogin);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    private void attemptLogin() {
        // The username is trimmed but the password is not, so spaces in a password are sent as
        // typed.
        String user = username.getText().toString().trim();
        String pass = password.getText().toString();
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pass)) {
            Utils.loadToast(this, R.string.login_empty_field);
            return;
        }
        // Disabling the button here prevents a second request while the first is in flight.
        showProgress(true);
        // enqueue runs the request off the main thread, and on Android Retrofit delivers the
        // callbacks on the main thread, so they may touch the views.
        TokenClient.getApiService().login("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "app_dev", user, pass, "password")
                .enqueue(new Callback<TokenResponse>() {
                    @Override
                    public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                        TokenResponse token = response.body();
                        if (response.code() == HttpURLConnection.HTTP_OK && token != null) {
                            sessionManager.saveAuthToken(token.getTokenType(), token.getAccessToken(), token.getRefreshToken(),
                                    System.currentTimeMillis() + token.getExpiresIn() * 1000);
                            // The flag is set before the user is loaded; failUser undoes it if
                            // that step fails.
                            sessionManager.setLogin(true);
                            loadUser();
                        } else {
                            // 400/401: unknown user or wrong password; other codes read the same.
                            showProgress(false);
                            Utils.loadToast(LoginActivity.this, R.string.login_failed);
                        }
                    }

                    @Override
                    public void onFailure(Call<TokenResponse> call, Throwable t) {
                        // Network or parse failures end here; the button is enabled again for a
                        // retry.
                        showProgress(false);
                        Utils.loadToast(LoginActivity.this, R.string.error_connect_internet);
                    }
                });
    }

    /**
     * Stores the role the Premium checks read, then opens the profile. Without the user the
     * session is dropped again.
     */
    private void loadUser() {
        // Built only after the token is saved, so the same session manager already holds it.
        new APIClient().getApiService(this, sessionManager).getUserData().enqueue(new Callback<List<UserData>>() {
            @Override
            public void onResponse(Call<List<UserData>> call, Response<List<UserData>> response) {
                List<UserData> users = response.body();
                if (response.code() == HttpURLConnection.HTTP_OK && users != null && !users.isEmpty()) {
                    // Only the first user in the response is used; a null role is stored as an
                    // empty string.
                    sessionManager.saveUserRole(users.get(0).role != null ? users.get(0).role : "");
                    startActivity(new Intent(LoginActivity.this, UserDetailActivity.class));
                    // finish removes the login screen, so going back from the profile does not
                    // return to it.
                    finish();
                } else {
                    failUser(R.string.login_failed);
                }
            }

            @Override
            public void onFailure(Call<List<UserData>> call, Throwable t) {
                failUser(R.string.error_connect_internet);
            }
        });
    }

    private void failUser(int message) {
        // Clears the token and login flag saved moments earlier, so a failed user load does not
        // leave a partial session.
        sessionManager.clearData();
        showProgress(false);
        Utils.loadToast(this, message);
    }

    private void showProgress(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        login.setEnabled(!show);
    }
}
