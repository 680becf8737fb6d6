/*
 * Runs the main screen: a three-page ViewPager kept in step with a bottom navigation bar, a device
 * list built from stored devices merged with the adapter's bonded devices, and live updates from
 * two broadcast receivers. refreshDevices fills the shared devicesByAddress map from DeviceStore
 * and the bonded set, updateDeviceList pushes the registered entries of that map to
 * deviceListAdapter, and both receivers route each broadcast through updateDeviceInfo into the
 * same map. onResume registers the receivers and starts the services only once location and
 * overlay permission are held, then shows prompts. One shared snackbar field and two dialog fields
 * let each later prompt see what is already on screen, and onDestroy dismisses them and
 * unregisters the receivers.
 */
package com.velterix.bluetoothearphone;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.velterix.bluetooth.earphone.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Takes bottom-navigation taps to move the pager, and takes callbacks from the device list
 * fragment and adapter so the list can reach back into this activity.
 */
public class MainActivity extends SystemBaseActivity
        implements BottomNavigationView.OnNavigationItemSelectedListener,
        DeviceListFragment.Listener,
        DeviceListAdapter.OnDeviceSelectedListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    private ViewPager viewPager;
    /**
     * Navigation item last checked by onPageSelected; while it is null, item 0 is treated as the
     * checked one to clear.
     */
    private MenuItem selectedMenuItem;

    /**
     * Null until the matching register method runs; the null checks there keep repeated onResume
     * calls from registering twice, and onDestroy unregisters only the ones that were set.
     */
    private AirPodsInfoReceiver airPodsReceiver;
    private BluetoothInfoReceiver bluetoothReceiver;

    /**
     * Every known device keyed by hardware address, written by refreshDevices, updateDeviceInfo
     * and onActivityResult; only entries flagged registered are shown in the list.
     */
    private HashMap<String, ConnectedDevice> devicesByAddress;
    private DeviceListAdapter deviceListAdapter;

    /**
     * Single slot shared by every snackbar prompt, so each show method can check it first and
     * either yield to or dismiss the one currently on screen.
     */
    private Snackbar snackbar;
    private AlertDialog privacyPolicyDialog;
    private AlertDialog bluetoothDisabledDialog;

    private DeviceStore deviceStore;

    /**
     * Cleared by resetState and read only by onItemCountChanged.
     */
    private boolean updating;
    private List cachedDevices;

    /**
     * Supplies the pages in the same order as the bottom navigation items: 0 the device list, 1
     * the volume key preferences, and 2 (the default branch) a new DeviceListFragment.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Returns the existing deviceListAdapter field rather than building a new
                    // page, so page 0 shares the instance that updateDeviceList fills.
                    return deviceListAdapter;
                case 1:
                    return new VolumeKeyPrefsFragment();
                default:
                    return new DeviceListFragment();
            }
        }

        @Override
        public int getCount() {
            // Matches the 0 to 2 range that onPageSelected accepts and the three navigation items.
            return 3;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The store has to exist before refreshDevices reads it a few steps later.
        deviceStore = new DeviceStore(this);

        resetState();

        setupViewPager();

        BottomNavigationView bottomNavigationView = findViewById(R.id.navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(this);

        // Created before refreshDevices, which writes every stored and bonded device into it.
        devicesByAddress = new HashMap<>();

        // false adds only bonded devices not already known; entries that came from the store keep
        // their saved name and registered flag.
        refreshDevices(false);

        // Publishes the registered entries now; with refresh true the null device argument is not
        // used.
        updateDeviceList(true, null);

        // On Battery settings
        requestBatteryOptimizationExemption();

        // Also called from onResume; the isShowing guard inside keeps the two calls from stacking
        // two dialogs.
        checkPrivacyPolicyConsent();

        initFeatures();

        initSettings();

        showBatteryServiceDisabledSnackbar();
    }

    private void setupViewPager() {

        viewPager = findViewById(R.id.viewpager);

        TabPagerAdapter tabAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(tabAdapter);

        // Keeps the navigation bar in step when the user swipes between pages instead of tapping.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Ignores positions outside the three navigation items so getItem(position) below
                // cannot go out of range.
                if (position < 0 || position > 2) {
                    return;
                }

                BottomNavigationView bottomNavigationView = findViewById(R.id.navigation);
                if (bottomNavigationView == null) {
                    return;
                }

                // Clears the previous check mark; before any page change the home item is assumed
                // to be the checked one.
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(false);
                } else {
                    bottomNavigationView.getMenu().getItem(0).setChecked(false);
                }

                bottomNavigationView.getMenu().getItem(position).setChecked(true);
                selectedMenuItem = bottomNavigationView.getMenu().getItem(position);

                // Coming back to the home page rebuilds the list only when the adapter reports
                // itself stale, avoiding a rebuild on every swipe.
                if (position == 0) { // Home tab
                    if (deviceListAdapter != null && deviceListAdapter.needsRefresh()) {
                        updateDeviceList(true, null);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void resetState() {
        updating = false;
        cachedDevices = null;
    }

    private void initFeatures() {
    }

    private void initSettings() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Call order sets snackbar priority. The disabled-service snackbar dismisses any shown one.
     * The battery and not-supported snackbars give way to whatever is already showing or queued.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // With a permission missing this opens the intro screen on every resume; with both held it
        // registers the receivers and may start the services.
        checkPermissionsAndStart();

        // Runs before the other snackbar prompts, so its message replaces a visible one while the
        // later prompts yield to it.
        showBatteryServiceDisabledSnackbar();

        // On Battery settings
        requestBatteryOptimizationExemption();
        // Skipped while the privacy dialog is showing or Bluetooth is on.
        showBluetoothDisabledDialog();
        checkPrivacyPolicyConsent();
        refreshPrivacyPolicyConsent();

        showAirPodsNotSupportedSnackbar();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestBatteryOptimizationExemption() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            return;
        }

        final String packageName = getApplicationContext().getPackageName();

        if (pm.isIgnoringBatteryOptimizations(packageName)) {
            return;
        }

        // Runs from both onCreate and onResume. This check stops a second snackbar from replacing
        // one already on screen or queued to show next.
        if (snackbar != null && snackbar.isShownOrQueued()) {
            return;
        }

        // Indefinite duration keeps the prompt up until its action is tapped or another snackbar
        // takes the slot.
        snackbar = Snackbar.make(findViewById(R.id.container), getString(R.string.battery_settings_short_message), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // The package: URI tells the system request screen which app is asking;
                    // devices without that screen end in the catch and only log.
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

            }
        });
        // Recolors the message and allows up to five lines so longer translated text is not cut
        // short.
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        if (textView != null) {
            textView.setTextColor(Color.WHITE);
            textView.setMaxLines(5);
        }
        snackbar.show();
    }

    private void registerAirPodsReceiver() {

        if (airPodsReceiver == null) {
            airPodsReceiver = new AirPodsInfoReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("AIR_PODS_BATTERY_INFO");
            intentFilter.addAction("AIR_PODS_CONNECTIVITY_INFO");
            ContextCompat.registerReceiver(this, airPodsReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    private void registerBluetoothReceiver() {

        if (bluetoothReceiver == null) {
            bluetoothReceiver = new BluetoothInfoReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("BLUETOOTH_BATTERY_INFO");
            intentFilter.addAction("BLUETOOTH_CONNECTIVITY_INFO");
            ContextCompat.registerReceiver(this, bluetoothReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    private void checkPermissionsAndStart() {

        // Start services after checked permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                !hasOverlayPermission()) {
            showAppIntro();
        } else {
            registerAirPodsReceiver();
            registerBluetoothReceiver();
            startServicesOnFirstLaunch();
        }
    }

    private void startServicesOnFirstLaunch() {

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean servicesStarted = preferences.getBoolean("key_pref_first_launch_after_install", false);
        if (servicesStarted) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("key_pref_first_launch_after_install", true);
        editor.apply();

        Log.d(TAG, "First launch app.");

        startService(new Intent(this, AirPodsService.class));
        startService(new Intent(this, BluetoothService.class));
        startService(new Intent(this, VolumeKeyService.class));
    }

    private void showAppIntro() {
        // NEW_TASK flag launches the intro screen as its own task.
        Intent intent = new Intent(this, AppIntroActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void showHelp()
    {
        Intent intent = new Intent(this, AppIntroActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void showBatteryServiceDisabledSnackbar() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean enableService = preferences.getBoolean("key_pref_enable_service", true);
        if (enableService) {
            return;
        }

        // Only a visible snackbar is dismissed; a queued one is not, and the field is pointed at
        // the new snackbar either way.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }

        snackbar = Snackbar.make(findViewById(R.id.container), getString(R.string.bluetooth_battery_service_is_disabled), Snackbar.LENGTH_INDEFINITE);
        // The empty listener still gives an OK button, and Snackbar dismisses itself when its
        // action is tapped.
        snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        if (textView != null) {
            textView.setTextColor(Color.WHITE);
            textView.setMaxLines(5);
        }
        snackbar.show();
    }

    private void showNewVersionSnackbar() {

        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }

        snackbar = Snackbar.make(findViewById(R.id.container), getString(R.string.action_new_version_message), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        if (textView != null) {
            textView.setTextColor(Color.WHITE);
            textView.setMaxLines(5);
        }
        snackbar.show();
    }

    private void notifyNewVersion() {
        showNewVersionSnackbar();
    }

    private void loadStoredItems() {
        List<ConnectedDevice> stored = new DeviceStore(this).getDevices();
        List items = new ArrayList<>();
        for (int i = 0; i < stored.size(); i++) {
            items.add(stored.get(i));
        }
        onStoredItemsLoaded();
    }

    private void onStoredItemsLoaded() {
    }

    private void refreshDevices(boolean updateList) {

        // Created lazily so the pager's page 0 and updateDeviceList both find an adapter.
        if (deviceListAdapter == null) {
            deviceListAdapter = DeviceListAdapter.create();
        }

        List<ConnectedDevice> connectedDevices = deviceStore.getDevices();
        for (int i = 0; i < connectedDevices.size(); i++) {
            ConnectedDevice device = connectedDevices.get(i);
            // The isAirPods flag picks which service is asked whether the address is connected.
            if (device.isAirPods()) {
                device.setConnected(AirPodsService.isDeviceConnected(device.getAddress()));
            } else {
                device.setConnected(BluetoothService.isDeviceConnected(device.getAddress()));
            }
            // A stored entry replaces any map entry with the same address, including one already
            // filled by a broadcast.
            devicesByAddress.put(device.getAddress(), device);
        }

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        // If the Bluetooth service, the adapter or the bonded set is missing, bonded devices are
        // skipped and only stored devices are loaded.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter == null ? null : bluetoothAdapter.getBondedDevices();
        if (pairedDevices != null) {

            for (BluetoothDevice pairedDevice : pairedDevices) {

                if (!devicesByAddress.containsKey(pairedDevice.getAddress())) {

                    // Example: a headset bonded in system settings but never reported gets levels
                    // -1, -1, -1, no charging and lastUpdated -1 until a broadcast for its address
                    // arrives.
                    ConnectedDevice deviceToStore = new ConnectedDevice(pairedDevice.getName(), pairedDevice.getAddress());
                    deviceToStore.setRegistered(true);
                    deviceToStore.setAirPods(false);
                    deviceToStore.setConnected(false);
                    deviceToStore.setBatteryLevels(-1, -1, -1);
                    deviceToStore.setCharging(false, false, false);
                    deviceToStore.setLastUpdated(-1L);

                    devicesByAddress.put(pairedDevice.getAddress(), deviceToStore);
                    deviceStore.addDevice(deviceToStore);
                } else {

                    // With updateList false, as from onCreate, bonded devices that are already
                    // known are left untouched.
                    if (!updateList) {
                        continue;
                    }

                    if (devicesByAddress.containsKey(pairedDevice.getAddress())) {
                        ConnectedDevice deviceToStore = devicesByAddress.get(pairedDevice.getAddress());
                        if (deviceToStore != null) {
                            // A known but unregistered device, as onActivityResult leaves one,
                            // counts as updated, so a refresh puts it back in the list.
                            boolean updated = !deviceToStore.isRegistered();
                            try {
                                // If the stored name is null, equals throws; the catch stores an
                                // empty name instead and still saves the device.
                                if (!deviceToStore.getName().equals(pairedDevice.getName())) {
                                    deviceToStore.setName(pairedDevice.getName());
                                    updated = true;
                                }
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                deviceToStore.setName("");
                                updated = true;
                            }
                            if (updated) {
                                deviceToStore.setRegistered(true);
                                deviceStore.updateDevice(deviceToStore);
                                devicesByAddress.put(pairedDevice.getAddress(), deviceToStore);
                            }
                        }
                    }
                }
            }
        }
    }

    private void updateDeviceList(boolean refresh, final ConnectedDevice connectedDevice) {

        if (refresh) {
            List<ConnectedDevice> registeredDevices = new ArrayList<ConnectedDevice>();
            Iterator<Map.Entry<String, ConnectedDevice>> it = devicesByAddress.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ConnectedDevice> entry = it.next();
                ConnectedDevice device = entry.getValue();
                if (device.isRegistered()) {
                    registeredDevices.add(device);
                }
            }
            deviceListAdapter.setItems(registeredDevices);
        } else {
            deviceListAdapter.updateItem(connectedDevice, false);
        }
    }

    /**
     * Gives way to any shown or queued snackbar. It appears only when AirPodsService reports no
     * support.
     */
    private void showAirPodsNotSupportedSnackbar() {

        if (snackbar != null && snackbar.isShownOrQueued()) {
            return;
        }

        if (AirPodsService.isSupported(this)) {
            return;
        }

        // Allows seven message lines here, against five for the other snackbars.
        snackbar = Snackbar.make(findViewById(R.id.container), getString(R.string.not_supported_airpods), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        if (textView != null) {
            textView.setTextColor(Color.WHITE);
            textView.setMaxLines(7);
        }
        snackbar.show();
    }

    protected class AirPodsInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            boolean update;
            boolean statusConnect = false;
            String deviceName = "";
            String address = "";
            int statusLeftLevel = -1;
            int statusRightLevel = -1;
            int statusCaseLevel = -1;
            boolean statusLeftCharging = false;
            boolean statusRightCharging = false;
            boolean statusCaseCharging = false;

            if (action.equals("AIR_PODS_BATTERY_INFO")) {
                update = false;
                // Bundle getters return false or 0 for missing keys, so an absent level arrives as
                // 0, not -1.
                statusConnect = extras.getBoolean("StatusConnect");
                deviceName = extras.getString("Name");
                // A missing address comes back null and is then dropped by updateDeviceInfo.
                address = extras.getString("Address");
                statusLeftLevel = extras.getInt("StatusLeftBatteryLevel");
                statusRightLevel = extras.getInt("StatusRightBatteryLevel");
                statusCaseLevel = extras.getInt("StatusCaseBatteryLevel");
                statusLeftCharging = extras.getBoolean("StatusLeftBatteryCharging");
                statusRightCharging = extras.getBoolean("StatusRightBatteryCharging");
                statusCaseCharging = extras.getBoolean("StatusCaseBatteryCharging");
            } else {
                update = true;
                statusConnect = extras.getBoolean("StatusConnect");
                deviceName = extras.getString("Name");
                address = extras.getString("Address");
            }

            Log.v(TAG, "AirPods1/2 Info\nName = " + deviceName
                    + "\naddress = " + address
                    + "\nconnect = " + statusConnect
                    + "\nleft = " + statusLeftLevel
                    + "\nright = " + statusRightLevel
                    + "\ncase = " + statusCaseLevel
                    + "\ncharge left = " + statusLeftCharging
                    + "\ncharge right = " + statusRightCharging
                    + "\ncharge case = " + statusCaseCharging);

            updateDeviceInfo(statusConnect, update,
                    deviceName,
                    address,
                    true,
                    statusLeftLevel,
                    statusRightLevel,
                    statusCaseLevel,
                    statusLeftCharging,
                    statusRightCharging,
                    statusCaseCharging);
        }
    }

    protected class BluetoothInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            boolean update;
            boolean statusConnect = false;
            String deviceName = "";
            String address = "";
            int statusLeftLevel = -1;
            boolean statusLeftCharging = false;

            if (action.equals("BLUETOOTH_BATTERY_INFO")) {
                update = false;
                statusConnect = extras.getBoolean("StatusConnect");
                deviceName = extras.getString("Name");
                address = extras.getString("Address");
                statusLeftLevel = extras.getInt("StatusLeftBatteryLevel");
                statusLeftCharging = extras.getBoolean("StatusLeftBatteryCharging");
            } else {
                update = true;
                statusConnect = extras.getBoolean("StatusConnect");
                deviceName = extras.getString("Name");
                address = extras.getString("Address");
            }

            Log.v(TAG, "Bluetooth Info\nName = " + deviceName
                    + "\naddress = " + address
                    + "\nconnect = " + statusConnect
                    + "\nlevel = " + statusLeftLevel
                    + "\ncharge = " + statusLeftCharging);

            updateDeviceInfo(statusConnect, update,
                    deviceName,
                    address,
                    false,
                    statusLeftLevel,
                    -1,
                    -1,
                    statusLeftCharging,
                    false,
                    false);
        }
    }

    private void updateDeviceInfo(boolean statusConnect, boolean update, String name, final String address, boolean isAirPods, int statusLeftLevel, int statusRightLevel, int statusCaseLevel, boolean statusLeftCharging, boolean statusRightCharging, boolean statusCaseCharging) {

        if (address == null) {
            return;
        }

        ConnectedDevice device;
        if (!devicesByAddress.containsKey(address)) {
            device = new ConnectedDevice(name, address);
        } else {
            device = devicesByAddress.get(address);
        }

        // Guards a map entry whose stored value is null.
        if (device == null) {
            return;
        }

        // Example: a battery broadcast from BluetoothInfoReceiver sets the flag false even if the
        // stored device had it true, while a connectivity broadcast keeps it.
        device.setAirPods(update ? device.isAirPods() : isAirPods);
        device.setConnected(statusConnect);
        device.setBatteryLevels(statusLeftLevel, statusRightLevel, statusCaseLevel);
        device.setCharging(statusLeftCharging, statusRightCharging, statusCaseCharging);
        // Wall-clock milliseconds, replacing the -1 placeholder set for newly bonded devices.
        device.setLastUpdated(System.currentTimeMillis());

        // An unregistered device is also kept, so later broadcasts for its address reuse this same
        // object.
        devicesByAddress.put(address, device);
        if (device.isRegistered()) {
            // Only the changed row is updated here; a full rebuild waits for refresh paths.
            updateDeviceList(false, device);
        }
    }

    @Override
    public void onDestroy() {

        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }

        if (privacyPolicyDialog != null && privacyPolicyDialog.isShowing()) {
            privacyPolicyDialog.dismiss();
        }

        if (bluetoothDisabledDialog != null && bluetoothDisabledDialog.isShowing()) {
            bluetoothDisabledDialog.dismiss();
        }

        if (airPodsReceiver != null) {
            unregisterReceiver(airPodsReceiver);
        }
        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_refresh:
                // true so known bonded devices are renamed and re-registered before the whole list
                // is rebuilt.
                refreshDevices(true);
                updateDeviceList(true, null);
                return true;

            case R.id.action_bluetooth_settings:
                try {
                    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;

            case R.id.action_help:
                showHelp();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.navigation_home:
                viewPager.setCurrentItem(0);
                break;

            case R.id.navigation_volume_key:
                viewPager.setCurrentItem(1);
                break;

            case R.id.navigation_advance:
                viewPager.setCurrentItem(2);
                break;

            default:
                break;
        }
        return true;
    }

    public void onItemCountChanged(int count) {
        if (updating && cachedDevices != null) {
        }
    }

    /**
     * Request code 3 links the result to the branch in onActivityResult.
     */
    public void openDeviceSettings(ConnectedDevice connectedDevice) {
        Intent intent = new Intent(this, DeviceSettingsActivity.class);
        intent.putExtra("ITEM", connectedDevice);
        startActivityForResult(intent, 3);
    }

    public boolean hasOverlayPermission() {
        // Treated as granted below API 26 (O).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        return Settings.canDrawOverlays(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (requestCode == 3) {

            // Set result Back from Device Settings
            Bundle extras = data.getExtras();
            if (extras == null) {
                return;
            }

            boolean updated = (boolean) extras.get("EXTRA_ITEM_UPDATED");
            ConnectedDevice connectedDevice = (ConnectedDevice) extras.get("EXTRA_ITEM");

            if (connectedDevice != null) {
                if (updated) {
                    devicesByAddress.remove(connectedDevice.getAddress());
                    connectedDevice.setRegistered(false);
                    connectedDevice.setConnected(false);
                    connectedDevice.setBatteryLevels(-1, -1, -1);
                    connectedDevice.setCharging(false, false, false);
                    connectedDevice.setAirPods(false);

                    // The returned object replaces the map entry, so later broadcasts for this
                    // address update the reset copy.
                    devicesByAddress.put(connectedDevice.getAddress(), connectedDevice);
                    deviceStore.updateDevice(connectedDevice);

                    // refresh is true, so the passed device is ignored and the list is rebuilt
                    // from registered entries, which no longer include it.
                    updateDeviceList(true, connectedDevice);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showPrivacyPolicyDialog() {
        // The dialog is not cancelable, and only OK stores acceptance; until then
        // checkPrivacyPolicyConsent shows it again on each resume.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setTitle(R.string.privacy_policy);
        builder.setMessage(R.string.consent_form_message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                        .putBoolean("key_pref_privacy_policy_accepted", true).apply();
            }
        });
        builder.setNegativeButton(R.string.consent_form_check_google_policy, null);

        privacyPolicyDialog = builder.create();
        // Not shown while the activity is finishing; any exception from show or the button
        // rewiring is caught and logged.
        if (!isFinishing()) {
            try {
                privacyPolicyDialog.show();
                // The negative button gets a new listener after show(), when getButton returns the
                // view. Replacing the listener keeps the dialog open while the policy page opens.
                Button policyButton = privacyPolicyDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                policyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // when the button is clicked
                        // open policy
                        Uri uri = Uri.parse("https://policies.google.com/technologies/partner-sites");
                        // ACTION_VIEW hands the page to whatever app handles web links; with none
                        // installed the catch logs it.
                        Intent policyIntent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(policyIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the privacy policy dialog until the user accepts it with OK, never on top of one
     * already open.
     */
    private void checkPrivacyPolicyConsent() {
        // Returns when consent is stored or this dialog is already on screen.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_pref_privacy_policy_accepted", false) ||
                (privacyPolicyDialog != null && privacyPolicyDialog.isShowing())) {
            return;
        }
        showPrivacyPolicyDialog();
    }

    private void refreshPrivacyPolicyConsent() {
    }

    private void showBluetoothDisabledDialog() {

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (bluetoothAdapter == null || bluetoothAdapter.isEnabled()) {
            return;
        }

        if ((bluetoothDisabledDialog != null && bluetoothDisabledDialog.isShowing()) ||
                (privacyPolicyDialog != null && privacyPolicyDialog.isShowing())) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setTitle(R.string.bluetooth_setting_error);
        builder.setMessage(R.string.bluetooth_setting_error_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        bluetoothDisabledDialog = builder.create();
        // Not shown while the activity is finishing, though the created dialog is still stored in
        // the field.
        if (!isFinishing()) {
            bluetoothDisabledDialog.show();
        }
    }
}
