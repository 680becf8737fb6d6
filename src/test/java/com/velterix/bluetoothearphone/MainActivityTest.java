/*
 * Drives MainActivity under Robolectric through its three pages, the options menu, the device
 * settings round trip, its snackbars and dialogs, and the volume-key preferences. Each test sets
 * paired devices, stored devices, permissions, preferences or the Bluetooth state before
 * TestSupport launches the screen, because the activity reads them while it is created. A second
 * launch within a test closes the first screen and builds a new one. Home rows are compared as the
 * text that TestSupport.rows builds, and a fresh DeviceStore is read back to check what the
 * activity saved.
 */
package com.velterix.bluetoothearphone;

import static com.velterix.bluetoothearphone.TestSupport.device;
import static com.velterix.bluetoothearphone.TestSupport.launch;
import static com.velterix.bluetoothearphone.TestSupport.launchSetUp;
import static com.velterix.bluetoothearphone.TestSupport.page;
import static com.velterix.bluetoothearphone.TestSupport.pair;
import static com.velterix.bluetoothearphone.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velterix.bluetooth.earphone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preference file, which the activity and TestSupport also use; it serves both to
     * set up state and to check what the screens stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void closeScreens() {
        TestSupport.closeAll();
    }

    @Test
    public void navigationAndSwipesKeepPagesInStep() {
        MainActivity activity = launchSetUp().get();
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        ViewPager pager = activity.findViewById(R.id.viewpager);

        // Item order matches page index: home is 0, volume key is 1 and advance is 2.
        int[] items = {R.id.navigation_home, R.id.navigation_volume_key, R.id.navigation_advance};
        for (int page = 0; page < items.length; page++) {
            navigation.setSelectedItemId(items[page]);
            assertEquals(page, pager.getCurrentItem());
        }
        // The reverse direction: moving the pager must select the matching navigation item.
        pager.setCurrentItem(1);
        assertEquals(R.id.navigation_volume_key, navigation.getSelectedItemId());
    }

    @Test
    public void homeListsPairedDevicesAndKeepsThemAcrossLaunches() {
        DeviceStore store = new DeviceStore(app);
        // Stored before any launch and not registered, so it must stay off the home page even
        // though it is paired below.
        ConnectedDevice removed = new ConnectedDevice("Old", "00:00:00:00:00:02");
        store.addDevice(removed);
        pair(device("00:00:00:00:00:01", "Headset", false), device("00:00:00:00:00:02", "Old", false));

        // The first launch sees both paired devices and stores the headset after Old.
        launchSetUp();
        // Clears the bonded set, so the second launch can show the headset only from storage; this
        // proves that rows survive a relaunch.
        pair();
        MainActivity activity = launch().get();

        // Stored unregistered devices stay hidden, even while paired.
        assertEquals(Collections.singletonList("Headset: Not connected, Battery: unknown"), rows(activity));
        // Index 1 is the headset added after Old, which the first launch stored as registered.
        assertTrue(store.getDevices().get(1).isRegistered());
    }

    @Test
    public void broadcastsUpdateOnlyRegisteredRows() {
        pair(device("00:00:00:00:00:01", "Headset", false));
        MainActivity activity = launchSetUp().get();

        // A battery broadcast for the listed headset, expected to turn its row to Connected with
        // 70 %.
        app.sendBroadcast(new Intent("BLUETOOTH_BATTERY_INFO").putExtra("StatusConnect", true)
                .putExtra("Name", "Headset").putExtra("Address", "00:00:00:00:00:01")
                .putExtra("StatusLeftBatteryLevel", 70).putExtra("StatusLeftBatteryCharging", false));
        // A connectivity broadcast for an address the home page does not list; it must not add a
        // row.
        app.sendBroadcast(new Intent("BLUETOOTH_CONNECTIVITY_INFO").putExtra("StatusConnect", true)
                .putExtra("Name", "Stranger").putExtra("Address", "00:00:00:00:00:09"));

        // rows idles the looper first, so both broadcasts have been handled.
        assertEquals(Collections.singletonList("Headset: Connected, Battery: 70 %"), rows(activity));
    }

    @Test
    public void optionsMenuRefreshesAndOpensScreens() {
        // Stored under an old name and unregistered, so the first launch shows no row.
        new DeviceStore(app).addDevice(new ConnectedDevice("Old name", "00:00:00:00:00:02"));
        pair(device("00:00:00:00:00:02", "New name", false));
        MainActivity activity = launchSetUp().get();
        assertEquals(0, rows(activity).size());

        // Refresh reads the paired devices again: the row appears under the paired name, and the
        // stored entry is renamed to match.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(Collections.singletonList("New name: Not connected, Battery: unknown"), rows(activity));
        assertEquals("New name", new DeviceStore(app).getDevices().get(0).getName());

        // Drops the intents started during the launch, so getNextStartedActivity returns the
        // menu's intents in click order.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(activity).clickMenuItem(R.id.action_bluetooth_settings);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals(AppIntroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void removingInDeviceSettingsDropsTheRowAndStoresIt() {
        pair(device("00:00:00:00:00:01", "Headset", false));
        MainActivity activity = launchSetUp().get();
        shadowOf(app).clearNextStartedActivities();

        ListView list = (ListView) page(activity, DeviceListAdapter.class).getView();
        // Clicking the first row is expected to open the settings screen for a result; this intent
        // carries the device's address.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent settingsIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The settings screen is built from the captured intent, just as the system would start
        // it.
        DeviceSettingsActivity settings = Robolectric.buildActivity(DeviceSettingsActivity.class, settingsIntent).setup().get();
        assertEquals("00:00:00:00:00:01", ((TextView) settings.findViewById(R.id.device_address)).getText().toString());
        settings.findViewById(R.id.remove_device).performClick();
        assertTrue(settings.isFinishing());

        // Hands the settings screen's result code and data to the home screen, as the system does
        // once the finished activity returns.
        shadowOf(activity).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertEquals(0, rows(activity).size());
        // Removal keeps the stored entry but marks it unregistered.
        assertFalse(new DeviceStore(app).getDevices().get(0).isRegistered());
    }

    @Test
    public void batterySnackbarAsksForTheExemptionAndGivesWayToTheDisabledOne() {
        // Nothing in setup exempts the app from battery optimisation, so the launch shows that
        // snackbar.
        MainActivity activity = launchSetUp().get();
        TextView text = activity.findViewById(R.id.snackbar_text);
        assertEquals(activity.getString(R.string.battery_settings_short_message), text.getText().toString());
        shadowOf(app).clearNextStartedActivities();
        // The action asks for the exemption for this package through a package URI.
        activity.findViewById(R.id.snackbar_action).performClick();
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());

        // With the service preference off, the next launch shows the disabled message in the
        // snackbar instead.
        prefs.edit().putBoolean("key_pref_enable_service", false).commit();
        activity = launch().get();
        text = activity.findViewById(R.id.snackbar_text);
        assertEquals(activity.getString(R.string.bluetooth_battery_service_is_disabled), text.getText().toString());
    }

    @Test
    public void notSupportedSnackbarShowsOnlyWithoutBluetoothLe() {
        // Exempt and with Bluetooth LE present, nothing shows a snackbar, so no snackbar text view
        // exists.
        shadowOf((PowerManager) app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertNull(launchSetUp().get().findViewById(R.id.snackbar_text));

        // Without Bluetooth LE the not-supported message appears; the exemption set above still
        // holds.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        TextView text = launch().get().findViewById(R.id.snackbar_text);
        assertEquals(app.getString(R.string.not_supported_airpods), text.getText().toString());
    }

    @Test
    public void privacyPolicyShowsUntilAcceptedAndOpensThePolicy() {
        // Bluetooth is on so that its dialog stays away, and launch rather than launchSetUp leaves
        // the policy unaccepted.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TestSupport.launch().pause().resume();
        // onCreate and both resumes ask; one dialog is shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(app).clearNextStartedActivities();

        // The negative button opens the policy in a viewer and must leave the dialog up until the
        // policy is accepted.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(dialog.isShowing());

        // Accepting dismisses the dialog and stores the flag; idle lets the dismissal finish.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(prefs.getBoolean("key_pref_privacy_policy_accepted", false));
        // The shown-dialog list is not cleared between launches, so a count still at 1 means the
        // relaunch asked for no new dialog.
        launch();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void bluetoothDisabledDialogOpensBluetoothSettings() {
        // Permissions and policy come from launchSetUp, so the only dialog expected is the one for
        // Bluetooth.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        launchSetUp();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.bluetooth_setting_error_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        shadowOf(app).clearNextStartedActivities();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void advancePageListsEveryStoredDevice() {
        // Stored but unregistered, so it appears here while staying off the home page.
        new DeviceStore(app).addDevice(new ConnectedDevice("Old", "00:00:00:00:00:02"));
        pair(device("00:00:00:00:00:01", "Headset", false));
        MainActivity activity = launchSetUp().get();

        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_advance);
        // Runs pending fragment work so the advance page exists before page searches the fragment
        // manager.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) page(activity, DeviceListFragment.class).getView();
        assertEquals(2, list.getAdapter().getCount());
        // The stored device comes first, written as name and address on two lines.
        assertEquals("Old\n00:00:00:00:00:02", list.getAdapter().getItem(0));
    }

    @Test
    public void volumeKeyPageFollowsChoicesAndResets() {
        MainActivity activity = launchSetUp().get();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_volume_key);
        shadowOf(Looper.getMainLooper()).idle();
        VolumeKeyPrefsFragment fragment = page(activity, VolumeKeyPrefsFragment.class);
        PreferenceScreen screen = fragment.getPreferenceScreen();

        // Two seek bars, six key categories, then Others.
        assertEquals(9, screen.getPreferenceCount());
        // Index 7 is the last of the six key categories, titled volume down with screen off.
        assertEquals(activity.getString(R.string.volume_down) + " - " + activity.getString(R.string.is_screen_off),
                screen.getPreference(7).getTitle().toString());
        ListPreference singleTap = fragment.findPreference("key_list_single_tap_skip_tracks_volume_up");
        assertEquals(activity.getString(R.string.action_system_default), singleTap.getSummary().toString());
        // callChangeListener runs the listener as a user's choice would; choice 2 is expected to
        // show the media-next label.
        assertTrue(singleTap.callChangeListener("2"));
        assertEquals(activity.getString(R.string.action_media_next), singleTap.getSummary().toString());
        // The double-tap list for screen off offers six choices.
        assertEquals(6, ((ListPreference) fragment.findPreference("key_list_screen_off_double_tap_skip_tracks_volume_down")).getEntries().length);

        // Moves every volume-key preference off its default so the reset can be seen.
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : volumeKeys()) {
            if (key.startsWith("key_enable_customize_")) {
                editor.putBoolean(key, true);
            } else {
                editor.putString(key, "2");
            }
        }
        editor.commit();
        PreferenceCategory others = (PreferenceCategory) screen.getPreference(8);
        // The first entry under Others is the reset; confirming its dialog clears the keys and
        // rebuilds the page.
        others.getPreference(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The rebuilt page stores its defaults again: enable off, single tap DEFAULT, double tap NOP.
        for (String key : volumeKeys()) {
            // Enable keys compare as Boolean values and list keys as stored strings; the key is
            // the assertion message, so a failure names it.
            assertEquals(key, key.startsWith("key_enable_customize_") ? Boolean.FALSE
                    : key.contains("single_tap") ? "1" : "0", prefs.getAll().get(key));
        }
        // The rebuilt page has the same nine entries.
        assertEquals(9, fragment.getPreferenceScreen().getPreferenceCount());
    }

    /**
     * The 18 keys that VolumeKeyHandler reads: 2 keys x 3 states x (enable, single, double).
     */
    private static List<String> volumeKeys() {
        List<String> keys = new ArrayList<>();
        for (String key : Arrays.asList("volume_up", "volume_down")) {
            // The empty prefix gives the unlocked keys, for example
            // key_enable_customize_volume_up.
            for (String state : Arrays.asList("", "lock_", "screen_off_")) {
                keys.add("key_enable_customize_" + state + key);
                keys.add("key_list_" + state + "single_tap_skip_tracks_" + key);
                keys.add("key_list_" + state + "double_tap_skip_tracks_" + key);
            }
        }
        return keys;
    }
}
