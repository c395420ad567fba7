/*
 * Drives the Setup tab's Bluetooth LE flow through Robolectric shadows: scan for a clock
 * advertising CLOCK_SERVICE_UUID, connect over GATT, write Wi-Fi credentials, react to a status
 * notification and write the update command. Setup makes eve an admin, enables the adapter, opens
 * the Setup tab and checks it starts at "Not Connected". The first test fakes the clock's GATT
 * side step by step and checks the status label after each idle. The second covers a scan that
 * finds nothing and the Wi-Fi checks made before pairing.
 */
package com.veltalia.stataclockapp.ui.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.widget.EditText;
import android.widget.TextView;

import clockservice.ClockService;

import com.veltalia.stataclockapp.AppTestCase;
import com.veltalia.stataclockapp.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

public class BleSetupTest extends AppTestCase {
    /**
     * One fixed address ties the scan result's device to the address passed to notifyConnection.
     */
    private static final String CLOCK_ADDRESS = "00:11:22:33:AA:BB";
    private BluetoothAdapter adapter;
    private MainActivity activity;
    private TextView status;

    @Before
    public void ownerOnTheSetupTab() {
        ClockService.Account owner = account("eve@family.test", "pw");
        service.clocks.get("SC-1001").admins.add(owner.id);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        logIn("eve@family.test", "pw");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_setup);
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up inside the setup container because MainActivity also uses status_view on the
        // member Profile tab.
        status = activity.findViewById(R.id.setup_fragment_container).findViewById(R.id.status_view);
        assertEquals("Not Connected", status.getText().toString());
    }

    /** The clock advertising its service UUID. */
    private ScanResult clockAdvertisement(BluetoothDevice device) {
        // Eighteen bytes: two leading bytes, then the UUID's low and high 8-byte halves, each
        // little-endian; the ScanRecord is built with RSSI -50 and timestamp 0.
        ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 17).put((byte) 0x07);
        record.putLong(BleManagementActivity.CLOCK_SERVICE_UUID.getLeastSignificantBits());
        record.putLong(BleManagementActivity.CLOCK_SERVICE_UUID.getMostSignificantBits());
        return new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, 0);
    }

    /**
     * Scoped to the setup container, unlike AppTestCase's type(activity, id, text).
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(R.id.setup_fragment_container).findViewById(id)).setText(text);
    }

    @Test
    public void ownerPairsGivesTheClockWifiAndStartsItsUpdate() {
        BluetoothDevice clock = adapter.getRemoteDevice(CLOCK_ADDRESS);
        // Queued on the LE scanner shadow so the scan started by the pair button reports this
        // clock.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(clockAdvertisement(clock));

        activity.findViewById(R.id.pair_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pairing...", status.getText().toString());

        // Pairing opened a GATT connection to the clock; the first one is taken and driven by
        // hand.
        BluetoothGatt gatt = shadowOf(clock).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        // Builds the service the activity looks for: a notifying status characteristic plus
        // writable Wi-Fi and update characteristics.
        BluetoothGattService clockService = new BluetoothGattService(BleManagementActivity.CLOCK_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic statusCharacteristic = new BluetoothGattCharacteristic(BleManagementActivity.STATUS_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        clockService.addCharacteristic(statusCharacteristic);
        for (UUID uuid : new UUID[] {BleManagementActivity.WIFI_CHARACTERISTIC_UUID, BleManagementActivity.UPDATE_CHARACTERISTIC_UUID}) {
            clockService.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        shadowGatt.addDiscoverableService(clockService);
        // Notifications on the status characteristic are allowed before the connection is
        // reported, so the status reads "Paired" after the idle.
        shadowGatt.allowCharacteristicNotification(statusCharacteristic);
        shadowGatt.notifyConnection(CLOCK_ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paired", status.getText().toString());

        type(R.id.wifi_network, "Home Net");
        type(R.id.network_password, "secret");
        activity.findViewById(R.id.connect_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connecting...", status.getText().toString());
        // Credentials go out as UTF-8: network name, a NUL byte, then the password.
        assertArrayEquals("Home Net\0secret".getBytes(StandardCharsets.UTF_8), shadowGatt.getLatestWrittenBytes());

        statusCharacteristic.setValue(new byte[] {BleManagementActivity.STATUS_WIFI_CONNECTED});
        // Delivers the Wi-Fi connected status straight through the GATT callback, as the clock
        // would.
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, statusCharacteristic);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connected", status.getText().toString());

        activity.findViewById(R.id.update_clock).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The update is sent only after the confirmation dialog's positive button is pressed.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Clock update started", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(BleManagementActivity.UPDATE_COMMAND, shadowGatt.getLatestWrittenBytes());
    }

    @Test
    public void noClockFoundEndsDisconnectedAndWifiWaitsForPairing() {
        activity.findViewById(R.id.pair_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pairing...", status.getText().toString());
        // Advances the main looper by 11 seconds of fake time so delayed tasks run, after which
        // the status is back to "Not Connected".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("Not Connected", status.getText().toString());

        activity.findViewById(R.id.connect_button).performClick();
        // An empty network name is rejected first; with a name but no pairing, a second toast asks
        // to pair and the status does not change.
        assertEquals("Please enter a Wifi Network", ShadowToast.getTextOfLatestToast());
        type(R.id.wifi_network, "Home Net");
        activity.findViewById(R.id.connect_button).performClick();
        assertEquals("Please pair with your clock first", ShadowToast.getTextOfLatestToast());
        assertEquals("Not Connected", status.getText().toString());
    }
}
