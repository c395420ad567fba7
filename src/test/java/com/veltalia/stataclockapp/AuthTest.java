/*
 * Covers the login screen's paths against the test clock service: sign-up, login with a user
 * membership, with only an administered clock or with no clock, refused requests, empty fields,
 * and skipping the form with a stored login followed by logout. Most tests create service data,
 * submit the form, then wait for the screen to finish or for a Toast.
 */
package com.veltalia.stataclockapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import clockservice.ClockService;

import com.veltalia.stataclockapp.helper.AccountManager;
import com.veltalia.stataclockapp.ui.auth.LoginActivity;
import com.veltalia.stataclockapp.ui.join.SelectRoleActivity;
import com.veltalia.stataclockapp.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class AuthTest extends AppTestCase {

    /**
     * Builds a fresh login screen, fills both fields and clicks the given button without waiting,
     * so each caller chooses what to wait for.
     */
    private LoginActivity submit(int button, String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.email, email);
        type(activity, R.id.password, password);
        activity.findViewById(button).performClick();
        return activity;
    }

    @Test
    public void signUpStoresTheNewAccountAndGoesToTheRoleChoice() {
        LoginActivity activity = submit(R.id.sign_up_button, "ann@family.test", "secret");
        // Sign-up stores no clock, so goOn leads to the role choice.
        waitFor(activity::isFinishing);

        assertEquals(SelectRoleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The service holds only this account, so the first value is it.
        ClockService.Account created = service.accounts.values().iterator().next();
        assertEquals("ann@family.test", created.email);
        // The service must end up with the app's hash of "secret", and no recorded query may carry
        // a pw= parameter.
        assertEquals(AccountManager.hashPassword(app, "secret"), created.pw);
        assertEquals(created.id, AccountManager.getInstance(app).getAccountId());
        assertFalse(service.queries.toString().contains("pw="));
    }

    @Test
    public void logInStoresAccountNamesAndTheFirstMembershipAsCurrentClock() {
        ClockService.Account ann = account("ann@family.test", "secret");
        ann.firstname = "Ann";
        ann.lastname = "Lee";
        // Hand 2 of SC-1001, whose name the test expects to be "Family Clock"; this slot's id
        // becomes the stored user id.
        ClockService.Slot slot = member(ann, "SC-1001", 2);

        Intent next = logIn("ann@family.test", "secret");

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        AccountManager accountManager = AccountManager.getInstance(app);
        assertEquals(ann.id, accountManager.getAccountId());
        assertEquals("Ann", accountManager.getFirstName(app));
        assertEquals("Lee", accountManager.getLastName(app));
        assertEquals("SC-1001", accountManager.getClockId());
        assertEquals("Family Clock", accountManager.getClockName());
        assertEquals(slot.id, accountManager.getUserId());
        // storeAccount took the user branch, so no admin is stored.
        assertFalse(accountManager.userIsAdmin());
        assertFalse(service.queries.toString().contains("pw="));
    }

    @Test
    public void logInWithOnlyAnOwnedClockStoresTheAdmin() {
        ClockService.Account bob = account("bob@family.test", "pw");
        // With no user slot, storeAccount falls through to the admin branch; the test expects
        // SC-1002 to be "Kitchen Clock" with pin "8765".
        service.clocks.get("SC-1002").admins.add(bob.id);

        logIn("bob@family.test", "pw");

        AccountManager accountManager = AccountManager.getInstance(app);
        assertTrue(accountManager.userIsAdmin());
        assertEquals("8765", accountManager.getAdminPin());
        assertEquals("SC-1002", accountManager.getClockId());
        assertEquals("Kitchen Clock", accountManager.getClockName());
        // The account is only an admin here, not a member.
        assertFalse(accountManager.userIsMember(app));
    }

    @Test
    public void logInWithoutAClockGoesToTheRoleChoice() {
        account("cy@family.test", "pw");
        // An account with no slot and no administered clock stores no clock id, so goOn starts
        // SelectRoleActivity.
        assertEquals(SelectRoleActivity.class.getName(), logIn("cy@family.test", "pw").getComponent().getClassName());
    }

    @Test
    public void refusedRequestsLeaveThePersonLoggedOutOnTheScreen() {
        account("ann@family.test", "secret");

        // A wrong password is refused: the login failure message shows, the screen stays open and
        // nothing is left stored.
        LoginActivity wrongPassword = submit(R.id.login_button, "ann@family.test", "wrong");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
        assertFalse(wrongPassword.isFinishing());
        assertFalse(AccountManager.getInstance(app).userIsLoggedIn());
        assertNull(AccountManager.getInstance(app).getEmail());

        ShadowToast.reset();
        // Signing up with an e-mail that already exists is refused as well, and the service still
        // holds one account.
        LoginActivity taken = submit(R.id.sign_up_button, "ann@family.test", "other");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Could not sign up with this e-mail", ShadowToast.getTextOfLatestToast());
        assertFalse(taken.isFinishing());
        assertEquals(1, service.accounts.size());
    }

    @Test
    public void emptyFieldsAreFlaggedAndNothingIsSent() {
        // No wait is needed: fieldsFilled stops the request before it starts, so both fields show
        // errors and nothing reaches the service.
        LoginActivity activity = submit(R.id.sign_up_button, "", "");

        assertNotNull(((EditText) activity.findViewById(R.id.email)).getError());
        assertNotNull(((EditText) activity.findViewById(R.id.password)).getError());
        assertTrue(service.accounts.isEmpty());
        assertNull(AccountManager.getInstance(app).getEmail());
    }

    @Test
    public void aStoredAccountSkipsTheLoginScreenAndLogOutReturnsToIt() {
        ClockService.Account ann = account("ann@family.test", "secret");
        member(ann, "SC-1001", 1);
        logIn("ann@family.test", "secret");

        // A second launch finds the stored login, so onCreate calls goOn and finishes without
        // showing the form.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Logout returns to LoginActivity, finishes the main screen and clears the login, the
        // clock and the user.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));

        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(AccountManager.getInstance(app).userIsLoggedIn());
        assertNull(AccountManager.getInstance(app).getClockId());
        assertNull(AccountManager.getInstance(app).getUser());
    }
}
