/*
 * A receiver registered in onCreate drives the whole service. The On and Off actions flip the
 * enabled flag. An ACL connect of a device listing the AirPods UUID creates the static
 * connectedDevice and starts a BLE scan for Apple manufacturer data. A disconnect of that same
 * address clears the device and stops the scan. Each scan result reaches
 * onProximityPairingMessage, which writes the decoded levels into connectedDevice and broadcasts
 * them. Other code reads that static state through getConnectedDevice and isDeviceConnected; it is
 * null after Off, after onDestroy, or while no AirPods are connected.
 */
package com.velterix.bluetoothearphone;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.ParcelUuid;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.util.Collections;
import java.util.UUID;

/**
 * Follows the AirPods' connection and, while they are connected, reads their battery from Apple's
 * proximity pairing advertisements. It reports both as AIR_PODS_* broadcasts, and works only while
 * "key_pref_enable_service" is on (absent counts as on), switched by the quick settings tile.
 */
public class AirPodsService extends Service {

    /**
     * isAirPods compares this against the UUIDs the system reports for a device; a device whose
     * UUID list is not yet known never matches.
     */
    private static final UUID AIR_PODS_UUID = UUID.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a");
    /**
     * 76 is 0x4C, the company id under which the scan filter and getManufacturerSpecificData look
     * up the manufacturer data.
     */
    private static final int APPLE_COMPANY_ID = 76;

    /**
     * The AirPods seen connected, with their last levels; null while none are.
     */
    private static ConnectedDevice connectedDevice;

    private boolean enabled;
    /**
     * Non-null only between a startScan that obtained a scanner and the next stopScan, which uses
     * it to tell whether a scan is running.
     */
    private BluetoothLeScanner scanner;

    /**
     * Runs for each advertisement passing the Apple filter. A result without a scan record is
     * skipped, and a record without Apple data yields null, which the decoder rejects.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            if (record != null) {
                onProximityPairingMessage(record.getManufacturerSpecificData(APPLE_COMPANY_ID));
            }
        }
    };

    /**
     * Off and On carry no device extra, so they are handled before the device check.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("SummyApplications.BluetoothEarphone.Service.Off".equals(action)) {
                enabled = false;
                // Off also drops the scan and the tracked AirPods, so after a later On no battery
                // is read until the next ACL connect.
                stopScan();
                connectedDevice = null;
                return;
            }
            if ("SummyApplications.BluetoothEarphone.Service.On".equals(action)) {
                enabled = true;
                return;
            }

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // While disabled, ACL events are dropped before any state changes; devices without the
            // AirPods UUID are left to BluetoothService, which applies the opposite test.
            if (!enabled || device == null || !isAirPods(device)) {
                return;
            }

            // The filter lets in only ACL_CONNECTED and ACL_DISCONNECTED as device actions, so
            // anything else reaching here is a disconnect.
            boolean connected = BluetoothDevice.ACTION_ACL_CONNECTED.equals(action);
            if (connected) {
                // A connect replaces any previous AirPods, and the new levels stay -1 until an
                // advertisement arrives.
                connectedDevice = new ConnectedDevice(device.getName(), device.getAddress());
                connectedDevice.setAirPods(true);
                connectedDevice.setConnected(true);
                startScan();
            } else if (isDeviceConnected(device.getAddress())) {
                connectedDevice = null;
                stopScan();
            }

            Intent info = new Intent("AIR_PODS_CONNECTIVITY_INFO");
            info.putExtra("StatusConnect", connected);
            info.putExtra("Name", device.getName());
            info.putExtra("Address", device.getAddress());
            sendBroadcast(info);
        }
    };

    /**
     * The battery reading needs Bluetooth LE.
     */
    public static boolean isSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isDeviceConnected(String address) {
        // The static field is copied once so that the null check and the address comparison see
        // the same object.
        ConnectedDevice device = connectedDevice;
        return device != null && device.getAddress().equals(address);
    }

    public static ConnectedDevice getConnectedDevice() {
        return connectedDevice;
    }

    /**
     * AirPods list their own service UUID. BluetoothService leaves these devices to this service.
     */
    static boolean isAirPods(BluetoothDevice device) {
        // getUuids can return null when the system has not yet fetched the device's services; such
        // a device is not treated as AirPods.
        ParcelUuid[] uuids = device.getUuids();
        if (uuids != null) {
            for (ParcelUuid uuid : uuids) {
                if (AIR_PODS_UUID.equals(uuid.getUuid())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Read once at creation; afterwards only the On and Off broadcasts change enabled.
        enabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_pref_enable_service", true);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction("SummyApplications.BluetoothEarphone.Service.On");
        filter.addAction("SummyApplications.BluetoothEarphone.Service.Off");
        // The receiver is not exported, so apart from system broadcasts such as the ACL events,
        // only this app's own broadcasts reach it.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        // This service started the scan, so it must stop it here or the system keeps delivering
        // results to scanCallback.
        stopScan();
        unregisterReceiver(receiver);
        // A stopped service no longer follows the connection.
        connectedDevice = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startScan() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Either lookup may yield null, and getBluetoothLeScanner returns null while Bluetooth is
        // off; in each case no scan starts and scanner stays null.
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            // An empty data array with no mask matches any Apple manufacturer data whatever its
            // content; the message type is checked in the decoder.
            ScanFilter filter = new ScanFilter.Builder().setManufacturerData(APPLE_COMPANY_ID, new byte[0]).build();
            scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
        }
    }

    private void stopScan() {
        if (scanner != null) {
            // Nulling the scanner makes a second stopScan, such as Off followed by onDestroy, do
            // nothing.
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    /**
     * Byte 0 is the message type (0x07) and byte 1 its length (0x19). Byte 6 holds the pods'
     * levels, a nibble each; byte 7 the charging flags (high nibble) and the case level (low
     * nibble). Bit 0x20 of byte 5 tells which pod is in the low nibble and the lower charging bit.
     */
    private void onProximityPairingMessage(byte[] data) {
        ConnectedDevice device = connectedDevice;
        // The message is rejected, leaving the stored levels unchanged, when no AirPods are
        // tracked, when Apple data is absent, when it is shorter than 27 bytes, or when the type
        // or length byte differs.
        if (device == null || data == null || data.length < 27 || data[0] != 0x07 || data[1] != 0x19) {
            return;
        }

        // Example: byte 5 0x20, byte 6 0x98 and byte 7 0x15 give left 80, right 90, case 50, with
        // only the left pod charging.
        boolean leftInLowNibble = (data[5] & 0x20) != 0;
        int lowPod = level(data[6] & 0x0F);
        // Bytes are signed, so 0xF3 shifts to 0xFFFFFFFF; the mask keeps only the nibble 15.
        int highPod = level((data[6] >> 4) & 0x0F);
        // In this high nibble of byte 7, bit 0 is the pod in the low nibble, bit 1 the other pod,
        // and bit 2 the case.
        int chargingFlags = (data[7] >> 4) & 0x0F;
        boolean lowPodCharging = (chargingFlags & 0x01) != 0;
        boolean highPodCharging = (chargingFlags & 0x02) != 0;

        int left = leftInLowNibble ? lowPod : highPod;
        int right = leftInLowNibble ? highPod : lowPod;
        int caseLevel = level(data[7] & 0x0F);
        boolean leftCharging = leftInLowNibble ? lowPodCharging : highPodCharging;
        boolean rightCharging = leftInLowNibble ? highPodCharging : lowPodCharging;
        boolean caseCharging = (chargingFlags & 0x04) != 0;

        // The shared object is updated in place, so callers of getConnectedDevice see the new
        // levels without getting a new instance.
        device.setBatteryLevels(left, right, caseLevel);
        device.setCharging(leftCharging, rightCharging, caseCharging);
        device.setLastUpdated(System.currentTimeMillis());

        // StatusConnect is always true because a message is decoded only while AirPods are
        // tracked.
        Intent info = new Intent("AIR_PODS_BATTERY_INFO");
        info.putExtra("StatusConnect", true);
        info.putExtra("Name", device.getName());
        info.putExtra("Address", device.getAddress());
        info.putExtra("StatusLeftBatteryLevel", left);
        info.putExtra("StatusRightBatteryLevel", right);
        info.putExtra("StatusCaseBatteryLevel", caseLevel);
        info.putExtra("StatusLeftBatteryCharging", leftCharging);
        info.putExtra("StatusRightBatteryCharging", rightCharging);
        info.putExtra("StatusCaseBatteryCharging", caseCharging);
        sendBroadcast(info);
    }

    /**
     * A nibble of 0 to 10 is tens of percent; 15, or any other, is no reading.
     */
    private static int level(int nibble) {
        // Example: 8 gives 80, 10 gives 100, and 11 to 15 all give -1.
        return nibble <= 10 ? nibble * 10 : -1;
    }
}
