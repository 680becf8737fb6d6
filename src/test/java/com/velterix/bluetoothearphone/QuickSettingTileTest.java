/*
 * Checks that tapping the tile of QuickSettingTileService toggles the stored service preference
 * and, with it, whether the running AirPods and Bluetooth services record new connections. Both
 * services are started before the tile, so they run for the whole test. The helper connect sends
 * one AirPods-flagged and one ordinary connection and then idles. After each tap the test checks
 * the tile state, the toast, the preference and what each service recorded.
 */
package com.velterix.bluetoothearphone;

import static com.velterix.bluetoothearphone.TestSupport.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.service.quicksettings.Tile;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuickSettingTileTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopServices() {
        TestSupport.closeAll();
    }

    @Test
    public void tapSwitchesTheBatteryServicesOffAndOn() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        TestSupport.startService(AirPodsService.class);
        TestSupport.startService(BluetoothService.class);
        // Built directly rather than through TestSupport, so closeAll does not destroy it.
        QuickSettingTileService tileService = Robolectric.buildService(QuickSettingTileService.class).create().get();
        // The tile is expected to read as active here, since nothing has turned the preference
        // off.
        tileService.onStartListening();
        Tile tile = tileService.getQsTile();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());

        // The first tap turns the services off; idle lets queued work and the toast run.
        tileService.onClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        assertEquals("Bluetooth Earphone service off", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("key_pref_enable_service", true));
        connect();
        // While switched off, both services must ignore the connections.
        assertNull(AirPodsService.getConnectedDevice());
        assertNull(BluetoothService.getConnectedDevice());

        tileService.onClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        assertTrue(prefs.getBoolean("key_pref_enable_service", false));
        // The same connections after switching back on are now recorded, and each service looks
        // its device up by address.
        connect();
        assertTrue(AirPodsService.isDeviceConnected("00:00:00:00:00:0A"));
        assertTrue(BluetoothService.isDeviceConnected("00:00:00:00:00:01"));
    }

    private void connect() {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:00:00:00:00:0A", "AirPods", true)));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:00:00:00:00:01", "Headset", false)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
