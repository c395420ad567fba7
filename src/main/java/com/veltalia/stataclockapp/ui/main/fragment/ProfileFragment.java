/*
 * Profile screen with a tracking switch, an update-location button and a status circle, whose
 * switch changes and button taps go to the host's Listener. onResume calls refresh, which hides
 * the toolbar and passes the stored tracking flag from AccountManager to updateLocationStatus, and
 * that sets the switch and circle. isLocationServicesAvailable combines the device location
 * setting with the coarse or fine location permission.
 */
package com.veltalia.stataclockapp.ui.main.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.veltalia.stataclockapp.R;
import com.veltalia.stataclockapp.helper.AccountManager;
import com.veltalia.stataclockapp.helper.LocationRequestHelper;
import com.veltalia.stataclockapp.ui.view.GradientCircleView;

public class ProfileFragment extends AbstractMainFragment {

    private static final String ARG_CLOCK_NAME = "arg_clock_name";
    private static final String ARG_TRACKING = "arg_tracking";

    Listener mListener;
    SwitchCompat toggleLocationTrackingSwitch;
    Button updateLocationButton;
    GradientCircleView statusView;

    /**
     * A checked exception that updateLocationStatus throws and catches itself.
     */
    class LocationNotEnabledException extends Exception {
        // used to indicate something is wrong with locations, probably because settings isn't enabled
    }

    public interface Listener {
        void onToggleTracking(boolean tracking);

        void onUpdateLocation();
    }

    public static ProfileFragment getInstance(boolean tracking, String clockName) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();

        args.putBoolean(ARG_TRACKING, tracking);
        args.putString(ARG_CLOCK_NAME, clockName);

        fragment.setArguments(args);
        return fragment;
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        statusView = view.findViewById(R.id.status_view);

        // getArguments is used without a null check, so the fragment must be built through
        // getInstance.
        boolean tracking = getArguments().getBoolean(ARG_TRACKING, false);
        toggleLocationTrackingSwitch = view.findViewById(R.id.location_enabled_switch);
        // todo, should actually check to see whether we're already tracking this user
        toggleLocationTrackingSwitch.setChecked(tracking);
        // The listener is attached after the initial setChecked, so that call doesn't fire it, but
        // later setChecked calls from updateLocationStatus do fire it whenever the state changes.
        toggleLocationTrackingSwitch.setOnCheckedChangeListener((v, isChecked) -> {
            mListener.onToggleTracking(isChecked);
        });

        updateLocationButton = view.findViewById(R.id.update_location_button);
        updateLocationButton.setOnClickListener(v -> {
            mListener.onUpdateLocation();
        });

        TextView clockNameView = view.findViewById(R.id.clock_name);
        clockNameView.setText(getArguments().getString(ARG_CLOCK_NAME, ""));

        return view;
    }

    /**
     * Every input combination lands in one branch: tracking with location available shows
     * Connected, location unavailable shows Disabled whatever the tracking flag, and available but
     * not tracking shows Off.
     */
    private void updateLocationStatus(boolean tracking) {
        if (tracking && isLocationServicesAvailable(getContext())) {
            toggleLocationTrackingSwitch.setChecked(true);
            statusView.setText("Connected");
            statusView.setState(GradientCircleView.State.CONNECTED);
            if (!LocationRequestHelper.getRequesting(getContext())) {
                try {
                    throw new LocationNotEnabledException();
                } catch (LocationNotEnabledException e) {
                    // todo: handle location settings not enabled
                    e.printStackTrace();
                }
            }
        } else if (!isLocationServicesAvailable(getContext())){
            // location services or location permissions are unavailable
            toggleLocationTrackingSwitch.setChecked(false);
            statusView.setText("Disabled");
            statusView.setState(GradientCircleView.State.DISCONNECTED);
            // todo, have helper which shows alert text or maybe disables turning on and off isLocationServicesAvailable
        } else if (!tracking) {
            // tracking is turned off
            toggleLocationTrackingSwitch.setChecked(false);
            statusView.setText("Off");
            statusView.setState(GradientCircleView.State.DISCONNECTED);
        }
    }

    public static boolean isLocationServicesAvailable(Context context) {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        String locationProviders;
        boolean isAvailable = false;

        // From KitKat on, the location mode setting is read. If that setting is missing,
        // locationMode stays LOCATION_MODE_OFF, so it counts as unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            // Any mode other than off, such as battery saving or high accuracy, counts as
            // available.
            isAvailable = (locationMode != Settings.Secure.LOCATION_MODE_OFF);

        } else{
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            isAvailable = !TextUtils.isEmpty(locationProviders);
        }

        boolean coarsePermissionCheck = (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        boolean finePermissionCheck = (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        // The device setting and at least one location permission are both needed, so
        // high-accuracy mode without either permission gives false.
        return isAvailable && (coarsePermissionCheck || finePermissionCheck);
    }

    @Override
    public void refresh() {
        // Unlike the other screens, this one hides the toolbar.
        hideToolbar();
        AccountManager accountManager = AccountManager.getInstance(getContext());
        // The switch and circle follow the stored flag, not the value passed to getInstance.
        updateLocationStatus(accountManager.getTracking());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (ProfileFragment.Listener) context;
        } catch (ClassCastException e) {
            // The cast fails at attach time when the host doesn't implement
            // ProfileFragment.Listener, and it is rethrown with the context in the message.
            throw new ClassCastException(context.toString() + " must implement OnItemClickedListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume re-reads the tracking flag, the location setting and the permissions, so the
        // status matches any change made while the screen was away.
        refresh();
    }
}
