package com.jn.latinartv.network.login;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the token endpoint. expires_in is in seconds; refresh_token is null for the
 * client_credentials grant.
 */
public class TokenResponse {

    @SerializedName("token_type")
    private String tokenType;
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("expires_in")
    private Long expiresIn;

    public String getTokenType() {
        return tokenType;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }
}
