/*
 * Checks, under Robolectric, how BluetoothService reacts to system Bluetooth broadcasts that the
 * helper send fires. For a paired ordinary headset, its connection and battery level should reach
 * both the home page row and the service's connected device. A device built with the AirPods flag
 * should be ignored, and a disconnect should clear the headset and be announced. TestSupport
 * builds the devices, pairs them, launches the activity and starts the service, and closeAll after
 * each test stops them so that no state carries into the next test.
 */
package com.velterix.bluetoothearphone;

import static com.velterix.bluetoothearphone.TestSupport.device;
import static com.velterix.bluetoothearphone.TestSupport.launchSetUp;
import static com.velterix.bluetoothearphone.TestSupport.pair;
import static com.velterix.bluetoothearphone.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A non-AirPods device, so TestSupport.device gives it no service UUID; both tests use it.
     */
    private final BluetoothDevice headset = device("00:00:00:00:00:01", "Headset", false);

    @After
    public void closeScreens() {
        TestSupport.closeAll();
    }

    @Test
    public void headsetLevelShowsOnTheHomePage() {
        pair(headset);
        MainActivity activity = launchSetUp().get();
        // Must come after launchSetUp, because launch calls closeAll, which destroys every service
        // TestSupport has started so far.
        TestSupport.startService(BluetoothService.class);

        send(BluetoothDevice.ACTION_ACL_CONNECTED, headset);
        send("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED", headset);

        // The 70 comes from the battery extra that send adds to every broadcast, the connect
        // broadcast included.
        assertEquals(Collections.singletonList("Headset: Connected, Battery: 70 %"), rows(activity));
        assertEquals(70, BluetoothService.getConnectedDevice().getLeftLevel());
    }

    @Test
    public void leavesAirPodsAloneAndForgetsADisconnectedHeadset() {
        TestSupport.startService(BluetoothService.class);

        send(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:00:00:00:00:0A", "AirPods", true));
        // This device carries the UUID that TestSupport.device adds for AirPods, so the service is
        // expected not to take it as its connected device.
        assertNull(BluetoothService.getConnectedDevice());
        // Only the test's own broadcast went out.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());

        send(BluetoothDevice.ACTION_ACL_CONNECTED, headset);
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, headset);
        assertFalse(BluetoothService.isDeviceConnected(headset.getAddress()));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is the one the service sent for the disconnect; StatusConnect
        // defaults to true here, so a missing extra fails the check.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("BLUETOOTH_CONNECTIVITY_INFO", last.getAction());
        assertFalse(last.getBooleanExtra("StatusConnect", true));
    }

    private void send(String action, BluetoothDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra("android.bluetooth.device.extra.BATTERY_LEVEL", 70));
        // Runs queued main-looper work so that every receiver has handled the broadcast before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
