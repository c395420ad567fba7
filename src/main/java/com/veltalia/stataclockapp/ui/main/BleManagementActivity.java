/*
 * Subclasses call setupBle before anything else, since it creates the handler and finds the
 * adapter that every later step uses. Permissions pass from requestPermissions through
 * onRequestPermissionsResult to onPermissionsGranted, which asks for Bluetooth to be turned on. A
 * pair click scans for the clock's service, connects to the first result, turns on status
 * notifications and reaches PAIRED. After that, the Wi-Fi and update clicks go through write, and
 * status notifications move the state on. The click handlers share the connectionState field and
 * the scanner and gatt references with the scan and GATT callbacks.
 */
package com.veltalia.stataclockapp.ui.main;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.veltalia.stataclockapp.ui.main.fragment.SetupFragment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Pairs with the clock over Bluetooth LE, gives it Wi-Fi credentials and starts its update. The
 * state goes DISCONNECTED, PAIRING, PAIRED, then CONNECTING and CONNECTED once the clock reports
 * that it joined the Wi-Fi. Subclasses see each change through updateConnectionState, which may be
 * called off the main thread.
 */
public abstract class BleManagementActivity extends AppCompatActivity implements SetupFragment.Listener {

    public enum ConnectionState {
        DISCONNECTED, PAIRING, PAIRED, CONNECTING, CONNECTED
    }

    // The clock's GATT service and characteristics, and the layout of what is written to them.
    static final UUID CLOCK_SERVICE_UUID = UUID.fromString("6e2a1000-5c4b-4c3e-9d8f-7a6b5c4d3e2f");
    /**
     * The service UUID filters the scan and finds the service after discovery; status is
     * subscribed to, while Wi-Fi and update are written to.
     */
    static final UUID STATUS_CHARACTERISTIC_UUID = UUID.fromString("6e2a1001-5c4b-4c3e-9d8f-7a6b5c4d3e2f");
    static final UUID WIFI_CHARACTERISTIC_UUID = UUID.fromString("6e2a1002-5c4b-4c3e-9d8f-7a6b5c4d3e2f");
    static final UUID UPDATE_CHARACTERISTIC_UUID = UUID.fromString("6e2a1003-5c4b-4c3e-9d8f-7a6b5c4d3e2f");
    /**
     * The standard client characteristic configuration descriptor: writing
     * ENABLE_NOTIFICATION_VALUE to it asks the clock itself to send status notifications.
     */
    static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Wi-Fi credentials: the network name in UTF-8, this byte, then the password in UTF-8. */
    static final byte WIFI_SEPARATOR = 0x00;
    /**
     * Written as is to the update characteristic by onUpdateClockClick.
     */
    static final byte[] UPDATE_COMMAND = {0x01};
    /** First byte of a status notification. */
    static final byte STATUS_WIFI_CONNECTED = 0x01;

    /**
     * Scan timeout in milliseconds, that is 10 seconds, after which scanTimeout ends a scan that
     * found nothing.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * Request codes that tell this activity's permission result and enable-Bluetooth result apart
     * from other requests.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 34;
    private static final int REQUEST_ENABLE_BT = 35;
    /**
     * Checked and requested together by requestPermissions.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner scanner;
    /**
     * Set by connectGatt in onScanResult and cleared by closeGatt; while set, write can reach the
     * clock and the scan guards treat a connection as under way.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Bound to the main looper, so scanTimeout runs on the main thread.
     */
    private Handler handler;
    /**
     * Volatile because GATT callbacks read and write it on a binder thread, not the thread that
     * handles clicks.
     */
    private volatile ConnectionState connectionState = ConnectionState.DISCONNECTED;

    protected void setupBle() {
        handler = new Handler(Looper.getMainLooper());
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is null when the device has no Bluetooth service; each use below checks for
        // that.
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
    }

    /**
     * Returns true when the user has to be asked; onPermissionsGranted runs once they grant.
     */
    protected boolean requestPermissions() {
        // Only missing permissions are requested: with fine granted and coarse not, the dialog
        // asks for coarse alone; with both granted, nothing is asked and the result is false.
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return false;
        }
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults means the request was cancelled; that case and any single denial
        // end here without onPermissionsGranted.
        if (requestCode != PERMISSIONS_REQUEST_CODE || grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        onPermissionsGranted();
    }

    /**
     * Makes sure Bluetooth is on.
     */
    protected void onPermissionsGranted() {
        // With no adapter, or with Bluetooth already on, nothing happens; otherwise the system
        // dialog asks to turn it on.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    /**
     * Empty hook; setConnectionState updates the field before calling it, so a subclass reading
     * the state sees the new value.
     */
    protected void updateConnectionState(ConnectionState state) {
    }

    private void setConnectionState(ConnectionState state) {
        connectionState = state;
        updateConnectionState(state);
    }

    @Override
    public void onPairBleClick() {
        // The scanner check matters because getBluetoothLeScanner returns null while Bluetooth is
        // off; the user is then asked to enable it instead of a scan starting.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled() || bluetoothAdapter.getBluetoothLeScanner() == null) {
            Toast.makeText(this, "Please turn on Bluetooth", Toast.LENGTH_LONG).show();
            onPermissionsGranted();
            return;
        }
        // Any earlier scan and connection are dropped first, so repeated pair clicks start clean;
        // PAIRING is set before the scan so onScanResult accepts the first result.
        stopScan();
        closeGatt();
        setConnectionState(ConnectionState.PAIRING);
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        // The filter lets through only devices that advertise the clock's service UUID.
        List<ScanFilter> filters = Collections.singletonList(
                new ScanFilter.Builder().setServiceUuid(new ParcelUuid(CLOCK_SERVICE_UUID)).build());
        scanner.startScan(filters, new ScanSettings.Builder().build(), scanCallback);
        // stopScan removes this timeout, so it fires only when no device was found in time.
        handler.postDelayed(scanTimeout, SCAN_PERIOD);
    }

    @Override
    public void onConnectWifiClick(String wifiNetwork, String wifiPassword) {
        // Lengths come from the UTF-8 bytes, not the characters: network "Home" and password "pw1"
        // give 4 + 1 + 3 = 8 bytes, with the separator at index 4 and the password at 5 to 7;
        // "Café" alone would take 5 bytes.
        byte[] network = wifiNetwork.getBytes(StandardCharsets.UTF_8);
        byte[] password = wifiPassword.getBytes(StandardCharsets.UTF_8);
        byte[] value = new byte[network.length + 1 + password.length];
        System.arraycopy(network, 0, value, 0, network.length);
        value[network.length] = WIFI_SEPARATOR;
        System.arraycopy(password, 0, value, network.length + 1, password.length);
        // CONNECTING only means the write was queued; onCharacteristicWrite falls back to PAIRED
        // if it fails, and a status notification settles the outcome.
        if (write(WIFI_CHARACTERISTIC_UUID, value)) {
            setConnectionState(ConnectionState.CONNECTING);
        }
    }

    @Override
    public void onUpdateClockClick() {
        // The Toast shows once the write is queued, not when the clock confirms it.
        if (write(UPDATE_CHARACTERISTIC_UUID, UPDATE_COMMAND)) {
            Toast.makeText(this, "Clock update started", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes to one of the clock's characteristics, once paired; otherwise asks the user to pair.
     */
    private boolean write(UUID characteristicUuid, byte[] value) {
        // A null gatt, or a service without this characteristic, gives null, which the check below
        // treats like not being paired.
        BluetoothGattService service = bluetoothGatt == null ? null : bluetoothGatt.getService(CLOCK_SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(characteristicUuid);
        // Any state from PAIRED on counts, so Wi-Fi credentials can be sent again while CONNECTING
        // or CONNECTED.
        boolean paired = connectionState == ConnectionState.PAIRED
                || connectionState == ConnectionState.CONNECTING
                || connectionState == ConnectionState.CONNECTED;
        if (!paired || characteristic == null) {
            Toast.makeText(this, "Please pair with your clock first", Toast.LENGTH_LONG).show();
            return false;
        }
        characteristic.setValue(value);
        // The default write type asks for a response, so the outcome comes back through
        // onCharacteristicWrite; writeCharacteristic returns false when the stack does not accept
        // the write, such as while another GATT operation is pending.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Runs on the main thread 10 seconds after a pair click, unless stopScan removed it.
     */
    private final Runnable scanTimeout = () -> {
        stopScan();
        // A device found in time leaves bluetoothGatt set, so only a scan that found nothing drops
        // back to DISCONNECTED.
        if (connectionState == ConnectionState.PAIRING && bluetoothGatt == null) {
            setConnectionState(ConnectionState.DISCONNECTED);
        }
    };

    private void stopScan() {
        // A null scanner means no scan is running, which makes repeated calls harmless; removing
        // the pending timeout keeps an old timeout from ending a later scan.
        if (scanner != null) {
            handler.removeCallbacks(scanTimeout);
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    private void closeGatt() {
        if (bluetoothGatt != null) {
            // Closing releases the client; nulling the field makes write report the clock as
            // unpaired and lets the next scan result connect.
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results can keep arriving until stopScan takes effect; only the first result during
            // PAIRING connects.
            if (connectionState != ConnectionState.PAIRING || bluetoothGatt != null) {
                return;
            }
            stopScan();
            // autoConnect false asks for a direct connection to this device now; the outcome
            // arrives in gattCallback.
            bluetoothGatt = result.getDevice().connectGatt(BleManagementActivity.this, false, gattCallback);
        }

        @Override
        public void onScanFailed(int errorCode) {
            stopScan();
            setConnectionState(ConnectionState.DISCONNECTED);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Services must be discovered before getService can find the clock's service;
                // discovery ends in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect from either side releases the client, so the next pairing starts
                // over.
                closeGatt();
                setConnectionState(ConnectionState.DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(CLOCK_SERVICE_UUID);
            BluetoothGattCharacteristic statusCharacteristic =
                    service == null ? null : service.getCharacteristic(STATUS_CHARACTERISTIC_UUID);
            // Failed discovery, a clock without the status characteristic, or a refused local
            // notification setting ends the connection and marks it DISCONNECTED.
            if (status != BluetoothGatt.GATT_SUCCESS || statusCharacteristic == null
                    || !gatt.setCharacteristicNotification(statusCharacteristic, true)) {
                gatt.disconnect();
                setConnectionState(ConnectionState.DISCONNECTED);
                return;
            }
            // setCharacteristicNotification only turns on delivery on this side; the descriptor
            // write tells the clock to send notifications. A missing descriptor is skipped.
            BluetoothGattDescriptor descriptor = statusCharacteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            // PAIRED is set as soon as the descriptor write is queued, not when it completes.
            setConnectionState(ConnectionState.PAIRED);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only failed Wi-Fi writes are handled, moving the state back to PAIRED; failed update
            // writes change nothing.
            if (WIFI_CHARACTERISTIC_UUID.equals(characteristic.getUuid()) && status != BluetoothGatt.GATT_SUCCESS) {
                setConnectionState(ConnectionState.PAIRED);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // Notifications from other characteristics, and empty values, are ignored.
            if (!STATUS_CHARACTERISTIC_UUID.equals(characteristic.getUuid()) || value == null || value.length == 0) {
                return;
            }
            // Any other first byte while CONNECTING returns the state to PAIRED, so the
            // credentials can be sent again; in other states it is ignored.
            if (value[0] == STATUS_WIFI_CONNECTED) {
                setConnectionState(ConnectionState.CONNECTED);
            } else if (connectionState == ConnectionState.CONNECTING) {
                setConnectionState(ConnectionState.PAIRED);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the scan and releases the connection so that callbacks no longer act on a
        // destroyed activity.
        stopScan();
        closeGatt();
    }
}
