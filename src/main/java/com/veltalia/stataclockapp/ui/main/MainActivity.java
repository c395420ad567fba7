/*
 * Runs the app's main screen: a bottom navigation whose menu depends on whether the account is an
 * admin, a member or both, with one fragment per FragmentType shown at a time by switching
 * container visibility, plus toolbar actions for logout, account switching and adding a location.
 * Fragments and dialogs call back through the Listener interfaces. Each callback starts an Api
 * request on the computation scheduler, observes it on the main thread and registers it through
 * addDisposable so onStop can hand all of them to DisposableDisposer. Results are pushed into the
 * fragment found by its FragmentType tag and dropped when that fragment is absent. For members, a
 * GoogleApiClient drives fused location updates that are delivered as broadcasts to
 * LocationUpdatesBroadcastReceiver while tracking is on.
 */
package com.veltalia.stataclockapp.ui.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.veltalia.stataclockapp.R;
import com.veltalia.stataclockapp.VeltaLiaEncryptionManager;
import com.veltalia.stataclockapp.api.Api;
import com.veltalia.stataclockapp.helper.AccountManager;
import com.veltalia.stataclockapp.helper.DisposableDisposer;
import com.veltalia.stataclockapp.helper.LocationRequestHelper;
import com.veltalia.stataclockapp.model.GetUsersResponse;
import com.veltalia.stataclockapp.service.LocationUpdatesBroadcastReceiver;
import com.veltalia.stataclockapp.ui.auth.LoginActivity;
import com.veltalia.stataclockapp.ui.main.fragment.AbstractMainFragment;
import com.veltalia.stataclockapp.ui.main.fragment.AccountFragment;
import com.veltalia.stataclockapp.ui.main.fragment.LocationsFragment;
import com.veltalia.stataclockapp.ui.main.fragment.ProfileFragment;
import com.veltalia.stataclockapp.ui.main.fragment.SetupFragment;
import com.veltalia.stataclockapp.ui.main.fragment.UsersFragment;
import com.veltalia.stataclockapp.ui.view.NewLocationDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/**
 * Bluetooth setup comes from BleManagementActivity, and every fragment and dialog listener is
 * implemented here, so their actions route through this activity's Api calls.
 */
public class MainActivity extends BleManagementActivity
        implements AccountFragment.Listener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        UsersFragment.Listener,
        ProfileFragment.Listener,
        NewLocationDialog.Listener,
        LocationsFragment.Listener {

    private final static String TAG = MainActivity.class.getCanonicalName();
    /**
     * The desired interval for location updates. Inexact. Updates may be more or less frequent.
     */
    private static final long UPDATE_INTERVAL = 10000;

    /**
     * The fastest rate for active location updates. Updates will never be more frequent
     * than this value.
     */
    private static final long FASTEST_UPDATE_INTERVAL =
            UPDATE_INTERVAL / 2;

    /**
     * The max time before batched results are delivered by location services. Results may be
     * delivered sooner than this interval.
     */
    private static final long MAX_WAIT_TIME =
            UPDATE_INTERVAL * 3;

    /**
     * Package-visible so DeleteLocationListener can issue the delete request, and assigned in
     * onCreate before navigation setup triggers any request.
     */
    Api api;
    /**
     * Role checks on this object (admin, member) decide which menu, fragments and permission
     * follow-ups apply.
     */
    private AccountManager accountManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        api = Api.getInstance(this);
        accountManager = AccountManager.getInstance(this);
        setupBle();
        setupToolBar();
        // Must come after api and accountManager are assigned, because setSelectedItemId fires the
        // navigation listener at once, which loads a fragment and may start requests. At that
        // moment mMenu is still null.
        setupNavigation();
    }

    private void setupNavigation() {
        BottomNavigationView navigation = findViewById(R.id.navigation);
        // The listener is attached before a menu is inflated and selected, so the initial
        // selection below loads the first fragment.
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        boolean isAdmin = accountManager.userIsAdmin();
        boolean isMember = accountManager.userIsMember(this);
        // Admin plus member gets the full menu opening on profile, admin only gets the owner menu
        // opening on users, and any other account gets the member menu opening on profile.
        if(isAdmin && isMember) {
            navigation.inflateMenu(R.menu.full_navigation);
            navigation.setSelectedItemId(R.id.navigation_profile);
        } else if(isAdmin) {
            navigation.inflateMenu(R.menu.owner_navigation);
            navigation.setSelectedItemId(R.id.navigation_users);
        } else {
            navigation.inflateMenu(R.menu.member_navigation);
            navigation.setSelectedItemId(R.id.navigation_profile);
        }
    }

    private void setupToolBar() {
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // Clearing the title after setSupportActionBar keeps the toolbar showing icons only.
        toolbar.setTitle("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity, menu);
        setMenuItemColor(menu, R.id.action_logout, R.drawable.ic_logout_open);
        setMenuItemColor(menu, R.id.action_add_location, android.R.drawable.ic_input_add);
        // Kept so loadFragment can hide and show these items per tab. Until this runs,
        // loadFragment skips the hiding step.
        mMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    private void setMenuItemColor(Menu menu, int itemResId, int drawableResId) {
        MenuItem item = menu.findItem(itemResId);
        Drawable drawable = null;
        // Below Lollipop the drawable stays null, so the item's icon is set to null.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            drawable = getResources().getDrawable(drawableResId, getTheme());
            // SRC_IN keeps the icon's shape and paints it entirely in colorPrimary.
            drawable.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        }

        if(item != null) {
            item.setIcon(drawable);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_switch_accounts) {
            startActivity(new Intent(this, AccountSwitcherActivity.class));
            return true;
        } else if(id == R.id.action_logout) {
            onLogout();
            return true;
        } else if(id == R.id.action_add_location) {
            openNewLocationDialog();
            return true;
        }

        // Ids not handled above return false without calling super.
        return false;
    }

    private void openNewLocationDialog() {
        NewLocationDialog locationDialog = new NewLocationDialog(this, this);
        locationDialog.show();
        // Stored so onSaveLocation and onSelectLocation can dismiss this dialog later.
        currentDialog = locationDialog;
    }

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = item -> {
        switch (item.getItemId()) {
            case R.id.navigation_setup:
                // Permissions are requested whenever the setup tab is chosen, before its fragment
                // is shown.
                requestPermissions();
                loadFragment(FragmentType.SETUP);
                return true;
            case R.id.navigation_users:
                // The fragment is created before the request starts so that loadInvitesForClock
                // can normally find it by tag when the responses arrive.
                loadFragment(FragmentType.USERS);
                loadUsers();
                return true;
            case R.id.navigation_profile:
                // The client is built here only when requestPermissions returns false. The true
                // case is left to onPermissionsGranted, which builds it for members.
                if(!requestPermissions()) {
                    buildGoogleApiClient();
                }
                loadFragment(FragmentType.PROFILE);
                return true;
            case R.id.navigation_account:
                loadFragment(FragmentType.ACCOUNT);
                return true;
            case R.id.navigation_locations:
                loadFragment(FragmentType.LOCATIONS);
                loadLocations();
                return true;
        }
        return false;
    };

    @Override
    protected void onPermissionsGranted() {
        // Admins get the base class's granted-permission handling, members get the location
        // client, and an admin who is also a member gets both.
        if(accountManager.userIsAdmin()) {
            super.onPermissionsGranted();
        }
        if(accountManager.userIsMember(this)) {
            buildGoogleApiClient();
        }
    }

    private Menu mMenu;

    /**
     * Reuses an existing fragment by its tag, refreshing it, and otherwise creates one in its
     * container. All containers are hidden, all three toolbar actions are hidden, and then only
     * the chosen container and its actions are shown again: add-location for LOCATIONS, logout and
     * switch-accounts for ACCOUNT.
     */
    private void loadFragment(FragmentType type) {
        Fragment f;
        // The tag is the enum name, for example "USERS", which is the same tag createFragment
        // registers, so repeat visits find the earlier instance instead of creating another.
        AbstractMainFragment mainFragment = (AbstractMainFragment) getSupportFragmentManager().findFragmentByTag(type.name());
        boolean isAdded = mainFragment != null;
        if(isAdded) {
            mainFragment.refresh();
        }

        ArrayList<View> foundViews = new ArrayList<>();
        // findViewsWithText with FIND_VIEWS_WITH_CONTENT_DESCRIPTION collects every view whose
        // content description contains the fragment_container string, so each container marked
        // that way is hidden before the chosen one is made visible.
        findViewById(android.R.id.content).findViewsWithText(foundViews, getString(R.string.fragment_container), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View v : foundViews) {
            v.setVisibility(View.GONE);
        }

        // Null when the first selection runs from onCreate, before onCreateOptionsMenu.
        if(mMenu != null) {
            mMenu.findItem(R.id.action_logout).setVisible(false);
            mMenu.findItem(R.id.action_add_location).setVisible(false);
            mMenu.findItem(R.id.action_switch_accounts).setVisible(false);
        }

        switch (type) {
            case SETUP:
                if(!isAdded) {
                    f = new SetupFragment();
                    createFragment(f, R.id.setup_fragment_container, type.name());
                }
                findViewById(R.id.setup_fragment_container).setVisibility(View.VISIBLE);
                break;
            case USERS:
                if(!isAdded) {
                    f = new UsersFragment();
                    createFragment(f, R.id.users_fragment_container, type.name());
                }
                findViewById(R.id.users_fragment_container).setVisibility(View.VISIBLE);
                break;
            case PROFILE:
                if(!isAdded) {
                    // The tracking flag and clock name are passed only when the fragment is
                    // created. Later visits rely on refresh above.
                    f = ProfileFragment.getInstance(accountManager.getTracking(), accountManager.getClockName());
                    createFragment(f, R.id.profile_fragment_container, type.name());
                }
                findViewById(R.id.profile_fragment_container).setVisibility(View.VISIBLE);
                break;
            case LOCATIONS:
                if(!isAdded) {
                    f = new LocationsFragment();
                    createFragment(f, R.id.locations_fragment_container, type.name());
                }
                findViewById(R.id.locations_fragment_container).setVisibility(View.VISIBLE);
                mMenu.findItem(R.id.action_add_location).setVisible(true);
                break;
            case ACCOUNT:
                if(!isAdded) {
                    f = AccountFragment.getInstance(
                            accountManager.getClockName(),
                            accountManager.getEmail(),
                            accountManager.getFirstName(this),
                            accountManager.getLastName(this));
                    createFragment(f, R.id.account_fragment_container, type.name());
                } else {
                    // An existing account fragment is set up again with current values, because
                    // onSaveAccount may have changed the stored names since it was created.
                    AccountFragment fragment = (AccountFragment) mainFragment;
                    fragment.setup(
                            accountManager.getClockName(),
                            accountManager.getEmail(),
                            accountManager.getFirstName(this),
                            accountManager.getLastName(this));
                }
                findViewById(R.id.account_fragment_container).setVisibility(View.VISIBLE);
                mMenu.findItem(R.id.action_logout).setVisible(true);
                mMenu.findItem(R.id.action_switch_accounts).setVisible(true);
                break;
        }
    }

    /**
     * replace removes whatever fragment is in that container and adds this one under the tag.
     * commit is asynchronous, so findFragmentByTag may not return it until the transaction has
     * run.
     */
    private void createFragment(Fragment f, int viewId, String tag) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(viewId, f, tag)
                .commit();
    }


    @Override
    protected void onStop() {
        //make sure that api requests get terminated if user leaves activity
        super.onStop();
        // Hands every subscription collected through addDisposable to DisposableDisposer after the
        // base onStop.
        DisposableDisposer.disposeAll(disposables);
    }

    /**
     * Loads in two stages: the users response is kept and passed into loadInvitesForClock, which
     * fetches invites and hands both to the fragment together. Errors at either stage are only
     * logged.
     */
    private void loadUsers() {
        addDisposable(api.getUsers(this).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
            loadInvitesForClock(response);
                }, e -> {
                    Log.e("Error", e.toString());
                })
        );
    }

    private CompositeDisposable disposables = null;
    private Dialog currentDialog;

    /**
     * The composite is created on first use, so every request in this activity goes through this
     * method to be collected for onStop.
     */
    final void addDisposable(Disposable disposable) {
        if(disposables == null) {
            disposables = new CompositeDisposable();
        }
        disposables.add(disposable);
    }

    /**
     * Package-visible and final so DeleteLocationListener can reload the list after a delete. If
     * the locations fragment is not attached, the response is dropped.
     */
    final void loadLocations() {
        addDisposable(api.getMyLocations().subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    LocationsFragment fragment = (LocationsFragment) getSupportFragmentManager().findFragmentByTag(FragmentType.LOCATIONS.name());
                    if(fragment != null) {
                        fragment.setLocations(response.getLocations());
                    }
                }, e -> {
                    Log.e("Error", e.toString());
                })
        );
    }

    private void loadAccount() {
        AccountFragment fragment = (AccountFragment) getSupportFragmentManager().findFragmentByTag(FragmentType.ACCOUNT.name());
        if(fragment != null) {
            fragment.setup(
                    accountManager.getClockName(),
                    accountManager.getEmail(),
                    accountManager.getFirstName(this),
                    accountManager.getLastName(this));
        }
    }

    @Override
    public void onLogout() {
        // The Api is told to log out first. finish then removes this activity, so the back button
        // does not return to it from the login screen.
        Api.getInstance(this).logout(this);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void onSaveAccount(String clockName, String firstName, String lastName, String password) {

        // The account request is sent only if at least one of the three fields is non-null. After
        // the server succeeds, each non-null value is written to local storage, so a failed
        // request leaves local values unchanged.
        if(firstName != null || lastName != null || password != null) {
            addDisposable(api.updateAccount(firstName, lastName, password, getApplicationContext())
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        Toast.makeText(this, "Account Saved!", Toast.LENGTH_LONG).show();
                        if (password != null) {
                            AccountManager.setHashedPassword(getApplicationContext(), password);
                        }
                        if (firstName != null) {
                            AccountManager.setFirstName(this, firstName);
                        }
                        if (lastName != null) {
                            AccountManager.setLastName(this, lastName);
                        }
                    }, e -> {
                        Log.e("Error", e.toString());
                        Toast.makeText(this, "Account Not Saved!", Toast.LENGTH_LONG).show();
                    })
            );
        }
        // The clock name is a separate request from the account update, so both can run at once
        // and each shows its own success or failure toast.
        if(clockName != null) {
            addDisposable(api.updateClock(clockName)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        Toast.makeText(this, "Clock Name Saved!", Toast.LENGTH_LONG).show();
                        accountManager.setClockName(this, clockName);
                    }, e -> {
                        Log.e("Error", e.toString());
                        Toast.makeText(this, "Clock Name Not Saved!", Toast.LENGTH_LONG).show();
                    })
            );
        }
    }

    @Override
    protected void updateConnectionState(BleManagementActivity.ConnectionState state) {
        Log.e(TAG, "updateConnectionState: " );
        SetupFragment fragment = (SetupFragment) getSupportFragmentManager().findFragmentByTag(FragmentType.SETUP.name());
        // The state is forwarded only while the setup fragment is attached and visible.
        // runOnUiThread ensures the fragment is updated on the main thread.
        if(fragment != null && fragment.isVisible()) {
            runOnUiThread(() -> fragment.setConnectionState(state));
        }
    }

    private GoogleApiClient mGoogleApiClient;

    /**
     * Builds the client at most once and ensures a location request exists in either case.
     * enableAutoManage ties the client's connection to this activity's lifecycle and sends
     * failures to onConnectionFailed.
     */
    private void buildGoogleApiClient() {
        if (mGoogleApiClient != null) {
            createLocationRequest();
            return;
        }
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .enableAutoManage(this, this)
                .addApi(LocationServices.API)
                .build();

        createLocationRequest();
    }

    /**
     * Sets up a high-accuracy location request with batched delivery.
     */
    private LocationRequest mLocationRequest;
    /**
     * Builds the request at most once, and only after a client exists. With UPDATE_INTERVAL at
     * 10000 ms, it asks for updates about every 10 s, accepts them no faster than 5000 ms, and
     * lets batches wait up to 30000 ms.
     */
    private void createLocationRequest() {
        if(mLocationRequest == null && mGoogleApiClient != null) {
            mLocationRequest = new LocationRequest();

            // Sets the desired interval for active location updates. This interval is
            // inexact. You may not receive updates at all if no location sources are available, or
            // you may receive them slower than requested. You may also receive updates faster than
            // requested if other applications are requesting location at a faster interval.
            mLocationRequest.setInterval(UPDATE_INTERVAL);

            // Sets the fastest rate for active location updates. This interval is exact, and your
            // application will never receive updates faster than this value.
            mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);

            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // Sets the maximum time when batched location updates are delivered. Updates may be
            // delivered sooner than this interval.
            mLocationRequest.setMaxWaitTime(MAX_WAIT_TIME);
        }
    }

    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(this, LocationUpdatesBroadcastReceiver.class);
        intent.setAction(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so
        // removeLocationUpdates unregisters the one that requestLocationUpdates registered.
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Requests start of location updates.
     */
    public void requestLocationUpdates() {
        try {
            Log.i(TAG, "Starting location updates");
            // The requesting flag is set before the call, and the catch clears it again if the
            // missing permission causes a SecurityException.
            LocationRequestHelper.setRequesting(this, true);
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, getPendingIntent());
        } catch (SecurityException e) {
            LocationRequestHelper.setRequesting(getApplicationContext(), false);
            e.printStackTrace();
        }
    }

    /**
     * Requests removal of location updates.
     */
    public void removeLocationUpdates(View view) {
        Log.i(TAG, "Removing location updates");
        // When the client is missing or disconnected, this returns before the requesting flag is
        // cleared.
        if(mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            return;
        }
        LocationRequestHelper.setRequesting(getApplicationContext(), false);
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, getPendingIntent());
    }

    @Override
    public void onConnected(@Nullable Bundle connectionHint) {
        Log.i(TAG, "GoogleApiClient connected");
        // With tracking on, updates start once both the request and a connected client exist.
        // Otherwise buildGoogleApiClient is called, which creates the missing request on the
        // existing client.
        if(accountManager.getTracking()) {
            if(mLocationRequest != null && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                requestLocationUpdates();
            } else if(mGoogleApiClient != null) {
                buildGoogleApiClient();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost for some reason.
        Log.w(TAG, "Connection suspended: Error code: " + cause);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        // An unresolvable error has occurred and a connection to Google APIs could not be
        // established.
        Log.w(TAG, "Exception while connecting to Google Play services: " +
                result.getErrorMessage());
    }

    @Override
    public void onSendInvite(String email, String name) {
        // On success the user list is reloaded and the fragment notified, but only if the users
        // fragment is attached. Errors are only logged.
        addDisposable(api.inviteUser(email, name)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    UsersFragment fragment = (UsersFragment) getSupportFragmentManager().findFragmentByTag(FragmentType.USERS.name());
                    if(fragment != null) {
                        loadUsers();
                        fragment.onInviteSent();
                    }
                }, e -> {
                    Log.e("Error", e.toString());
                })
        );
    }

    @Override
    public void onRemoveInvite(final String id) {
        // Follows the same pattern as onSendInvite: reload users and notify the fragment on
        // success, log on error.
        addDisposable(api.deleteInvite(id)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    UsersFragment fragment = (UsersFragment) getSupportFragmentManager().findFragmentByTag(FragmentType.USERS.name());
                    if(fragment != null) {
                        loadUsers();
                        fragment.onInviteRemoved();
                    }
                }, e -> {
                    Log.e("Error", e.toString());
                })
        );
    }

    @Override
    public void onDisassociateUser(String email) {
        // On success, reloads the user list and tells the users fragment that the user was
        // disassociated.
        addDisposable(api.disassociateUser(email)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    UsersFragment fragment = (UsersFragment) getSupportFragmentManager().findFragmentByTag(FragmentType.USERS.name());
                    if(fragment != null) {
                        loadUsers();
                        fragment.onUserDisassociated();
                    }
                }, e -> {
                    Log.e("Error", e.toString());
                })
        );
    }

    @Override
    public void onLinkAccountAsUser() {
        addDisposable(api.linkAccount()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Linking reuses the fragment's invite-sent callback after reloading users.
                    UsersFragment fragment = (UsersFragment) getSupportFragmentManager().findFragmentByTag(FragmentType.USERS.name());
                    if(fragment != null) {
                        loadUsers();
                        fragment.onInviteSent();
                    }
                }, e -> {
                    Log.e("Error", e.toString());
                })
        );
    }

    private void loadInvitesForClock(GetUsersResponse response) {
        addDisposable(api.getInvitesForClock().subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(invitesResponse -> {
                    UsersFragment fragment = (UsersFragment) getSupportFragmentManager().findFragmentByTag(FragmentType.USERS.name());
                    if(fragment != null) {
                        // Combines the users from the earlier getUsers response, captured by this
                        // lambda, with the invite map from this response.
                        fragment.addUsers(response.getUsers(), invitesResponse.idToInviteMap());
                    }
                }, e -> {
                    Log.e("Error", e.toString());
                })
        );
    }

    @Override
    public void onToggleTracking(boolean newValue) {
        // Location updates are started or stopped locally right away, before the server confirms
        // the new tracking value.
        if(newValue) {
            if(mLocationRequest != null && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                requestLocationUpdates();
            } else if(mGoogleApiClient != null) {
                buildGoogleApiClient();
            }
        } else {
            removeLocationUpdates(findViewById(R.id.setup_fragment_container));
        }

        addDisposable(api.toggleTracking(newValue)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // The user record returned by the server is stored, and the profile fragment
                    // is refreshed so it shows the updated tracking state.
                    VeltaLiaEncryptionManager.getInstance(this).storeUser(response.getResponse());
                    ProfileFragment fragment = (ProfileFragment) getSupportFragmentManager().findFragmentByTag(FragmentType.PROFILE.name());
                    if(fragment != null) {
                        fragment.refresh();
                    }
                }, e -> {
                    Log.e("Error", e.toString());
                })
        );
    }

    /**
     * getLastLocation needs fine or coarse permission and a connected client, so this returns
     * when neither permission is granted or the client is not connected. Api drops a null location.
     */
    @Override
    public void onUpdateLocation() {
        if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if(mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            return;
        }
        android.location.Location location = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient);
        Api.getInstance(getApplicationContext()).sendLocationToServer(location);
    }

    /**
     * Expects currentDialog to have been set by openNewLocationDialog. The list reloads whatever
     * the result, and the toast shows only when saved is true.
     */
    @Override
    public void onSaveLocation(NewLocationDialog.Result result, boolean saved) {
        currentDialog.dismiss();
        loadLocations();
        if(saved) {
            Toast.makeText(this, "Saved!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSelectLocation(com.veltalia.stataclockapp.model.Location location) {
        // Any earlier dialog opened by this activity is closed before the confirmation is shown.
        if(currentDialog != null) {
            currentDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete Location");
        builder.setMessage("Are you sure you want to delete this location?");
        // YES hands the chosen location to DeleteLocationListener, which deletes it and reloads
        // the list. NO only closes the dialog.
        builder.setPositiveButton("YES, DELETE IT.", new DeleteLocationListener(this, location));
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each constant's name is also the tag its fragment is registered under, so lookups and
     * creation use the same key.
     */
    public enum FragmentType {
        SETUP, USERS, PROFILE, LOCATIONS, ACCOUNT
    }
}
