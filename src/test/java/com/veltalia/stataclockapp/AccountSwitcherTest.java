/*
 * Drives the account switcher against the test clock service. One test gives an account a
 * membership, an administered clock and an invite, then goes through listing, accepting, switching
 * and registering a new clock. The other stops the service before the screen loads and checks
 * which empty-state views show.
 */
package com.veltalia.stataclockapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import clockservice.ClockService;

import com.veltalia.stataclockapp.helper.AccountManager;
import com.veltalia.stataclockapp.ui.join.SelectRoleActivity;
import com.veltalia.stataclockapp.ui.main.AccountSwitcherActivity;
import com.veltalia.stataclockapp.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class AccountSwitcherTest extends AppTestCase {

    /**
     * Finds a row by its clock_name text and fails with the clock name when no row matches.
     */
    private static View row(LinearLayout container, String clockName) {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (clockName.equals(((TextView) container.getChildAt(i).findViewById(R.id.clock_name)).getText().toString())) {
                return container.getChildAt(i);
            }
        }
        throw new AssertionError("No row for " + clockName);
    }

    @Test
    public void switcherListsInvitesAndClocksAcceptsMakesCurrentAndRegisters() {
        // fay holds hand 1 of SC-1001, administers SC-1002 and is invited to hand 4 of SC-1002;
        // logging in makes SC-1001 current, since storeAccount prefers user memberships.
        ClockService.Account fay = account("fay@family.test", "pw");
        ClockService.Slot own = member(fay, "SC-1001", 1);
        service.clocks.get("SC-1002").admins.add(fay.id);
        ClockService.Slot invited = hand("SC-1002", 4);
        invite("fay@family.test", invited);
        logIn("fay@family.test", "pw");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_switch_accounts));
        assertEquals(AccountSwitcherActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        AccountSwitcherActivity activity = Robolectric.buildActivity(AccountSwitcherActivity.class).setup().get();
        LinearLayout clocks = activity.findViewById(R.id.clock_memberships_container);
        LinearLayout invites = activity.findViewById(R.id.pending_invites_container);
        // Rows load asynchronously, so waitFor polls until both clocks (the membership and the
        // administered one) are listed; a single invite row is expected by then.
        waitFor(() -> clocks.getChildCount() == 2);
        assertEquals(1, invites.getChildCount());

        // The current clock's button reads "Current" and is disabled, and the administered clock's
        // row shows the admin's e-mail.
        Button current = row(clocks, "Family Clock").findViewById(R.id.toggle_active_clock);
        assertEquals("Current", current.getText().toString());
        assertFalse(current.isEnabled());
        assertEquals("fay@family.test", ((TextView) row(clocks, "Kitchen Clock").findViewById(R.id.admin_label)).getText().toString());

        AccountManager accountManager = AccountManager.getInstance(app);
        Button accept = invites.getChildAt(0).findViewById(R.id.accept_button);
        accept.performClick();
        // Acceptance ends with the button selected. The service then gives the invited slot to
        // fay, her first slot stays hers, and the accepted slot becomes the current user and
        // clock.
        waitFor(accept::isSelected);
        assertEquals(fay.id, invited.accountId);
        assertEquals(fay.id, own.accountId);
        assertEquals(invited.id, accountManager.getUserId());
        assertEquals("SC-1002", accountManager.getClockId());
        assertEquals("Kitchen Clock", accountManager.getClockName());

        // Choosing the clock fay administers makes it current as admin: the admin pin is stored
        // and no user is held.
        row(clocks, "Kitchen Clock").findViewById(R.id.toggle_active_clock).performClick();
        assertEquals("SC-1002", accountManager.getClockId());
        assertEquals("8765", accountManager.getAdminPin());
        assertNull(accountManager.getUser());

        activity.findViewById(R.id.register_new_clock).performClick();
        assertEquals(SelectRoleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedLoadShowsOnlyTheNoInvitesMessage() {
        ClockService.Account fay = account("fay@family.test", "pw");
        member(fay, "SC-1001", 1);
        logIn("fay@family.test", "pw");
        // Stopping the service after login makes every request from the switcher fail.
        service.stop();

        AccountSwitcherActivity activity = Robolectric.buildActivity(AccountSwitcherActivity.class).setup().get();
        View noInvites = activity.findViewById(R.id.no_pending_invites);
        // After the failure, the no-invites message shows while both the membership list and its
        // empty message stay hidden.
        waitFor(() -> noInvites.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.clock_memberships_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_clock_memberships).getVisibility());
    }
}
