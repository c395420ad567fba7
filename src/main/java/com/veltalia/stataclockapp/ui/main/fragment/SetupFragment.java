/*
 * Drives the clock setup screen, where the user pairs with the clock over Bluetooth LE, sends
 * Wi-Fi credentials to it, and can ask it to update its software. Every button only forwards to
 * the Listener that the hosting activity must implement, which is captured in onAttach. The host
 * reports progress back through setConnectionState, which colors the status ring and decides
 * whether the Wi-Fi fields are editable. The network field is prefilled with the phone's current
 * Wi-Fi name each time the fragment resumes or is refreshed.
 */
package com.veltalia.stataclockapp.ui.main.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.veltalia.stataclockapp.R;
import com.veltalia.stataclockapp.ui.main.BleManagementActivity;
import com.veltalia.stataclockapp.ui.view.GradientCircleView;

public class SetupFragment extends AbstractMainFragment {

    Button pairButton;
    Button connectButton;
    TextView updateClockButton;
    EditText wifiNetwork;
    EditText wifiPassword;
    GradientCircleView status;

    /**
     * The hosting activity, cast in onAttach. All clicks go through it, and onAttach runs before
     * onCreateView, so it is set before any button exists.
     */
    private Listener mListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are bound first because setConnectionState, called at the end of this method,
        // writes to status and to both text fields.
        View view = inflater.inflate(R.layout.fragment_setup, container, false);
        wifiNetwork = view.findViewById(R.id.wifi_network);
        wifiPassword = view.findViewById(R.id.network_password);
        pairButton = view.findViewById(R.id.pair_button);
        connectButton = view.findViewById(R.id.connect_button);
        updateClockButton = view.findViewById(R.id.update_clock);
        status = view.findViewById(R.id.status_view);

        pairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onPairBleClick();
            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String wifiNetworkName = wifiNetwork.getText().toString();
                String wifiPasswordString = wifiPassword.getText().toString();
                // Only the network name is checked. A blank or whitespace-only name such as "  "
                // shows a toast and sends nothing, while an empty password is passed on. Both
                // strings go to the host untrimmed.
                if(wifiNetworkName.trim().length() == 0) {
                    Toast.makeText(getContext(), "Please enter a Wifi Network", Toast.LENGTH_LONG).show();
                } else {
                    mListener.onConnectWifiClick(wifiNetworkName, wifiPasswordString);
                }
            }
        });

        updateClockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUpdateDialog();
            }
        });

        // Every new view starts in the DISCONNECTED state, so the Wi-Fi fields stay disabled until
        // the host reports PAIRED or CONNECTED.
        setConnectionState(BleManagementActivity.ConnectionState.DISCONNECTED);
        return view;
    }

    /**
     * Asks for confirmation before an update. Only YES reaches the listener; NO just closes the
     * dialog.
     */
    private void openUpdateDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getContext());
        builder.setTitle("Do you want to update your Clock?");
        builder.setMessage("Updating will update your Clock to the latest software.");
        builder.setPositiveButton("YES",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onUpdateClockClick();
                    }
                });

        builder.setNegativeButton("NO",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reloads the SSID on every resume, so coming back from the system Wi-Fi settings shows the
     * newly joined network.
     */
    @Override
    public void onResume() {
        super.onResume();
        setWifiNetwork();
    }

    /**
     * Overwrites the network field only when an SSID was found. With Wi-Fi off, whatever the user
     * typed is kept.
     */
    private void setWifiNetwork() {
        String currentSsid = getCurrentSsid(getContext());
        if(currentSsid != null) {
            wifiNetwork.setText(currentSsid);
        }
    }

    /**
     * Repeats the SSID prefill and hides the toolbar through the base class.
     */
    @Override
    public void refresh() {
        setWifiNetwork();
        hideToolbar();
    }

    /**
     * Maps the host's connection state to the ring color, the label and whether the fields can be
     * edited. The Wi-Fi fields are editable only in PAIRED and CONNECTED; DISCONNECTED, PAIRING
     * and CONNECTING lock them. PAIRING, PAIRED and CONNECTING all use the PENDING ring, so they
     * differ only in their label.
     */
    public void setConnectionState(BleManagementActivity.ConnectionState connectionState) {
        switch (connectionState) {
            case DISCONNECTED:
                status.setState(GradientCircleView.State.DISCONNECTED);
                status.setText("Not Connected");
                wifiPassword.setEnabled(false);
                wifiNetwork.setEnabled(false);
                break;
            case PAIRING:
                status.setState(GradientCircleView.State.PENDING);
                status.setText("Pairing...");
                wifiPassword.setEnabled(false);
                wifiNetwork.setEnabled(false);
                break;
            case PAIRED:
                status.setState(GradientCircleView.State.PENDING);
                status.setText("Paired");
                wifiPassword.setEnabled(true);
                wifiNetwork.setEnabled(true);
                break;
            case CONNECTING:
                status.setState(GradientCircleView.State.PENDING);
                status.setText("Connecting...");
                wifiPassword.setEnabled(false);
                wifiNetwork.setEnabled(false);
                break;
            case CONNECTED:
                status.setState(GradientCircleView.State.CONNECTED);
                status.setText("Connected");
                wifiPassword.setEnabled(true);
                wifiNetwork.setEnabled(true);
                break;
        }
    }

    /**
     * Returns the SSID of the connected Wi-Fi network with its surrounding quotes removed. It
     * returns null when Wi-Fi is not connected or the SSID is blank. The method is static, so it
     * needs only a Context.
     */
    public static String getCurrentSsid(Context context) {
        String ssid = null;
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo =
                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // WifiManager is queried only when the Wi-Fi network is connected; otherwise ssid stays
        // null.
        if (networkInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && connectionInfo.getSSID() != null && connectionInfo.getSSID().trim().length() > 0) {
                ssid = connectionInfo.getSSID();
            }
        }
        // Android reports SSIDs wrapped in double quotes, and the regex strips one enclosing pair.
        // A quoted "MyWifi" becomes MyWifi, and a name without quotes is returned unchanged.
        return ssid == null ? ssid : ssid.replaceAll("^\"(.*)\"$", "$1");
    }



    /**
     * Throws ClassCastException at attach time if the hosting context does not implement Listener,
     * so a missing implementation fails at attach rather than at the first click.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (Listener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnItemClickedListener");
        }
    }

    /**
     * Actions the hosting activity implements. The connect callback receives the raw network name
     * and password from the form.
     */
    public interface Listener {
        public void onPairBleClick();
        public void onConnectWifiClick(String wifiNetwork, String wifiPassword);
        public void onUpdateClockClick();
    }

}
