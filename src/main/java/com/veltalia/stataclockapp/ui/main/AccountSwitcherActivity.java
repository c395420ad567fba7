/*
 * Shows the account's pending clock invites and its clock memberships, and lets the user accept an
 * invite or make another clock the stored current one. Each onResume empties the clock map and
 * both lists, shows the spinner, and zips the pending-invites and account requests into one
 * result. On the main thread that result is turned into invite rows and clock rows. Accepting an
 * invite runs its own request and marks that row's button as done. Every subscription goes into
 * one CompositeDisposable, which cleanup passes on for disposal on pause and on stop while hiding
 * the spinner.
 */
package com.veltalia.stataclockapp.ui.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.veltalia.stataclockapp.R;
import com.veltalia.stataclockapp.VeltaLiaEncryptionManager;
import com.veltalia.stataclockapp.api.Api;
import com.veltalia.stataclockapp.helper.AccountManager;
import com.veltalia.stataclockapp.helper.DisposableDisposer;
import com.veltalia.stataclockapp.model.AccountGetResponse;
import com.veltalia.stataclockapp.model.Admin;
import com.veltalia.stataclockapp.model.Invite;
import com.veltalia.stataclockapp.model.LoginResponse;
import com.veltalia.stataclockapp.model.PendingInvitesResponse;
import com.veltalia.stataclockapp.model.User;
import com.veltalia.stataclockapp.ui.join.SelectRoleActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountSwitcherActivity extends AppCompatActivity {

    // Model
    public class InvitesAndClocks {
        public PendingInvitesResponse pendingInvitesResponse;
        public AccountGetResponse accountGetResponse;

        /**
         * Used as the zip function through InvitesAndClocks::new, so one instance is built only
         * after both requests have emitted.
         */
        public InvitesAndClocks(PendingInvitesResponse pendingInvitesResponse, AccountGetResponse accountGetResponse) {
            this.pendingInvitesResponse = pendingInvitesResponse;
            this.accountGetResponse = accountGetResponse;
        }
    }

    /**
     * One row of the memberships list, built from either a user or an admin record. A user-built
     * clock sets user, userId and tracking and leaves admin, accountId and pin null. An
     * admin-built clock sets those three instead and leaves user and userId null.
     */
    public class Clock {
        public User user;
        public Admin admin;

        public String name;
        public String userId;
        public String clockId;
        public String accountId;
        public String adminEmail;
        public String pin;

        public boolean tracking;
    }

    // RX
    private CompositeDisposable compositeDisposable;

    // Network interface
    private Api api;
    private AccountManager accountManager;

    // Werkzeug
    private HashMap<String, Clock> clocksMap;

    // Views
    @BindView(R.id.pending_invites_container) LinearLayout pendingInvitesContainer;
    @BindView(R.id.no_pending_invites) TextView noPendingInvitesMessage;

    @BindView(R.id.clock_memberships_container) LinearLayout clockMembershipsContainer;
    @BindView(R.id.no_clock_memberships) TextView noClockMembershipsMessage;

    @BindView(R.id.register_new_clock) Button registerNewClockButton;

    @BindView(R.id.progress_bar) ProgressBar progressBar;
    /**
     * Hidden and faded out while progressBar is shown, and the reverse when it is hidden; see
     * showProgress.
     */
    @BindView(R.id.main_container) View mainContainer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_switcher);
        ButterKnife.bind(this);

        api = Api.getInstance(this);
        accountManager = AccountManager.getInstance(this);
        clocksMap = new HashMap<>();

        // The activity is not finished here, so coming back to it runs onResume and reloads both
        // lists.
        registerNewClockButton.setOnClickListener(v -> startActivity(new Intent(this, SelectRoleActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // inflateClocks only adds to the map and then renders every value, so entries from an
        // earlier load would reappear without this clear.
        clocksMap.clear();
        getPendingInvitesAndClocks();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause and onStop both call cleanup, so whichever runs first disposes requests started
        // before leaving the screen.
        cleanup();
    }

    @Override
    protected void onStop() {
        super.onStop();
        cleanup();
    }

    private void cleanup() {
        DisposableDisposer.disposeAll(compositeDisposable);
        showProgress(false);
    }

    private void getPendingInvitesAndClocks() {
        // Both inflate methods only add views, so the old rows are removed and both empty-state
        // messages hidden before a reload.
        clearPendingInvitesAndClocks();
        showProgress(true);
        // zipWith emits only once both requests have emitted. If either fails, the error branch
        // shows just the no-invites message, and the memberships section stays hidden from the
        // clear above.
        addDisposable(
                api.getPendingInvites()
                        .zipWith(api.getAccount(getApplicationContext()), InvitesAndClocks::new)
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                clocks -> {
                                    // A null invite list and an empty one both show the no-invites
                                    // message.
                                    if(clocks.pendingInvitesResponse.getInvites() != null && clocks.pendingInvitesResponse.getInvites().size() > 0) {
                                        inflateInvites(clocks.pendingInvitesResponse.getInvites());
                                    } else {
                                        noPendingInvitesMessage.setVisibility(View.VISIBLE);
                                    }

                                    // Only a null response is handled here. A response with no
                                    // users and no admins reaches the child-count check at the end
                                    // of inflateClocks instead.
                                    if(clocks.accountGetResponse.getResponse() != null) {
                                        inflateClocks(clocks.accountGetResponse.getResponse());
                                    } else {
                                        noClockMembershipsMessage.setVisibility(View.VISIBLE);
                                    }
                                    showProgress(false);
                                },
                                throwable -> {
                                    Log.e("Error", throwable.toString());
                                    showProgress(false);
                                    noPendingInvitesMessage.setVisibility(View.VISIBLE);
                                }
                        )
        );
    }

    private void inflateInvites(ArrayList<Invite> invites) {
        pendingInvitesContainer.setVisibility(View.VISIBLE);
        for(Invite pendingInvite: invites) {
            ViewGroup pendingInviteEntry = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.include_partial_invite, pendingInvitesContainer, false);
            ((TextView) pendingInviteEntry.findViewById(R.id.clock_name)).setText(pendingInvite.getName());
            ((TextView) pendingInviteEntry.findViewById(R.id.email)).setText(pendingInvite.getEmail());
            // The clock ID tag is how acceptInvite finds this row again with findViewWithTag.
            pendingInviteEntry.setTag(pendingInvite.getClockId());
            pendingInviteEntry.findViewById(R.id.accept_button).setOnClickListener(v -> {
                // The selected state is set by acceptInvite after a successful accept, so further
                // taps on an accepted invite do nothing.
                if(!pendingInviteEntry.findViewById(R.id.accept_button).isSelected()) acceptInvite(pendingInvite.getClockId(), pendingInvite.getId());
            });
            pendingInvitesContainer.addView(pendingInviteEntry);
        }
    }

    /**
     * Merges users and admins into clocksMap keyed by clock ID, then inflates one row per map
     * entry.
     */
    private void inflateClocks(LoginResponse response) {
        // Add all clocks for which a user exists
        for(User user : response.getUsers().values()) {
            Clock clock = new Clock();
            clock.userId = user.getId();
            clock.name = user.getClockName();
            clock.clockId = user.getClockId();
            clock.adminEmail = user.getClockAdmin();
            clock.user = user;
            clock.tracking = user.isTracking();
            // put replaces any earlier entry, so if two users share a clock ID only the last one
            // iterated is kept.
            clocksMap.put(clock.clockId, clock);
        }

        // Add all clocks for which an admin exists.
        for(Admin admin: response.getAdmins().values()) {
            Clock clock = new Clock();
            clock.name = admin.getName();
            // For admin rows the admin's own ID serves as the clock ID, which is what matches it
            // against user rows.
            clock.clockId = admin.getId();
            // The admin email shown for admin rows is the stored account email, not a value from
            // the admin record.
            clock.adminEmail = accountManager.getEmail();
            clock.admin = admin;
            clock.accountId = admin.getAccountId();
            clock.pin = admin.getAdminPin();
            // User entries take precedence. With a user for clock "c1" and an admin whose ID is
            // "c1", only the user-built row is shown, and its Clock has no admin or pin.
            if(!clocksMap.containsKey(admin.getId())) {
                clocksMap.put(clock.clockId, clock);
            }
        }

        // HashMap iteration order decides the row order, not the order of the response.
        for(Clock clock: clocksMap.values()) {
            ViewGroup clockEntry = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.include_clock, clockMembershipsContainer, false);
            ((TextView) clockEntry.findViewById(R.id.clock_name)).setText(clock.name);
            ((TextView) clockEntry.findViewById(R.id.admin_label)).setText(clock.adminEmail);
            clockEntry.setTag(clock.clockId);
            Button activateButton = clockEntry.findViewById(R.id.toggle_active_clock);
            // The clock matching the stored clock ID is labelled Current and disabled, and only
            // the other rows get a click listener.
            if(clock.clockId.equals(accountManager.getClockId())) {
                activateButton.setText("Current");
                activateButton.setEnabled(false);
            } else {
                activateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stored members are cleared first, so after a switch only the chosen
                        // clock's user and/or admin remain. The list is not reloaded here, so the
                        // Current label moves only on the next onResume.
                        accountManager.clearAllMembers();
                        if (clock.user != null) {
                            accountManager.saveUser(AccountSwitcherActivity.this, clock.user);
                        }
                        if (clock.admin != null) {
                            accountManager.saveAdmin(AccountSwitcherActivity.this, clock.admin);
                        }
                        accountManager.saveClock(AccountSwitcherActivity.this, clock.name, clock.clockId, clock.adminEmail);
                    }
                });
            }
            clockMembershipsContainer.addView(clockEntry);
        }

        // The container was emptied before the load, so this count is just the rows added above.
        // It is zero when the response has no users and no admins.
        if(clockMembershipsContainer.getChildCount() > 0 ) {
            clockMembershipsContainer.setVisibility(View.VISIBLE);
        } else {
            noClockMembershipsMessage.setVisibility(View.VISIBLE);
        }
    }

    private void acceptInvite(String clockId, String inviteId) {
        showProgress(true);
        addDisposable(
                api.acceptInvite(this, clockId, inviteId)
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                acceptInviteResponse -> {
                                    // On success the returned clock ID, a user built from the
                                    // response and the clock name are all stored. The accepted
                                    // clock appears under memberships only on the next reload.
                                    VeltaLiaEncryptionManager.getInstance(this).setVeltaLiaKey(acceptInviteResponse.getResponse().getClockId());
                                    VeltaLiaEncryptionManager.getInstance(this).storeUser(User.fromAcceptedResponse(acceptInviteResponse.getResponse()));
                                    accountManager.setClockName(this, acceptInviteResponse.getResponse().getClockName());
                                    // Finds the invite row through the clock ID tag set in
                                    // inflateInvites.
                                    Button acceptButton = pendingInvitesContainer.findViewWithTag(clockId).findViewById(R.id.accept_button);
                                    acceptButton.setSelected(true);
                                    acceptButton.setText(getString(R.string.done));
                                    showProgress(false);
                                },
                                throwable -> {
                                    Log.e("Error", throwable.toString());
                                    showProgress(false);
                                    Toast.makeText(this, "Error accepting invite", Toast.LENGTH_LONG).show();
                                }
                        )
        );
    }

    private void clearPendingInvitesAndClocks() {
        pendingInvitesContainer.setVisibility(View.GONE);
        pendingInvitesContainer.removeAllViews();
        noPendingInvitesMessage.setVisibility(View.GONE);

        clockMembershipsContainer.setVisibility(View.GONE);
        clockMembershipsContainer.removeAllViews();
        noClockMembershipsMessage.setVisibility(View.GONE);
    }

    /**
     * Crossfades mainContainer and progressBar. Visibility is set before the fade and set again in
     * onAnimationEnd.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    protected void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mainContainer.setVisibility(show ? View.GONE : View.VISIBLE);
            mainContainer.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mainContainer.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            progressBar.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            mainContainer.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The composite is created on first use, so cleanup can receive null when no request has been
     * started yet.
     */
    private void addDisposable(Disposable disposable) {
        if(compositeDisposable == null) {
            compositeDisposable = new CompositeDisposable();
        }

        compositeDisposable.add(disposable);
    }
}
