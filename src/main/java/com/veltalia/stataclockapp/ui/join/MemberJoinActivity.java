/*
 * Lists the invites waiting for the signed-in user and lets them accept each one. Every resume
 * clears the list, shows the progress bar and fetches invites, then either fills the container
 * with one row per invite or shows the empty message. Accepting a row calls the API, saves the
 * clock key, user and clock name from the response, and marks that row done. The enter button then
 * moves on to MainActivity. Both requests are held as disposables that cleanup cancels on pause,
 * on stop and before each new fetch.
 */
package com.veltalia.stataclockapp.ui.join;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.veltalia.stataclockapp.R;
import com.veltalia.stataclockapp.VeltaLiaEncryptionManager;
import com.veltalia.stataclockapp.api.Api;
import com.veltalia.stataclockapp.helper.AccountManager;
import com.veltalia.stataclockapp.model.Invite;
import com.veltalia.stataclockapp.model.User;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class MemberJoinActivity extends AbstractJoinActivity {

    @BindView(R.id.pending_invites_container) LinearLayout pendingInvitesContainer;
    @BindView(R.id.no_pending_invites) TextView noPendingInvitesMessage;
    @BindView(R.id.enter_button) Button button;

    private Api api;
    /**
     * Held so cleanup can cancel the request before its callback updates the views.
     */
    private Disposable acceptInviteDisposable;
    private Disposable getPendingInvitesDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_join);
        findViews();
        ButterKnife.bind(this);

        api = Api.getInstance(this);

        button.setOnClickListener(view -> {
           goToWelcomeActivity();
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen rebuilds the list from the server
        // instead of keeping old rows.
        getPendingInvites();
    }

    @Override
    protected void onStop() {
        super.onStop();
        cleanup();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // cleanup runs in both onPause and onStop, and the isDisposed checks make the second call
        // do nothing.
        cleanup();
    }

    private void clearPendingInvites() {
        pendingInvitesContainer.setVisibility(View.GONE);
        pendingInvitesContainer.removeAllViews();
        noPendingInvitesMessage.setVisibility(View.GONE);
    }

    protected void getPendingInvites() {
        clearPendingInvites();
        showProgress(true);
        // Cancels any earlier fetch and any pending accept, so an older response cannot add rows
        // after the list was cleared.
        cleanup();
        getPendingInvitesDisposable = api.getPendingInvites()
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(response -> {
                // A null list and an empty list both count as no invites and show the message.
                if (response.getInvites() != null && response.getInvites().size() > 0) {
                    inflateInvites(response.getInvites());
                } else {
                    noPendingInvitesMessage.setVisibility(View.VISIBLE);
                }
                showProgress(false);
            }, e -> {
                Log.e("Error", e.toString());
                showProgress(false);
                // The user sees a failed fetch the same way as an empty list.
                noPendingInvitesMessage.setVisibility(View.VISIBLE);
            });
    }

    private void inflateInvites(ArrayList<Invite> invites) {
        pendingInvitesContainer.setVisibility(View.VISIBLE);

        for (Invite invite : invites) {
            // Inflated with attachToRoot false, so the row gets the container's layout params but
            // joins the container only through the addView below.
            ViewGroup container = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.include_partial_invite, pendingInvitesContainer, false);
            ((TextView) container.findViewById(R.id.clock_name)).setText(invite.getName());
            ((TextView) container.findViewById(R.id.email)).setText(invite.getEmail());
            // acceptInvite finds this row again by the clock id tag, and findViewWithTag returns
            // the first row that carries that id.
            container.setTag(invite.getClockId());

            container.findViewById(R.id.accept_button).setOnClickListener(view -> {
                // A selected button marks an invite as already accepted, so further taps send
                // nothing.
                if (!container.findViewById(R.id.accept_button).isSelected()) {
                    acceptInvite(invite.getClockId(), invite.getId());
                }
            });

            pendingInvitesContainer.addView(container);
        }
    }

    private void acceptInvite(String clockId, String inviteId) {
        showProgress(true);
        acceptInviteDisposable = api.acceptInvite(this, clockId, inviteId)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(response -> {
                // The key, user and clock name all come from the accept response, not from the
                // invite, and are saved before the row is marked done.
                VeltaLiaEncryptionManager.getInstance(this).setVeltaLiaKey(response.getResponse().getClockId());
                VeltaLiaEncryptionManager.getInstance(this).storeUser(User.fromAcceptedResponse(response.getResponse()));
                AccountManager.getInstance(this).setClockName(this, response.getResponse().getClockName());
                Button button = pendingInvitesContainer.findViewWithTag(clockId).findViewById(R.id.accept_button);
                button.setSelected(true);
                button.setText(getString(R.string.done));
                showProgress(false);
            }, e -> {
                Log.e("Error", e.toString());
                showProgress(false);
                // On failure the button stays unselected, so the user can tap accept again.
                Toast.makeText(this, "Error accepting invite", Toast.LENGTH_LONG).show();
        });
    }

    protected void cleanup() {
        if (acceptInviteDisposable != null && !acceptInviteDisposable.isDisposed()) {
            acceptInviteDisposable.dispose();
        }
        if (getPendingInvitesDisposable != null && !getPendingInvitesDisposable.isDisposed()) {
            getPendingInvitesDisposable.dispose();
        }
    }

}
