/*
 * Declares three form-encoded POSTs to the same oauth/token path, each returning a TokenResponse.
 * They differ only in the grant-specific fields they add to client_id, client_secret and scope:
 * nothing more, a refresh token, or a username and password. The caller supplies grant_type for
 * each.
 */
package com.jn.latinartv.network.login;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * OAuth token endpoint, one method per grant.
 */
public interface TokenService {

    @FormUrlEncoded
    @POST("oauth/token")
    Call<TokenResponse> getToken(@Field("client_id") String clientId, @Field("client_secret") String clientSecret,
                                 @Field("scope") String scope, @Field("grant_type") String grantType);

    @FormUrlEncoded
    @POST("oauth/token")
    Call<TokenResponse> refreshToken(@Field("client_id") String clientId, @Field("client_secret") String clientSecret,
                                     @Field("scope") String scope, @Field("refresh_token") String refreshToken,
                                     @Field("grant_type") String grantType);

    /**
     * The only grant that sends user credentials.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    Call<TokenResponse> login(@Field("client_id") String clientId, @Field("client_secret") String clientSecret,
                              @Field("scope") String scope, @Field("username") String username,
                              @Field("password") String password, @Field("grant_type") String grantType);
}
