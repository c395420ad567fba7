/*
 * Checks that the launcher entry for the app's package resolves to LoginActivity, and that the
 * login screen inflates with its login and sign-up buttons.
 */
package com.veltalia.stataclockapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.veltalia.stataclockapp.ui.auth.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherTest extends AppTestCase {

    @Test
    public void launcherOpensTheLoginScreen() {
        assertTrue(app instanceof VeltaLiaApplication);
        // Limiting the intent to this package keeps any other launcher activity from matching.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        assertEquals(LoginActivity.class.getName(), launcher.activityInfo.name);

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.login_button));
        assertNotNull(activity.findViewById(R.id.sign_up_button));
    }
}
