/*
 * Declares the clock service endpoints for Retrofit, which generates the implementation that Api
 * uses. Every path is a query-only relative URL, so each call hits the base URL with a route
 * parameter, and Retrofit appends the @Query values after it. The HTTP method and the set of query
 * names are all that separate calls sharing a route. Each method returns a cold RxJava Single that
 * performs the request on subscription and parses the JSON body with Gson.
 */
package com.veltalia.stataclockapp.api;

import com.veltalia.stataclockapp.model.AcceptInviteResponse;
import com.veltalia.stataclockapp.model.AccountGetResponse;
import com.veltalia.stataclockapp.model.AccountPostResponse;
import com.veltalia.stataclockapp.model.ClockPositionsResponse;
import com.veltalia.stataclockapp.model.DeleteInviteResponse;
import com.veltalia.stataclockapp.model.DiassociateUserResponse;
import com.veltalia.stataclockapp.model.GeoPostResponse;
import com.veltalia.stataclockapp.model.GetUserResponse;
import com.veltalia.stataclockapp.model.GetUsersResponse;
import com.veltalia.stataclockapp.model.InviteUserResponse;
import com.veltalia.stataclockapp.model.LinkAccountResponse;
import com.veltalia.stataclockapp.model.MyLocationsResponse;
import com.veltalia.stataclockapp.model.PendingInvitesResponse;
import com.veltalia.stataclockapp.model.RegisterClockResponse;

import io.reactivex.Single;

import java.util.List;
import java.util.Map;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface StataRetrofitApi {
    /**
     * Sends the password in a pw header rather than in the query string; Api passes the hashed
     * value, here and in createAccount.
     */
    @GET("?route=account")
    Single<AccountGetResponse> login(@Query("email") String email, @Header("pw") String password);

    @POST("?route=account")
    Single<AccountPostResponse> createAccount(@Query("email") String email, @Header("pw") String password);

    /**
     * Two GETs share the invite route, one filtered by email and one by clock id.
     */
    @GET("?route=invite")
    Single<PendingInvitesResponse> getPendingInvites(@Query("email") String email);

    @GET("?route=invite")
    Single<PendingInvitesResponse> getInvitesForClock(@Query("clock_id") String clockId);

    /**
     * Shares POST route=invite with inviteUser; acceptInvite sends account_id where inviteUser
     * sends email.
     */
    @POST("?route=invite")
    Single<AcceptInviteResponse> acceptInvite(@Query("user_id") String userId,
                                              @Query("clock_id") String clockId,
                                              @Query("account_id") String accountId);

    /**
     * Shares POST route=clock with updateClock; this one sends account_id where updateClock sends
     * name.
     */
    @POST("?route=clock")
    Single<RegisterClockResponse> registerClock(@Query("clock_id") String clockId,
                                                @Query("account_id") String accountId,
                                                @Query("admin_pin") String adminPin);

    @GET("?route=user")
    Single<GetUsersResponse> getUsers(@Query("clock_id") String clockId);

    /**
     * The boolean query is written as true or false; deleteInvite on the same route sends only
     * user_id.
     */
    @DELETE("?route=invite")
    Single<DiassociateUserResponse> diassociateUser(@Query("user_id") String userId,
                                                    @Query("disassociate") boolean disassociate);

    @DELETE("?route=invite")
    Single<DeleteInviteResponse> deleteInvite(@Query("user_id") String userId);

    @POST("?route=invite")
    Single<InviteUserResponse> inviteUser(@Query("clock_id") String clockId,
                                          @Query("user_id") String userId,
                                          @Query("email") String email);

    /**
     * Shares POST route=user with toggleTracking; the two differ by account_id versus is_tracking.
     */
    @POST("?route=user")
    Single<LinkAccountResponse> linkAccount(@Query("clock_id") String clockId,
                                            @Query("user_id") String userId,
                                            @Query("account_id") String accountId);

    @POST("?route=user")
    Single<GetUserResponse> toggleTracking(@Query("is_tracking") boolean tracking,
                                           @Query("clock_id") String clockId,
                                           @Query("user_id") String userId);

    @GET("?route=location")
    Single<MyLocationsResponse> getMyLocations(@Query("user_id") String userId);

    /**
     * Raw List and Map results hold whatever JSON the server returns, with Gson mapping objects to
     * maps and numbers to Double.
     */
    @POST("?route=location")
    Single<List> saveLocation(@Query("user_id") String userId,
                              @Query("name") String locationName,
                              @Query("address") String locationAddress,
                              @Query("type") String locationType);
    @DELETE("?route=location")
    Single<Map> deleteLocation(@Query("user_id") String userId,
                              @Query("name") String locationName,
                              @Query("address") String locationAddress,
                              @Query("type") String locationType);
    /**
     * Shares the POST account route with createAccount; Retrofit leaves out of the request any
     * query or pw value that is null.
     */
    @POST("?route=account")
    Single<AccountPostResponse> updateAccount(@Query("account_id") String accountId,
                                              @Query("firstname") String firstName,
                                              @Query("lastname") String lastName,
                                              @Header("pw") String newPW);
    @POST("?route=clock")
    Single<RegisterClockResponse> updateClock(@Query("clock_id") String clockId,
                                              @Query("admin_pin") String adminPin,
                                              @Query("name") String clockName);

    @GET("?route=position")
    Single<ClockPositionsResponse> getClockPositions(@Query("clock_id") String clockId);

    /**
     * ts is in seconds, because Api divides the Location time by 1000. lat and lon are degrees,
     * acc is in metres and vel in metres per second, as Android's Location reports them.
     */
    @POST("?route=geo")
    Single<GeoPostResponse> sendLocationToApi(@Query("account_id") String accountId,
                                              @Query("lat") double latitude,
                                              @Query("lon") double longitude,
                                              @Query("ts") long utcTimestamp,
                                              @Query("acc") float accuracy,
                                              @Query("vel") float velocity);
}
