/*
 * Covers the intro that MainActivity opens while its permissions are missing, and the device info
 * screen reached through a volume-key action. The first test follows the flow from launch, through
 * the intro buttons and the permission grant, to the next resume. It checks that the three
 * services start on the first resume that has both permissions, and not again after that. The
 * second test feeds BluetoothService a battery broadcast and stores choice 7 for the volume-up
 * single tap, then has VolumeKeyHandler open DeviceInfoActivity for the headset.
 */
package com.velterix.bluetoothearphone;

import static com.velterix.bluetoothearphone.TestSupport.device;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.velterix.bluetooth.earphone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeScreens() {
        TestSupport.closeAll();
    }

    @Test
    public void introAsksForBothPermissionsThenServicesStartOncePerInstall() {
        // A plain launch grants nothing, so the activity opens the intro and starts no service.
        ActivityController<MainActivity> main = TestSupport.launch();
        Intent introIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(AppIntroActivity.class.getName(), introIntent.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        Activity intro = Robolectric.buildActivity(AppIntroActivity.class, introIntent).setup().get();
        // The location button requests coarse location only.
        intro.findViewById(R.id.intro_location).performClick();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(intro).getLastRequestedPermission().requestedPermissions);
        // The overlay permission has no runtime request, so the button opens the system overlay
        // settings for this package.
        intro.findViewById(R.id.intro_overlay).performClick();
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());
        intro.findViewById(R.id.intro_close).performClick();
        assertTrue(intro.isFinishing());

        // Grants what the intro asked for, so the next resume sees both permissions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        main.pause().resume();
        // Services start in the order AirPods, Bluetooth, then volume key.
        assertEquals(AirPodsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(BluetoothService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(VolumeKeyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A second resume starts nothing more, so the start happens only once.
        main.pause().resume();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void showWidgetOpensTheConnectedDeviceInfo() {
        // Started first, so the service is running when the battery broadcast arrives and records
        // the headset.
        TestSupport.startService(BluetoothService.class);
        BluetoothDevice headset = device("00:00:00:00:00:01", "Headset", false);
        app.sendBroadcast(new Intent("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headset).putExtra("android.bluetooth.device.extra.BATTERY_LEVEL", 70));
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("key_enable_customize_volume_up", true)
                .putString("key_list_single_tap_skip_tracks_volume_up", "7").commit();

        // Calls the handler directly with argument 1; with the enable flag and choice 7 stored, it
        // is expected to start DeviceInfoActivity.
        new VolumeKeyHandler(app).onVolumeKey(1);
        Intent infoIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceInfoActivity.class.getName(), infoIntent.getComponent().getClassName());

        Activity info = Robolectric.buildActivity(DeviceInfoActivity.class, infoIntent).setup().get();
        assertEquals("Headset", ((TextView) info.findViewById(R.id.device_name)).getText().toString());
        // The status joins the connection state and the level the service recorded, on two lines.
        assertEquals("Connected\nBattery: 70 %", ((TextView) info.findViewById(R.id.device_status)).getText().toString());
    }
}
