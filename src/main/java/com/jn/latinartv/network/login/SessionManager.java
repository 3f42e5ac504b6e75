/*
 * Keeps the sign-in flag, the user role and the token data in one private SharedPreferences file.
 * Every write uses apply, so a later read in this process sees the value at once while the disk
 * write happens in the background. clearData wipes every one of these keys together.
 */
package com.jn.latinartv.network.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.jn.latinartv.R;

/**
 * Sign-in state and the stored token, kept in the SharedPreferences file named by
 * R.string.usr_data.
 */
public class SessionManager {

    private static final String KEY_LOGIN = "login";
    private static final String KEY_ROLE = "user_role";
    private static final String KEY_TOKEN = "auth_token";
    private static final String KEY_TOKEN_TYPE = "token_type";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRES = "expires_at";

    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        // getSharedPreferences returns the same instance for the same name, so every
        // SessionManager shares this state.
        prefs = context.getSharedPreferences(context.getString(R.string.usr_data), Context.MODE_PRIVATE);
    }

    public boolean isLogin() {
        return prefs.getBoolean(KEY_LOGIN, false);
    }

    public void setLogin(boolean login) {
        prefs.edit().putBoolean(KEY_LOGIN, login).apply();
    }

    /**
     * Never null, so callers may call equals on it.
     */
    public String fetchUserRole() {
        return prefs.getString(KEY_ROLE, "");
    }

    public void saveUserRole(String role) {
        prefs.edit().putString(KEY_ROLE, role).apply();
    }

    public String fetchAuthToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    public String fetchTokenType() {
        return prefs.getString(KEY_TOKEN_TYPE, null);
    }

    public String fetchRefToken() {
        return prefs.getString(KEY_REFRESH_TOKEN, null);
    }

    /**
     * True once the stored expiry (epoch milliseconds) has passed.
     */
    public boolean isExpires() {
        // With no stored expiry, the default 0 lies in the past, so a missing token counts as
        // expired.
        return prefs.getLong(KEY_EXPIRES, 0) < System.currentTimeMillis();
    }

    /**
     * expiresAt is in epoch milliseconds.
     */
    public void saveAuthToken(String tokenType, String accessToken, String refreshToken, Long expiresAt) {
        prefs.edit()
                .putString(KEY_TOKEN_TYPE, tokenType)
                .putString(KEY_TOKEN, accessToken)
                .putString(KEY_REFRESH_TOKEN, refreshToken)
                .putLong(KEY_EXPIRES, expiresAt != null ? expiresAt : 0)
                .apply();
    }

    /**
     * Forgets the user and the token.
     */
    public void clearData() {
        // After this, isLogin is false, fetchUserRole returns "", and the token getters return
        // null.
        prefs.edit().clear().apply();
    }
}
