/*
 * Robolectric tests that drive AirPodsService only through broadcasts and built scan results. send
 * broadcasts an ACL intent for the test device and idles the main looper so the receiver runs.
 * advertise builds a raw advertisement and hands it to every callback registered with the shadow
 * scanner. Results are read back from the static AirPodsService state or, in one test, from the
 * home page rows.
 */
package com.velterix.bluetoothearphone;

import static com.velterix.bluetoothearphone.TestSupport.device;
import static com.velterix.bluetoothearphone.TestSupport.launchSetUp;
import static com.velterix.bluetoothearphone.TestSupport.pair;
import static com.velterix.bluetoothearphone.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AirPodsServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothDevice airPods = device("00:00:00:00:00:0A", "AirPods", true);

    @Before
    public void bluetoothOn() {
        // getBluetoothLeScanner returns null while the adapter is off; without this, startScan
        // would register no callback and advertise would reach nothing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void closeScreens() {
        TestSupport.closeAll();
    }

    @Test
    public void advertisementShowsOnTheHomePage() {
        pair(airPods);
        MainActivity activity = launchSetUp().get();
        TestSupport.startService(AirPodsService.class);

        send(BluetoothDevice.ACTION_ACL_CONNECTED);
        // 0x98 puts 8 in the low nibble and 9 in the high; with bit 0x20 set the left pod is 80
        // and the right 90, and 0x15 gives charging flag 1 (left) and case 5, that is 50.
        advertise(0x07, 0x20, 0x98, 0x15);

        assertEquals(Collections.singletonList("AirPods: Connected, Left: 80 %, charging, Right: 90 %, Case: 50 %"),
                rows(activity));
    }

    @Test
    public void decodesProximityPairingMessages() {
        TestSupport.startService(AirPodsService.class);
        send(BluetoothDevice.ACTION_ACL_CONNECTED);

        // Bit 0x20 of byte 5 set: left in the low nibble, charging bit 0 is the left pod.
        advertise(0x07, 0x20, 0x98, 0x15);
        assertEquals("80 90 50 true false false", levels());
        // Clear: the pods swap.
        advertise(0x07, 0x00, 0x98, 0x15);
        // The right pod now reads the low nibble 8 and takes charging bit 0, giving right 80
        // charging and left 90.
        assertEquals("90 80 50 false true false", levels());
        // 15 is no reading; bit 2 is the case charging.
        advertise(0x07, 0x20, 0xF3, 0x4F);
        // 0xF3: low nibble 3 is left 30 and high nibble 15 is -1; 0x4F sets flag 4 for the case,
        // and case nibble 15 gives -1.
        assertEquals("30 -1 -1 false false true", levels());
        // Another message type is ignored.
        advertise(0x10, 0x20, 0x55, 0x05);
        // Byte 0 of 0x10 fails the 0x07 check, so the previous reading stands.
        assertEquals("30 -1 -1 false false true", levels());

        send(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // The disconnect matches the tracked address, so the state clears.
        assertNull(AirPodsService.getConnectedDevice());
    }

    @Test
    public void storedSwitchOffIgnoresAirPodsUntilTurnedOn() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_pref_enable_service", false).commit();
        TestSupport.startService(AirPodsService.class);

        send(BluetoothDevice.ACTION_ACL_CONNECTED);
        // onCreate read the stored false, so this connect is dropped.
        assertNull(AirPodsService.getConnectedDevice());

        // The looper is not idled here; the idle inside send delivers On and then the connect, in
        // posting order. On sets only the field, not the preference.
        app.sendBroadcast(new Intent("SummyApplications.BluetoothEarphone.Service.On"));
        send(BluetoothDevice.ACTION_ACL_CONNECTED);
        assertTrue(AirPodsService.isDeviceConnected(airPods.getAddress()));
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, airPods));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One proximity pairing advertisement of Apple (company id 0x004C) to every scan under way.
     */
    private void advertise(int type, int status, int pods, int flagsAndCase) {
        // 27 bytes is the least the decoder accepts; bytes left unset stay 0.
        byte[] message = new byte[27];
        message[0] = (byte) type;
        message[1] = 0x19;
        message[5] = (byte) status;
        message[6] = (byte) pods;
        message[7] = (byte) flagsAndCase;
        // One AD structure filling 31 bytes. Its length of 30 covers the type byte, the two
        // company id bytes (little-endian, 0x4C then 0 at index 3) and the 27 message bytes
        // starting at index 4.
        byte[] record = new byte[31];
        record[0] = 30;
        record[1] = (byte) 0xFF;
        record[2] = 0x4C;
        System.arraycopy(message, 0, record, 4, message.length);
        // The decoder reads only the scan record, so the RSSI and timestamp do not affect the
        // result.
        ScanResult result = new ScanResult(airPods, ScanRecord.parseFromBytes(record), -60, 0);
        // Once the connect has started a scan, the shadow scanner holds scanCallback.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Left, right and case levels, then the three charging flags; this throws a
     * NullPointerException when no AirPods are tracked.
     */
    private static String levels() {
        ConnectedDevice device = AirPodsService.getConnectedDevice();
        return device.getLeftLevel() + " " + device.getRightLevel() + " " + device.getCaseLevel() + " "
                + device.isLeftCharging() + " " + device.isRightCharging() + " " + device.isCaseCharging();
    }
}
