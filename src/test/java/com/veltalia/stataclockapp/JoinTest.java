/*
 * Drives the join flow in Robolectric for a logged-in account: picking a role, accepting a pending
 * invite as a member, and registering a clock as its owner with a clock ID and admin PIN. Each
 * test builds the activity, acts through its views, then checks two things: the shared service
 * state from AppTestCase (slots, invites, clock admins) and what AccountManager stored on the
 * device. Results that appear after the click are polled with waitFor before any assertion reads
 * them.
 */
package com.veltalia.stataclockapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import clockservice.ClockService;

import com.veltalia.stataclockapp.helper.AccountManager;
import com.veltalia.stataclockapp.ui.join.MemberJoinActivity;
import com.veltalia.stataclockapp.ui.join.OwnerJoinActivity;
import com.veltalia.stataclockapp.ui.join.SelectRoleActivity;
import com.veltalia.stataclockapp.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class JoinTest extends AppTestCase {
    /**
     * The account created before each test; its id is what slot.accountId and the clock's admin
     * set are compared against.
     */
    private ClockService.Account dan;

    /**
     * Runs before every test, so each screen opens with dan already signed in.
     */
    @Before
    public void signedUp() {
        dan = account("dan@family.test", "pw");
        logIn("dan@family.test", "pw");
    }

    @Test
    public void roleChoiceOpensTheMemberOrOwnerScreen() {
        SelectRoleActivity activity = Robolectric.buildActivity(SelectRoleActivity.class).setup().get();
        activity.findViewById(R.id.member_button).performClick();
        // getNextStartedActivity removes the intent it returns, so the second check below sees
        // only the intent from the owner click.
        assertEquals(MemberJoinActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.owner_button).performClick();
        assertEquals(OwnerJoinActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void memberAcceptsAPendingInviteAndEnters() {
        // Invites dan's email to this slot so the member screen has exactly one pending invite to
        // list.
        ClockService.Slot slot = hand("SC-1001", 3);
        invite("dan@family.test", slot);

        MemberJoinActivity activity = Robolectric.buildActivity(MemberJoinActivity.class).setup().get();
        LinearLayout invites = activity.findViewById(R.id.pending_invites_container);
        waitFor(() -> invites.getChildCount() == 1);
        assertEquals("Family Clock", ((TextView) invites.getChildAt(0).findViewById(R.id.clock_name)).getText().toString());

        Button accept = invites.getChildAt(0).findViewById(R.id.accept_button);
        accept.performClick();
        // The accept button turning selected marks the finished request; the assertions below are
        // only valid after it.
        waitFor(accept::isSelected);

        assertEquals("Done", accept.getText().toString());
        // Accepting binds the slot to dan and consumes the invite; note the locally stored user id
        // is the slot's id, not dan's account id.
        assertEquals(dan.id, slot.accountId);
        assertTrue(service.invites.isEmpty());
        AccountManager accountManager = AccountManager.getInstance(app);
        assertEquals(slot.id, accountManager.getUserId());
        assertEquals("SC-1001", accountManager.getClockId());
        assertEquals("Family Clock", accountManager.getClockName());

        activity.findViewById(R.id.enter_button).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void memberWithoutInvitesSeesTheMessage() {
        MemberJoinActivity activity = Robolectric.buildActivity(MemberJoinActivity.class).setup().get();
        View message = activity.findViewById(R.id.no_pending_invites);
        // With no invites the container stays empty and the message view becomes visible once the
        // screen has its result.
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.pending_invites_container)).getChildCount());
    }

    /**
     * Fills in the clock ID and PIN and taps sign up, but does not wait, so each caller picks its
     * own wait (finishing, a toast, or none for validation).
     */
    private OwnerJoinActivity register(String clockId, String pin) {
        OwnerJoinActivity activity = Robolectric.buildActivity(OwnerJoinActivity.class).setup().get();
        type(activity, R.id.clock_id, clockId);
        type(activity, R.id.admin_pin_number, pin);
        activity.findViewById(R.id.sign_up_button).performClick();
        return activity;
    }

    @Test
    public void ownerRegistersAClockAndGoesToTheMainScreen() {
        OwnerJoinActivity activity = register("SC-1002", "8765");
        // The activity finishing is the sign that registration succeeded.
        waitFor(activity::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(service.clocks.get("SC-1002").admins.contains(dan.id));
        AccountManager accountManager = AccountManager.getInstance(app);
        assertTrue(accountManager.userIsAdmin());
        assertEquals("SC-1002", accountManager.getClockId());
        // The name comes from clock SC-1002 in the service state, not from anything typed here.
        assertEquals("Kitchen Clock", accountManager.getClockName());
    }

    @Test
    public void ownerRegistrationIsRefusedForAWrongPinOrUnknownClock() {
        // Two failing attempts: a known clock with the wrong PIN, and an unknown clock with the
        // right PIN.
        for (String[] attempt : new String[][] {{"SC-1002", "0000"}, {"SC-9999", "8765"}}) {
            // Resetting first makes the wait below see this attempt's toast rather than the one
            // left by the previous pass.
            ShadowToast.reset();
            OwnerJoinActivity activity = register(attempt[0], attempt[1]);
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertFalse(activity.isFinishing());
        }
        // Neither refused attempt may have added an admin to SC-1002.
        assertTrue(service.clocks.get("SC-1002").admins.isEmpty());
    }

    @Test
    public void ownerEmptyFieldsAreFlaggedAndNothingIsSent() {
        // Empty fields are rejected in the form itself, so the checks run at once with no wait:
        // both fields carry an error and no clock ID is stored.
        OwnerJoinActivity activity = register("", "");
        assertNotNull(((EditText) activity.findViewById(R.id.clock_id)).getError());
        assertNotNull(((EditText) activity.findViewById(R.id.admin_pin_number)).getError());
        assertNull(AccountManager.getInstance(app).getClockId());
        assertFalse(activity.isFinishing());
    }
}
