package com.jn.latinartv.network;

import com.jn.latinartv.data.CountryData;
import com.jn.latinartv.data.DataRadioStation;
import com.jn.latinartv.data.DataStreams;
import com.jn.latinartv.data.DataSubscription;
import com.jn.latinartv.data.GroupsData;
import com.jn.latinartv.data.UpdatesData;
import com.jn.latinartv.data.UserData;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Backend API. Every list is paged by a page index from 0; an empty list ends the paging. Paths
 * are relative to the api_url setting.
 */
public interface ApiService {

    /** The station with this id as a list of one; an unknown id gives an empty list. */
    @GET("stations/{id}")
    Call<List<DataRadioStation>> getStationsId(@Path("id") String id);

    /** Stations of a country, filtered by stream type; an empty categoryId means every type. */
    @GET("stations")
    Call<List<DataRadioStation>> getStations(@Query("country") String countryId, @Query("category") String categoryId, @Query("page") int page);

    @GET("stations/search")
    Call<List<DataRadioStation>> getStationsSearch(@Query("q") String query, @Query("page") int page);

    @GET("countries")
    Call<List<CountryData>> getStationsCountry();

    @GET("streams")
    Call<List<DataStreams>> getStationsStreams();

    @GET("groups")
    Call<List<GroupsData>> getStationsGroups(@Query("page") int page);

    @GET("groups/{id}/stations")
    Call<List<DataRadioStation>> getStationsGroupStations(@Path("id") String groupId, @Query("page") int page);

    /** Stations ordered by their last change, newest first. */
    @GET("updates")
    Call<List<UpdatesData>> getStationsUpdates(@Query("page") int page);

    /** The signed-in user as a list of one; a token without a user gets 403. */
    @GET("user")
    Call<List<UserData>> getUserData();

    @GET("user/subscriptions")
    Call<List<DataSubscription>> getUserSubscription();
}
