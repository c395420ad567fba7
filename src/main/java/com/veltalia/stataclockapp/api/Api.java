/*
 * Builds one HTTP client for the clock service and exposes each endpoint as a method that returns
 * an RxJava Single. Every outgoing request passes through an OkHttp interceptor that reads the
 * encrypted store at send time. It adds Email and Password headers, plus Account and Clock for
 * logged-in users. The public methods mostly fill query values from AccountManager when they are
 * called and delegate to the Retrofit-generated StataRetrofitApi. Those Singles are cold, so
 * nothing is sent until a caller subscribes; sendLocationToServer is the one method that
 * subscribes itself.
 */
package com.veltalia.stataclockapp.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.gson.Gson;
import com.veltalia.stataclockapp.VeltaLiaEncryptionManager;
import com.veltalia.stataclockapp.helper.AccountManager;
import com.veltalia.stataclockapp.model.AcceptInviteResponse;
import com.veltalia.stataclockapp.model.AccountGetResponse;
import com.veltalia.stataclockapp.model.AccountPostResponse;
import com.veltalia.stataclockapp.model.ClockPositionsResponse;
import com.veltalia.stataclockapp.model.DeleteInviteResponse;
import com.veltalia.stataclockapp.model.DiassociateUserResponse;
import com.veltalia.stataclockapp.model.GetUserResponse;
import com.veltalia.stataclockapp.model.GetUsersResponse;
import com.veltalia.stataclockapp.model.InviteUserResponse;
import com.veltalia.stataclockapp.model.LinkAccountResponse;
import com.veltalia.stataclockapp.model.MyLocationsResponse;
import com.veltalia.stataclockapp.model.PendingInvitesResponse;
import com.veltalia.stataclockapp.model.RegisterClockResponse;

import devliving.online.securedpreferencestore.SecuredPreferenceStore;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class Api {
    private static final String TAG = Api.class.getCanonicalName();

    /**
     * Shared instance from getInstance; the public constructor can still build separate ones.
     */
    private static Api mInstance;
    private OkHttpClient mOkhttpClient;
    private Gson mGson;
    private GsonConverterFactory gsonFactory;
    private Retrofit mRetrofit;
    private StataRetrofitApi mStataRetrofitApi;
    private OkHttpClient.Builder mOkHttpClientBuilder;
    private AccountManager accountManager;

    /**
     * Default base URL, used unless the stata.api.url system property is set when the constructor
     * runs.
     */
    private static final String API_URL = "https://api.clockservice.example";
    private static final String STATA_HOST = "api.clockservice.example";
    /** System property that points the app at another clock service, such as a local stand-in. */
    public static final String API_URL_PROPERTY = "stata.api.url";


    /**
     * Names of the headers the interceptor adds; these are separate from the pw header that
     * StataRetrofitApi methods set themselves.
     */
    private static final String HEADER_EMAIL = "Email";
    private static final String HEADER_PASSWORD = "Password";
    private static final String HEADER_ACCOUNT = "Account";
    private static final String HEADER_CLOCK = "Clock";

    /**
     * Passes the application context, so the singleton's interceptor and its AccountManager hold
     * that context rather than the caller's; later calls ignore their argument.
     */
    public static Api getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Api(context.getApplicationContext());
        }

        return mInstance;
    }


    /**
     * Interceptors run in the order they are added, so the logging interceptor sees each request
     * before the auth headers are attached. The header interceptor rebuilds the request on every
     * call, picking up store changes made since the previous request.
     */
    public Api(final Context context) {
        //Set up okhttp client
        mOkhttpClient = new OkHttpClient.Builder()
                .addInterceptor(getLoggingInterceptor())
                .addInterceptor(chain -> chain.proceed(getCurrentRequestHeaders(chain.request(), context).build()))
                .build();

        //Retrofit setup
        mGson = new Gson();
        gsonFactory = GsonConverterFactory.create(mGson);
        // The base URL is read once here, so changing the system property later has no effect on
        // this instance.
        mRetrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty(API_URL_PROPERTY, API_URL))
                .client(mOkhttpClient)
                .addConverterFactory(gsonFactory)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        //Login setup
        accountManager = AccountManager.getInstance(context);

        // Retrofit generates the endpoint implementation from the interface annotations, and every
        // public endpoint method below goes through it.
        mStataRetrofitApi = mRetrofit.create(StataRetrofitApi.class);
    }

    /**
     * Reads the store on every request, so the headers follow the latest login state. For example,
     * a logged-in user with no clock id stored gets Email, Password and Account, with Account set
     * to an empty string if no account id is saved.
     */
    private Request.Builder getCurrentRequestHeaders(Request request, Context context) {
        //Emails are saved to the encrypted store upon login, so we should be guaranteed to find one here when doing server requests
        SecuredPreferenceStore store = SecuredPreferenceStore.getSharedInstance();
        String email = store.getString(VeltaLiaEncryptionManager.STATA_EMAIL_KEY, null);

        //Without an email, the request is sent on without any auth headers
        if(email == null) {
            Log.e(TAG, "No email address stored before making server request.");
            return request.newBuilder();
        }

        // Fetched before the login check because both header shapes below send it.
        String hashedPassword = AccountManager.getHashedPassword(context);

        //If the user is logged in, send along the additional account and clock ids
        if(accountManager.userIsLoggedIn()) {
            Request.Builder builder = request.newBuilder()
                    .addHeader(HEADER_EMAIL, email)
                    .addHeader(HEADER_PASSWORD, hashedPassword)
                    .addHeader(HEADER_ACCOUNT, store.getString(VeltaLiaEncryptionManager.STATA_ACCOUNT_KEY, ""));

            //Not all logged in users will have a clock id
            String clockId = store.getString(VeltaLiaEncryptionManager.STATA_CLOCK_KEY, null);
            if(clockId != null) {
                builder.addHeader(HEADER_CLOCK, clockId);
            }

            return builder;
        }

        return request.newBuilder()
                .addHeader(HEADER_EMAIL, email)
                .addHeader(HEADER_PASSWORD, hashedPassword);
    }

    private HttpLoggingInterceptor getLoggingInterceptor(){
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        //Requests carry credentials in headers and query parameters, so they are not logged
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        return logging;
    }



    /**
     * Credentials are saved before the call is built. The pw header carries whatever
     * AccountManager.getHashedPassword returns after that save, not the raw password argument.
     */
    public Single<AccountGetResponse> login(Context context, String email, String password){
        AccountManager.setEmailAndPassword(context, email, password);
        return mStataRetrofitApi.login(email, AccountManager.getHashedPassword(context));
    }

    /**
     * Calls the login endpoint again with the saved email and hashed password instead of new
     * arguments.
     */
    public Single<AccountGetResponse> getAccount(Context context){
        return mStataRetrofitApi.login(accountManager.getEmail(), AccountManager.getHashedPassword(context));
    }

    /**
     * Only local state changes; no request is sent to the server.
     */
    public void logout(Context context) {
        VeltaLiaEncryptionManager manager = VeltaLiaEncryptionManager.getInstance(context);
        manager.logout();
    }

    /**
     * Same credential handling as login, but on the POST account route.
     */
    public Single<AccountPostResponse> createAccount(Context context, String email, String password){
        AccountManager.setEmailAndPassword(context, email, password);
        return mStataRetrofitApi.createAccount(email, AccountManager.getHashedPassword(context));
    }

    /**
     * Query values such as this email are read when the method is called, while the auth headers
     * are read later, when a subscriber triggers the request.
     */
    public Single<PendingInvitesResponse> getPendingInvites(){
        return mStataRetrofitApi.getPendingInvites(accountManager.getEmail());
    }

    public Single<PendingInvitesResponse> getInvitesForClock(){
        return mStataRetrofitApi.getInvitesForClock(accountManager.getClockId());
    }

    /**
     * The clock id is saved when this method runs, before any subscriber triggers the request, so
     * it stays saved whether or not the server accepts the invite.
     */
    public Single<AcceptInviteResponse> acceptInvite(Context context, String clockId, String userId){
        AccountManager.setClockId(context, clockId);
        return mStataRetrofitApi.acceptInvite(userId, clockId, accountManager.getAccountId());
    }

    /**
     * Saves the clock id and admin pin locally first, in the same way as acceptInvite, then sends
     * them together with the current account id.
     */
    public Single<RegisterClockResponse> registerClock(Context context, String clockId, String adminPin){
        AccountManager.setClockId(context, clockId);
        AccountManager.setAdminPin(context, adminPin);
        return mStataRetrofitApi.registerClock(clockId, accountManager.getAccountId(), adminPin);
    }

    public Single<GetUsersResponse> getUsers(Context context){
        return mStataRetrofitApi.getUsers(accountManager.getClockId());
    }

    /**
     * Always sends disassociate=true on the DELETE invite route, which is what separates it from
     * deleteInvite.
     */
    public Single<DiassociateUserResponse> disassociateUser(String userId){
        return mStataRetrofitApi.diassociateUser(userId, true);
    }

    /**
     * The invitee's email is sent in the user_id query parameter.
     */
    public Single<DeleteInviteResponse> deleteInvite(String inviteeEmail) {
        return mStataRetrofitApi.deleteInvite(inviteeEmail);
    }

    /**
     * Argument order differs from the interface, which takes clock id, then user id, then email.
     */
    public Single<InviteUserResponse> inviteUser(String email, String userId){
        return mStataRetrofitApi.inviteUser(accountManager.getClockId(), userId, email);
    }

    public Single<LinkAccountResponse> linkAccount(){
        return mStataRetrofitApi.linkAccount(accountManager.getClockId(), accountManager.getUserId(), accountManager.getAccountId());
    }

    /**
     * Sends is_tracking as the text true or false, together with the stored clock and user ids.
     */
    public Single<GetUserResponse> toggleTracking(boolean tracking){
        return mStataRetrofitApi.toggleTracking(tracking, accountManager.getClockId(), accountManager.getUserId());
    }

    public Single<MyLocationsResponse> getMyLocations(){
        return mStataRetrofitApi.getMyLocations(accountManager.getUserId());
    }

    /**
     * Name, address and type are passed through as given, alongside the stored user id.
     */
    public Single<List> saveLocation(String name, String address, String type){
        return mStataRetrofitApi.saveLocation(accountManager.getUserId(), name ,address, type);
    }

    public Single<Map> deleteLocation(String name, String address, String type){
        return mStataRetrofitApi.deleteLocation(accountManager.getUserId(), name ,address, type);
    }

    /**
     * A null newPW stays null, and Retrofit leaves out a header whose value is null, so no pw
     * header is sent; otherwise AccountManager hashes the new password first.
     */
    public Single<AccountPostResponse> updateAccount(String firstName,
                                    String lastName,
                                    String newPW,
                                    Context context){
        return mStataRetrofitApi.updateAccount(accountManager.getAccountId(), firstName, lastName, newPW == null ? null : AccountManager.hashPassword(context, newPW));
    }

    /**
     * Sends the locally stored admin pin with the new name; registerClock is where that pin gets
     * stored.
     */
    public Single<RegisterClockResponse> updateClock(String clockName){
        return mStataRetrofitApi.updateClock(accountManager.getClockId(), accountManager.getAdminPin(), clockName);
    }

    public Single<ClockPositionsResponse> getPositions(){
        return mStataRetrofitApi.getClockPositions(accountManager.getClockId());
    }

    /**
     * Fire-and-forget: the Disposable from subscribe is discarded, which the CheckResult
     * suppression permits, and results are only logged. The call is skipped without notice if the
     * client, AccountManager or location is null.
     */
    @SuppressLint("CheckResult")
    public void sendLocationToServer(Location location) {
        if(mStataRetrofitApi != null && accountManager != null && location != null) {
            // Location time is converted from milliseconds to whole seconds by integer division;
            // for example, 12345678 ms becomes 12345.
            mStataRetrofitApi.sendLocationToApi(accountManager.getAccountId(),
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getTime() / 1000,
                    location.getAccuracy(),
                    location.getSpeed())
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(s -> Log.d(TAG, "sendLocationToServer 200 "),
                            e -> Log.e("Error", e.toString()));
        }
    }
}
