/*
 * Lets a clock owner register a clock by entering its id and admin pin. The sign-up button checks
 * both fields, then registerClock calls the API while the progress bar shows. On success the id,
 * the pin, the returned name and an admin record are saved through VeltaLiaEncryptionManager, and
 * the app moves to MainActivity. The request's disposable is cancelled on pause and on stop.
 */
package com.veltalia.stataclockapp.ui.join;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.veltalia.stataclockapp.R;
import com.veltalia.stataclockapp.VeltaLiaEncryptionManager;
import com.veltalia.stataclockapp.api.Api;
import com.veltalia.stataclockapp.model.Admin;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class OwnerJoinActivity extends AbstractJoinActivity {
    private Disposable registerClockDisposable;

    @BindView(R.id.clock_id) EditText clockIdView;
    @BindView(R.id.admin_pin_number) EditText adminPinView;
    @BindView(R.id.sign_up_button) Button signupButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_join);
        findViews();
        ButterKnife.bind(this);

        signupButton.setOnClickListener(view -> {
            // Old errors are cleared first, so a field corrected since the last tap no longer
            // shows its message.
            clearErrors();
            String clockId = clockIdView.getText().toString();
            String adminPin = adminPinView.getText().toString();

            boolean hasError = false;
            // Both fields are checked before deciding, so an empty id and an empty pin show their
            // errors together.
            if (TextUtils.isEmpty(clockId)) {
                hasError = true;
                clockIdView.setError("Clock Id Required");
            }
            if (TextUtils.isEmpty(adminPin)) {
                hasError = true;
                adminPinView.setError("Admin Pin Required");
            }

            if (!hasError) {
                registerClock(clockId, adminPin);
            }
        });
    }

    private void clearErrors() {
        clockIdView.setError(null);
        adminPinView.setError(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        cleanup();
    }

    @Override
    protected void onStop() {
        super.onStop();
        cleanup();
    }

    private void registerClock(String clockId, String adminPin) {
        showProgress(true);
        registerClockDisposable = Api.getInstance(this).registerClock(this, clockId, adminPin)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(response -> {
                showProgress(false);
                // The clock id and pin saved here are the values the user typed; only the name
                // comes from the response.
                VeltaLiaEncryptionManager.getInstance(this).setVeltaLiaKey(clockId);
                VeltaLiaEncryptionManager.getInstance(this).setStataAdminPin(adminPin);
                VeltaLiaEncryptionManager.getInstance(this).setVeltaLiaName(response.getName());

                // The account id is read back from the manager, so the admin record uses whatever
                // account id the manager holds at this point.
                VeltaLiaEncryptionManager.getInstance(this).storeAdmin(Admin.fromData(clockId, adminPin,
                    VeltaLiaEncryptionManager.getInstance(this).getAccountId()));
                goToWelcomeActivity();
            }, e -> {
                Log.e("Error", e.toString());
                showProgress(false);
                // On failure nothing is stored and the fields keep their text, so the user can
                // retry.
                Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
            });
    }

    /**
     * Disposes only when a request exists and is still live, so onPause and onStop can both call
     * it.
     */
    private void cleanup() {
        if (registerClockDisposable != null && !registerClockDisposable.isDisposed()) {
            registerClockDisposable.dispose();
        }
    }
}
