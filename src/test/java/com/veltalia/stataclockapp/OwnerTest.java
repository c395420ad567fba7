/*
 * Tests the owner side of MainActivity for eve, admin of SC-1001, whose hand 1 is held by a
 * tracking member and whose hand 2 carries a pending invite. The Users tab lists one row per hand,
 * and clicking a row opens a dialog to invite someone, link the owner's own account, cancel an
 * invite or remove a member. Each action is checked against the service state and then against the
 * refreshed list. The Account tab saves the clock name, the owner's names and the password. The
 * static tabs() and rows() helpers are also used by MemberTest.
 */
package com.veltalia.stataclockapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import clockservice.ClockService;

import com.veltalia.stataclockapp.helper.AccountManager;
import com.veltalia.stataclockapp.ui.main.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class OwnerTest extends AppTestCase {
    private ClockService.Account eve;
    private ClockService.Slot live;
    private ClockService.Slot invited;
    private MainActivity activity;

    /**
     * Eve is made an admin before logging in, and the activity is built once here, so every test
     * starts on the same screen.
     */
    @Before
    public void ownerWithMembers() {
        eve = account("eve@family.test", "pw");
        service.clocks.get("SC-1001").admins.add(eve.id);
        live = member(account("kid@family.test", "kidpw"), "SC-1001", 1);
        // A tracking member makes hand 1's row read "Member Connected".
        live.tracking = true;
        invited = hand("SC-1001", 2);
        invite("gran@family.test", invited);
        logIn("eve@family.test", "pw");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the bottom navigation item ids in menu order.
     */
    static List<Integer> tabs(MainActivity activity) {
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            ids.add(menu.getItem(i).getItemId());
        }
        return ids;
    }

    /** Lays the list out and returns its rows' titles, in hand order. */
    static List<String> rows(RecyclerView list) {
        // A fixed 1080x1920 measure and layout makes the RecyclerView bind its children; without
        // it the child count can be zero.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.user_title);
            // Rows with no user title are location rows, so their name field is read instead; this
            // lets MemberTest reuse the helper.
            titles.add(title == null ? ((TextView) list.getChildAt(i).findViewById(R.id.location_name)).getText().toString()
                    : title.getText().toString());
        }
        return titles;
    }

    private RecyclerView usersList() {
        waitFor(() -> {
            RecyclerView list = activity.findViewById(R.id.users_recycler_view);
            return list != null && list.getAdapter() != null;
        });
        return activity.findViewById(R.id.users_recycler_view);
    }

    /**
     * Hands are numbered from 1 and rows from 0, so openHand(3) lays the list out and clicks child
     * 2.
     */
    private Dialog openHand(int hand) {
        RecyclerView list = usersList();
        rows(list);
        list.getChildAt(hand - 1).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void ownerSeesTheOwnerTabsAndTheHandsWithTheirMembersAndInvites() {
        assertEquals(Arrays.asList(R.id.navigation_users, R.id.navigation_setup, R.id.navigation_account), tabs(activity));
        assertEquals(R.id.navigation_users, ((BottomNavigationView) activity.findViewById(R.id.navigation)).getSelectedItemId());

        RecyclerView list = usersList();
        // Four hands give four rows: hand 1 tracked, hand 2 invited, hands 3 and 4 empty.
        assertEquals(Arrays.asList("Member Connected", "Invitation Pending", "No Member Connected", "No Member Connected"), rows(list));
        assertEquals("kid@family.test", ((TextView) list.getChildAt(0).findViewById(R.id.user_info)).getText().toString());
        assertEquals("gran@family.test", ((TextView) list.getChildAt(1).findViewById(R.id.user_info)).getText().toString());

        Menu actions = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
        // The Users tab hides the add-location and logout actions; the Account tab shows logout
        // and switch accounts.
        assertFalse(actions.findItem(R.id.action_add_location).isVisible() || actions.findItem(R.id.action_logout).isVisible());
        accountTab();
        assertTrue(actions.findItem(R.id.action_logout).isVisible() && actions.findItem(R.id.action_switch_accounts).isVisible());
    }

    @Test
    public void ownerInvitesAnEmailToAnEmptyHand() {
        Dialog dialog = openHand(3);
        ((EditText) dialog.findViewById(R.id.email)).setText("aunt@family.test");
        dialog.findViewById(R.id.invite_user_button).performClick();
        waitFor(() -> !dialog.isShowing());

        // The invite is stored under hand 3's slot id.
        ClockService.Invite invite = service.invites.get(hand("SC-1001", 3).id);
        assertEquals("aunt@family.test", invite.email);
        waitFor(() -> "Invitation Pending".equals(rows(usersList()).get(2)));
    }

    @Test
    public void ownerLinksOwnAccountToTheFirstFreeHand() {
        // The dialog is opened from hand 4, but the account lands on hand 3, the first empty one,
        // which is row index 2.
        Dialog dialog = openHand(4);
        dialog.findViewById(R.id.connect_my_device_button).performClick();
        waitFor(() -> !dialog.isShowing());

        assertEquals(eve.id, hand("SC-1001", 3).accountId);
        waitFor(() -> {
            // rows() is called on each poll so row 2 is bound again before its text is read.
            rows(usersList());
            return "eve@family.test".equals(((TextView) usersList().getChildAt(2).findViewById(R.id.user_info)).getText().toString());
        });
    }

    @Test
    public void ownerCancelsAPendingInvite() {
        Dialog dialog = openHand(2);
        assertEquals("gran@family.test", ((TextView) dialog.findViewById(R.id.user_to_remove)).getText().toString());
        dialog.findViewById(R.id.cancel_invite_button).performClick();
        waitFor(() -> !dialog.isShowing());

        assertTrue(service.invites.isEmpty());
        waitFor(() -> "No Member Connected".equals(rows(usersList()).get(1)));
    }

    @Test
    public void ownerRemovesAMemberFromAHand() {
        Dialog dialog = openHand(1);
        assertEquals("1", ((TextView) dialog.findViewById(R.id.hand_number)).getText().toString());
        dialog.findViewById(R.id.remove_user_button).performClick();
        waitFor(() -> !dialog.isShowing());

        // Removal clears both the slot's account and its email.
        assertNull(live.accountId);
        assertNull(live.email);
        waitFor(() -> "No Member Connected".equals(rows(usersList()).get(0)));
    }

    private View accountTab() {
        // Idling before and after the tab switch lets pending work finish and the account fragment
        // attach.
        shadowOf(Looper.getMainLooper()).idle();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_account);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.account_fragment_container);
    }

    @Test
    public void accountDetailsSaveClockNameNamesAndPassword() {
        View tab = accountTab();
        assertEquals("Family Clock", ((EditText) tab.findViewById(R.id.clock_name)).getText().toString());
        assertEquals("eve@family.test", ((EditText) tab.findViewById(R.id.email)).getText().toString());
        ((EditText) tab.findViewById(R.id.clock_name)).setText("Hall Clock");
        ((EditText) tab.findViewById(R.id.first_name)).setText("Eve");
        ((EditText) tab.findViewById(R.id.last_name)).setText("Stone");
        ((EditText) tab.findViewById(R.id.password)).setText("newpw");
        ((EditText) tab.findViewById(R.id.confirm_password)).setText("newpw");
        tab.findViewById(R.id.save_button).performClick();

        AccountManager accountManager = AccountManager.getInstance(app);
        // Waits until both the clock name and the first name are stored locally, then checks the
        // service side.
        waitFor(() -> "Hall Clock".equals(accountManager.getClockName()) && "Eve".equals(accountManager.getFirstName(app)));
        assertEquals("Hall Clock", service.clocks.get("SC-1001").name);
        assertEquals("Eve", eve.firstname);
        assertEquals("Stone", eve.lastname);
        // The service stores the output of hashPassword, and AccountManager keeps the same hash.
        assertEquals(AccountManager.hashPassword(app, "newpw"), eve.pw);
        assertEquals(eve.pw, AccountManager.getHashedPassword(app));
        assertEquals("Stone", accountManager.getLastName(app));
        // No recorded service query may contain the text "pw=".
        assertFalse(service.queries.toString().contains("pw="));
    }

    @Test
    public void mismatchedPasswordConfirmationSendsNothing() {
        View tab = accountTab();
        ((EditText) tab.findViewById(R.id.first_name)).setText("Eve");
        ((EditText) tab.findViewById(R.id.password)).setText("newpw");
        ((EditText) tab.findViewById(R.id.confirm_password)).setText("other");
        tab.findViewById(R.id.save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The confirm field gets an error and nothing is saved, not even the valid first name.
        assertNotNull(((EditText) tab.findViewById(R.id.confirm_password)).getError());
        assertNull(eve.firstname);
        assertFalse(eve.pw.equals(AccountManager.hashPassword(app, "newpw")));
    }
}
