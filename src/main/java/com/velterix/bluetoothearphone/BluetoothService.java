/*
 * One receiver registered in onCreate does all the work. On and Off flip the enabled flag. ACL
 * connects and disconnects of devices that are not AirPods set or clear the static
 * connectedDevice, and the system's battery level broadcast updates its level. Each handled device
 * event ends in one broadcast, BLUETOOTH_BATTERY_INFO or BLUETOOTH_CONNECTIVITY_INFO, carrying
 * name and address. Other code reads the static state through getConnectedDevice and
 * isDeviceConnected; it is cleared by Off and by onDestroy.
 */
package com.velterix.bluetoothearphone;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

/**
 * Follows the connection and battery level of headsets other than AirPods and reports them as
 * BLUETOOTH_* broadcasts, only while "key_pref_enable_service" is on (absent counts as on).
 */
public class BluetoothService extends Service {

    /**
     * The action is kept as a string; the system sends it with the level in the extra read below.
     */
    private static final String ACTION_BATTERY_LEVEL_CHANGED = "android.bluetooth.device.action.BATTERY_LEVEL_CHANGED";

    /**
     * The headset seen connected, with its last level; null while none is.
     */
    private static ConnectedDevice connectedDevice;

    /**
     * Seeded from the preference in onCreate; afterwards only On and Off change it.
     */
    private boolean enabled;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("SummyApplications.BluetoothEarphone.Service.Off".equals(action)) {
                enabled = false;
                // There is no scan here, so dropping the device is all Off has to do.
                connectedDevice = null;
                return;
            }
            if ("SummyApplications.BluetoothEarphone.Service.On".equals(action)) {
                enabled = true;
                return;
            }

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // AirPods are left to AirPodsService. A device whose UUIDs are unknown fails that test
            // and is handled here.
            if (!enabled || device == null || AirPodsService.isAirPods(device)) {
                return;
            }

            Intent info;
            if (ACTION_BATTERY_LEVEL_CHANGED.equals(action)) {
                // The level is -1 when the extra is absent, which the display shows as no reading.
                int level = intent.getIntExtra("android.bluetooth.device.extra.BATTERY_LEVEL", -1);
                // A level for an untracked device, or for a device other than the tracked one,
                // makes it the tracked device, so a level event also covers a missed connect.
                if (!isDeviceConnected(device.getAddress())) {
                    connectedDevice = newConnectedDevice(device);
                }
                // The single level goes in the left slot; right and case stay -1.
                connectedDevice.setBatteryLevels(level, -1, -1);
                connectedDevice.setLastUpdated(System.currentTimeMillis());

                info = new Intent("BLUETOOTH_BATTERY_INFO");
                info.putExtra("StatusConnect", true);
                info.putExtra("StatusLeftBatteryLevel", level);
                // The system tells no charging state.
                info.putExtra("StatusLeftBatteryCharging", false);
            } else {
                // Only ACL_CONNECTED and ACL_DISCONNECTED reach this branch, so anything other
                // than a connect is a disconnect.
                boolean connected = BluetoothDevice.ACTION_ACL_CONNECTED.equals(action);
                if (connected) {
                    connectedDevice = newConnectedDevice(device);
                } else if (isDeviceConnected(device.getAddress())) {
                    connectedDevice = null;
                }

                info = new Intent("BLUETOOTH_CONNECTIVITY_INFO");
                info.putExtra("StatusConnect", connected);
            }
            info.putExtra("Name", device.getName());
            info.putExtra("Address", device.getAddress());
            sendBroadcast(info);
        }
    };

    public static boolean isDeviceConnected(String address) {
        ConnectedDevice device = connectedDevice;
        return device != null && device.getAddress().equals(address);
    }

    public static ConnectedDevice getConnectedDevice() {
        return connectedDevice;
    }

    private static ConnectedDevice newConnectedDevice(BluetoothDevice device) {
        ConnectedDevice connected = new ConnectedDevice(device.getName(), device.getAddress());
        // airPods stays false, so the home page shows a single level for this device.
        connected.setConnected(true);
        return connected;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_pref_enable_service", true);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(ACTION_BATTERY_LEVEL_CHANGED);
        filter.addAction("SummyApplications.BluetoothEarphone.Service.On");
        filter.addAction("SummyApplications.BluetoothEarphone.Service.Off");
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        // A stopped service no longer follows the connection.
        connectedDevice = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
