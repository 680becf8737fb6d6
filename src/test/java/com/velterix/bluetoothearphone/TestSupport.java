/*
 * Static helpers that the tests share, with two lists that hold every activity and service
 * controller a test opened so that closeAll can close them. launch always calls closeAll first, so
 * a service started before a launch gets destroyed; tests therefore start services after
 * launching. rows idles the looper, finds the home fragment and renders each adapter row as text,
 * so assertions see the state after any pending broadcasts.
 */
package com.velterix.bluetoothearphone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.os.ParcelUuid;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.velterix.bluetooth.earphone.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * What the tests share: Bluetooth devices, a launch past the intro and privacy dialog, and the
 * home page's rows as text.
 */
final class TestSupport {

    /**
     * Static, so the entries outlive a single test until closeAll clears them.
     */
    private static final List<ActivityController<MainActivity>> launched = new ArrayList<>();
    private static final List<ServiceController<?>> services = new ArrayList<>();

    private TestSupport() {
    }

    /**
     * Uses the default adapter's remote device for the address and names it through its shadow.
     */
    static BluetoothDevice device(String address, String name, boolean airPods) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        if (airPods) {
            // Only AirPods devices get this fixed service UUID, which the services are expected to
            // use to tell them apart.
            shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a")});
        }
        return device;
    }

    static void pair(BluetoothDevice... devices) {
        // Replaces the bonded set rather than adding to it; calling with no arguments unpairs
        // every device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
    }

    /**
     * Both permissions granted and the privacy policy accepted, as after the first start.
     */
    static ActivityController<MainActivity> launchSetUp() {
        // Coarse location together with the overlay permission keeps the activity from opening the
        // intro.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        // commit, not apply, so the flag is written before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_pref_privacy_policy_accepted", true).commit();
        return launch();
    }

    /**
     * Closes the screen launched before, as a user leaving it does, so that its snackbar goes too.
     */
    static ActivityController<MainActivity> launch() {
        closeAll();
        // setup runs the full start of the activity; the one-second idle then lets delayed work
        // such as the snackbar's slide-in finish.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        launched.add(controller);
        return controller;
    }

    static <T extends Service> T startService(Class<T> type) {
        // Calls only create, not onStartCommand; the controller is kept so that closeAll can
        // destroy it.
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.add(controller);
        return controller.get();
    }

    /**
     * Closes the screens and stops the services that a test started.
     */
    static void closeAll() {
        for (ActivityController<MainActivity> controller : launched) {
            controller.close();
        }
        // Cleared so that a later call does not close the same controllers twice.
        launched.clear();
        for (ServiceController<?> controller : services) {
            controller.destroy();
        }
        services.clear();
        // Lets a dismissed snackbar slide out, which frees Snackbar's one shared slot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static <T extends Fragment> T page(MainActivity activity, Class<T> type) {
        // Returns the first fragment of the type, and fails with AssertionError instead of
        // returning null when none is attached.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /**
     * Each row of the home page as "name: status".
     */
    static List<String> rows(MainActivity activity) {
        // Idles first, so broadcasts and list updates are applied before the adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) page(activity, DeviceListAdapter.class).getView();
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Builds a fresh view for each position, with no recycled view passed in.
            android.view.View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.device_name)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.device_status)).getText().toString().replace("\n", ", "));
        }
        return rows;
    }
}
