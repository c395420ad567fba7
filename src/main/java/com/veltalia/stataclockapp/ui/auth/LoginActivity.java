/*
 * Collects an e-mail and a password, checks that both are filled, and runs login or account
 * creation through Api off the main thread, getting the result back on it. A successful login
 * stores the account, the names and a current clock through storeAccount, while sign-up stores
 * only the new account id. Both then call goOn, which picks the next screen by whether a clock id
 * is stored. Failures go through requestFailed, and onStop disposes the request that is held.
 */
package com.veltalia.stataclockapp.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.veltalia.stataclockapp.R;
import com.veltalia.stataclockapp.api.Api;
import com.veltalia.stataclockapp.helper.AccountManager;
import com.veltalia.stataclockapp.helper.DisposableDisposer;
import com.veltalia.stataclockapp.model.Admin;
import com.veltalia.stataclockapp.model.LoginResponse;
import com.veltalia.stataclockapp.model.User;
import com.veltalia.stataclockapp.ui.join.AbstractJoinActivity;
import com.veltalia.stataclockapp.ui.join.SelectRoleActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The launcher: signs up or logs in. An account already logged in goes straight on, to the main
 * screen when a clock is stored, else to the role choice.
 */
public class LoginActivity extends AbstractJoinActivity {
    /**
     * Only the most recent request is held here, and onStop disposes it.
     */
    private Disposable requestDisposable;

    @BindView(R.id.email) EditText emailView;
    @BindView(R.id.password) EditText passwordView;
    @BindView(R.id.login_button) Button loginButton;
    @BindView(R.id.sign_up_button) Button signUpButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A stored login skips the layout entirely; the return is needed because the views below
        // are never bound on that path, so setting their listeners would fail.
        if (AccountManager.getInstance(this).userIsLoggedIn()) {
            goOn();
            return;
        }
        setContentView(R.layout.activity_login);
        findViews();
        ButterKnife.bind(this);

        // Both buttons run fieldsFilled first, so an empty field sends no request.
        loginButton.setOnClickListener(view -> {
            if (fieldsFilled()) {
                login(emailView.getText().toString(), passwordView.getText().toString());
            }
        });
        signUpButton.setOnClickListener(view -> {
            if (fieldsFilled()) {
                signUp(emailView.getText().toString(), passwordView.getText().toString());
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disposing keeps a response that arrives after the screen stopped from calling
        // showProgress, storeAccount or goOn.
        DisposableDisposer.dispose(requestDisposable);
    }

    private boolean fieldsFilled() {
        // Old errors are cleared first, and both fields are checked without stopping early, so
        // both can be flagged at once; with e-mail "" and password "x", only the e-mail gets an
        // error and the result is false.
        emailView.setError(null);
        passwordView.setError(null);
        boolean filled = true;
        if (TextUtils.isEmpty(emailView.getText().toString())) {
            filled = false;
            emailView.setError("E-mail Required");
        }
        if (TextUtils.isEmpty(passwordView.getText().toString())) {
            filled = false;
            passwordView.setError("Password Required");
        }
        return filled;
    }

    private void login(String email, String password) {
        showProgress(true);
        // The request runs on the computation scheduler and its result is observed on the main
        // thread, where views and Toasts can be touched.
        requestDisposable = Api.getInstance(this).login(this, email, password)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(response -> {
                showProgress(false);
                storeAccount(response.getResponse());
                goOn();
            }, e -> requestFailed(e, "Wrong e-mail or password"));
    }

    /**
     * Stores the account and names, and as the current clock the first user membership or else
     * the first admin one.
     */
    private void storeAccount(LoginResponse account) {
        // Account id and names go through static setters and the clock through the instance. User
        // memberships are checked before admin ones, so an account with both stores only the user.
        // "First" means first in the map's iteration order. With neither, no clock is stored and
        // goOn leads to the role choice.
        AccountManager accountManager = AccountManager.getInstance(this);
        AccountManager.setAccountId(this, account.getAccountId());
        AccountManager.setFirstName(this, account.getFirstName());
        AccountManager.setLastName(this, account.getLastName());
        if (account.getUsers() != null && !account.getUsers().isEmpty()) {
            User user = account.getUsers().values().iterator().next();
            accountManager.saveUser(this, user);
            // The user branch saves the user's clock name and id, while the admin branch saves the
            // admin's own name and id.
            accountManager.saveClock(this, user.getClockName(), user.getClockId(), account.getAccountId());
        } else if (account.getAdmins() != null && !account.getAdmins().isEmpty()) {
            Admin admin = account.getAdmins().values().iterator().next();
            accountManager.saveAdmin(this, admin);
            accountManager.saveClock(this, admin.getName(), admin.getId(), account.getAccountId());
        }
    }

    private void signUp(String email, String password) {
        showProgress(true);
        requestDisposable = Api.getInstance(this).createAccount(this, email, password)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(response -> {
                showProgress(false);
                // Only the new account's id is kept from the response, so no clock is stored and
                // goOn leads to SelectRoleActivity.
                AccountManager.setAccountId(this, response.getResponse().get$oid());
                goOn();
            }, e -> requestFailed(e, "Could not sign up with this e-mail"));
    }

    /**
     * Leaves the person logged out on this screen, with the message.
     */
    private void requestFailed(Throwable e, String message) {
        Log.e("Error", e.toString());
        // Logout runs for both login and sign-up failures; AuthTest expects no e-mail to stay
        // stored afterwards.
        Api.getInstance(this).logout(this);
        showProgress(false);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void goOn() {
        // A stored clock id alone decides the route; finish() in the other branch takes the login
        // screen off the back stack.
        if (AccountManager.getInstance(this).getClockId() != null) {
            goToWelcomeActivity();
        } else {
            startActivity(new Intent(this, SelectRoleActivity.class));
            finish();
        }
    }
}
