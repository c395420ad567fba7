/*
 * Tests the member side of MainActivity for kid, who holds hand 1 of SC-1001, with location
 * permissions granted and the GPS provider on. It covers the tabs for a member and for an account
 * that is also an admin; the tracking switch, which drives both the slot's tracking flag and GPS
 * update requests; location sends into service.geo; and the Locations tab, where saved places are
 * listed, added through a dialog and deleted. main() and locationsTab() build the screen and wait
 * until it is usable, and place() writes saved places straight into the service state.
 */
package com.veltalia.stataclockapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import clockservice.ClockService;

import com.seatgeek.placesautocomplete.PlacesAutocompleteTextView;
import com.veltalia.stataclockapp.helper.AccountManager;
import com.veltalia.stataclockapp.helper.LocationRequestHelper;
import com.veltalia.stataclockapp.ui.main.MainActivity;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

public class MemberTest extends AppTestCase {
    private ClockService.Account kid;
    private ClockService.Slot slot;
    /**
     * Kept so tests can inspect registered GPS update intents, set a last known location and
     * simulate new fixes.
     */
    private ShadowLocationManager locationManager;

    /**
     * Permissions and the GPS provider are set before logIn and before any test builds a
     * MainActivity.
     */
    @Before
    public void memberWithLocationOn() {
        kid = account("kid@family.test", "pw");
        slot = member(kid, "SC-1001", 1);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setLocationEnabled(true);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        logIn("kid@family.test", "pw");
    }

    /**
     * Idling the main looper lets work posted during setup run before the test reads any view.
     */
    private MainActivity main() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * A GPS fix stamped with the current time; all other Location fields keep their defaults.
     */
    private static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void memberAndBothRolesGetTheirTabs() {
        MainActivity member = main();
        // A plain member gets three tabs with Profile selected.
        assertEquals(Arrays.asList(R.id.navigation_profile, R.id.navigation_locations, R.id.navigation_account), OwnerTest.tabs(member));
        assertEquals(R.id.navigation_profile, ((BottomNavigationView) member.findViewById(R.id.navigation)).getSelectedItemId());

        // Storing an admin PIN locally turns the same login into member plus owner, so a freshly
        // built activity shows five tabs, still opening on Profile.
        AccountManager.setAdminPin(app, "4321");
        MainActivity both = main();
        assertEquals(Arrays.asList(R.id.navigation_profile, R.id.navigation_locations, R.id.navigation_users,
                R.id.navigation_setup, R.id.navigation_account), OwnerTest.tabs(both));
        assertEquals(R.id.navigation_profile, ((BottomNavigationView) both.findViewById(R.id.navigation)).getSelectedItemId());
    }

    @Test
    public void trackingSwitchTurnsServerTrackingAndLocationUpdatesOnAndOff() {
        MainActivity activity = main();
        SwitchCompat tracking = activity.findViewById(R.id.location_enabled_switch);
        TextView status = activity.findViewById(R.id.status_view);
        assertEquals("Family Clock", ((TextView) activity.findViewById(R.id.clock_name)).getText().toString());
        assertEquals("Off", status.getText().toString());

        // First click turns tracking on; the status reads Connected once the server flag and the
        // local request are both set.
        tracking.performClick();
        waitFor(() -> "Connected".equals(status.getText().toString()));
        assertTrue(slot.tracking);
        assertTrue(AccountManager.getInstance(app).getTracking());
        assertTrue(LocationRequestHelper.getRequesting(app));
        // Exactly one GPS update request is registered, as a pending intent.
        assertEquals(1, locationManager.getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).size());

        // Second click turns everything off; the no-argument call checks that no provider has any
        // request left.
        tracking.performClick();
        waitFor(() -> "Off".equals(status.getText().toString()));
        assertFalse(slot.tracking);
        assertFalse(LocationRequestHelper.getRequesting(app));
        assertTrue(locationManager.getLocationUpdatePendingIntents().isEmpty());
    }

    @Test
    public void updateLocationSendsTheLastKnownLocation() {
        // The last known fix is set before the activity exists, and clicking update sends it; geo
        // stores coordinates as strings, so they are parsed and compared within 1e-9.
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(51.5, -0.12));
        MainActivity activity = main();
        activity.findViewById(R.id.update_location_button).performClick();

        waitFor(() -> service.geo.containsKey(kid.id));
        assertEquals(51.5, Double.parseDouble(service.geo.get(kid.id).values.get("lat")), 1e-9);
        assertEquals(-0.12, Double.parseDouble(service.geo.get(kid.id).values.get("lon")), 1e-9);
    }

    @Test
    public void updateLocationWithoutAConnectedLocationClientSendsNothing() {
        // Removing the location system service from the base context leaves the activity without a
        // LocationManager.
        ShadowContextImpl phone = Shadow.extract(app.getBaseContext());
        phone.removeSystemService(Context.LOCATION_SERVICE);
        MainActivity activity = main();
        activity.findViewById(R.id.update_location_button).performClick();
        // Nothing is expected to arrive, so the test idles once instead of polling, then checks
        // that geo is still empty.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.geo.isEmpty());
    }

    @Test
    public void backgroundLocationUpdatesReachTheService() {
        main().findViewById(R.id.location_enabled_switch).performClick();
        // Waiting for both the server flag and a registered GPS intent matters: a simulated fix
        // sent before the request exists would reach no receiver.
        waitFor(() -> slot.tracking && !locationManager.getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty());

        locationManager.simulateLocation(location(48.85, 2.35));

        waitFor(() -> service.geo.containsKey(kid.id));
        assertEquals(48.85, Double.parseDouble(service.geo.get(kid.id).values.get("lat")), 1e-9);
    }

    /**
     * Nested maps are created on demand and keyed by slot id, then type, then name; LinkedHashMap
     * keeps insertion order.
     */
    private ClockService.Place place(String type, String name, String address) {
        ClockService.Place place = new ClockService.Place();
        place.name = name;
        place.add = address;
        service.places.computeIfAbsent(slot.id, k -> new LinkedHashMap<>()).computeIfAbsent(type, k -> new LinkedHashMap<>()).put(name, place);
        return place;
    }

    /**
     * Selecting the tab creates the list later, so the view is looked up again after the wait
     * instead of being kept from inside it.
     */
    private RecyclerView locationsTab(MainActivity activity) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_locations);
        waitFor(() -> {
            RecyclerView list = activity.findViewById(R.id.locations);
            return list != null && list.getAdapter() != null;
        });
        return activity.findViewById(R.id.locations);
    }

    @Test
    public void locationsListShowsSavedPlacesWithTheirTypeIcon() {
        place("home", "Home", "1 Main St");
        RecyclerView list = locationsTab(main());

        assertEquals(Arrays.asList("Home"), OwnerTest.rows(list));
        assertEquals("1 Main St", ((TextView) list.getChildAt(0).findViewById(R.id.location_address)).getText().toString());
        ImageView icon = list.getChildAt(0).findViewById(R.id.location_icon);
        // A place of type home gets its icon from R.drawable.home.
        assertEquals(R.drawable.home, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void addLocationPicksAnAddressNamesItAndTakesATypeFromTheClock() {
        MainActivity activity = main();
        RecyclerView list = locationsTab(activity);
        MenuItem add = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_add_location);
        assertTrue(add.isVisible());
        activity.onOptionsItemSelected(add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        AppCompatSpinner types = dialog.findViewById(R.id.location_type);
        // The spinner's type adapter is filled asynchronously; six types are expected once it
        // arrives.
        waitFor(() -> types.getAdapter() != null);
        assertEquals(6, types.getAdapter().getCount());

        // Saving with no address picked is refused with a toast and stores nothing.
        dialog.findViewById(R.id.save_location_button).performClick();
        assertEquals("Please select a location", ShadowToast.getTextOfLatestToast());
        assertTrue(service.places.isEmpty());

        // Makes Geocoder.isPresent() report false before an address is picked.
        ShadowGeocoder.setIsPresent(false);
        PlacesAutocompleteTextView address = dialog.findViewById(R.id.places_autocomplete);
        address.setText("10 Park Lane");
        waitFor(() -> address.getAdapter().getCount() > 0);
        // Calls the item click listener directly for the first suggestion, with null parent and
        // view and position 0.
        address.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ((EditText) dialog.findViewById(R.id.location_name)).setText("Gym");
        // Finds "sport" by scanning the adapter, since its position is not fixed by the test.
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            if ("sport".equals(types.getAdapter().getItem(i))) {
                types.setSelection(i);
            }
        }
        dialog.findViewById(R.id.save_location_button).performClick();

        waitFor(() -> !dialog.isShowing());
        // The new place is filed under kid's slot id, type "sport" and name "Gym".
        ClockService.Place saved = service.places.get(slot.id).get("sport").get("Gym");
        assertEquals("10 Park Lane", saved.add);
        waitFor(() -> OwnerTest.rows(list).contains("Gym"));
    }

    @Test
    public void savingWithoutTheClocksPositionsAsksForAType() {
        // With the slot's accountId cleared, the dialog has no type chosen, so save is refused,
        // the dialog stays open and nothing is stored.
        slot.accountId = null;
        MainActivity activity = main();
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_add_location));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ShadowGeocoder.setIsPresent(false);
        PlacesAutocompleteTextView address = dialog.findViewById(R.id.places_autocomplete);
        address.setText("10 Park Lane");
        waitFor(() -> address.getAdapter().getCount() > 0);
        address.getOnItemClickListener().onItemClick(null, null, 0, 0);
        dialog.findViewById(R.id.save_location_button).performClick();

        assertEquals("Please select a location type", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(service.places.isEmpty());
    }

    @Test
    public void deleteLocationAfterConfirming() {
        place("work", "Office", "2 Work Rd");
        place("home", "Home", "1 Main St");
        MainActivity activity = main();
        RecyclerView list = locationsTab(activity);
        // Looks up Office's row by title rather than assuming its position in the list.
        int office = OwnerTest.rows(list).indexOf("Office");
        list.getChildAt(office).performClick();

        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> Arrays.asList("Home").equals(OwnerTest.rows(list)));
        Map<String, ClockService.Place> work = service.places.get(slot.id).get("work");
        // The "work" map must still exist for this lookup to succeed; only its Office entry is
        // gone.
        assertNull(work.get("Office"));
    }
}
