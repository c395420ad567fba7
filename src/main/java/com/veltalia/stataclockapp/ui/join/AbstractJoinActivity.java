/*
 * Shared base for the join screens. Subclasses set their layout, then call findViews to get a main
 * content container and a progress bar, and call showProgress to swap between the two while a
 * request runs. goToWelcomeActivity ends the join flow by opening MainActivity and closing the
 * current screen.
 */
package com.veltalia.stataclockapp.ui.join;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.veltalia.stataclockapp.R;
import com.veltalia.stataclockapp.ui.main.MainActivity;

public class AbstractJoinActivity extends AppCompatActivity {
    protected View mainContainer;
    protected View progressBar;


    /**
     * Must run after setContentView, because findViewById only finds views in the inflated layout.
     * Otherwise both fields stay null and showProgress fails on them, so each subclass layout
     * needs views with these two ids.
     */
    protected void findViews() {
        mainContainer = findViewById(R.id.main_container);
        progressBar = findViewById(R.id.progress_bar);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    protected void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set at once and set again by the end listener. animate() returns the
            // same animator for a view, and setListener replaces its previous listener, so only
            // the latest call's listener sets the final state.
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
     * CLEAR_TOP finishes any activities above an existing MainActivity in the task, and finish()
     * removes this join screen so Back does not return to it.
     */
    protected void goToWelcomeActivity() {

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
