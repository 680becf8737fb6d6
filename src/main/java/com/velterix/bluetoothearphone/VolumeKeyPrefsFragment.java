/*
 * Builds the volume key settings screen. It loads an XML resource, then adds six categories (up
 * and down, each with screen on, locked and off), and finally a reset entry. Each category has an
 * enable checkbox and single-tap and double-tap lists whose keys match those VolumeKeyHandler
 * reads. List values are VolumeKeyAction integers stored as strings, and summaries and icons come
 * from VolumeKeyAction.labels and icons at that integer. Reset asks for confirmation, clears the
 * keys with clearVolumeKeyPrefs, and rebuilds the whole screen. The activity saved in onAttach is
 * used as the context for every preference created here.
 */
package com.velterix.bluetoothearphone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import com.velterix.bluetooth.earphone.R;

public class VolumeKeyPrefsFragment extends PreferenceFragmentCompat {

    private Activity activity;
    private AlertDialog resetDialog;

    /**
     * Removes 18 keys, nine per direction: three enable flags and six action lists. The double-tap
     * detect time and vibration keys are left as they are; apply() writes asynchronously.
     */
    public static void clearVolumeKeyPrefs(SharedPreferences preferences){
        SharedPreferences.Editor editor = preferences.edit();

        editor.remove("key_enable_customize_volume_up");
        editor.remove("key_enable_customize_lock_volume_up");
        editor.remove("key_enable_customize_screen_off_volume_up");
        editor.remove("key_list_single_tap_skip_tracks_volume_up");
        editor.remove("key_list_double_tap_skip_tracks_volume_up");
        editor.remove("key_list_lock_single_tap_skip_tracks_volume_up");
        editor.remove("key_list_lock_double_tap_skip_tracks_volume_up");
        editor.remove("key_list_screen_off_single_tap_skip_tracks_volume_up");
        editor.remove("key_list_screen_off_double_tap_skip_tracks_volume_up");

        editor.remove("key_enable_customize_volume_down");
        editor.remove("key_enable_customize_lock_volume_down");
        editor.remove("key_enable_customize_screen_off_volume_down");
        editor.remove("key_list_single_tap_skip_tracks_volume_down");
        editor.remove("key_list_double_tap_skip_tracks_volume_down");
        editor.remove("key_list_lock_single_tap_skip_tracks_volume_down");
        editor.remove("key_list_lock_double_tap_skip_tracks_volume_down");
        editor.remove("key_list_screen_off_single_tap_skip_tracks_volume_down");
        editor.remove("key_list_screen_off_double_tap_skip_tracks_volume_down");

        editor.apply();
    }

    /**
     * The prefix precedence is the same as in the handler: screenOff beats lock, so both true
     * gives "screen_off_".
     */
    private void addVolumeCategory(final String keyName, boolean screenOff, boolean lock){
        PreferenceGroup screen = getPreferenceScreen();

        String prefixKeyName = screenOff? "screen_off_":(lock? "lock_":"");

        int titleId = keyName.equals("volume_up")? R.string.volume_up: R.string.volume_down;

        final String title = getString(titleId)
                + " - " + getString(screenOff?R.string.is_screen_off:(lock? R.string.is_screen_lock:R.string.is_screen_on));


        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(title);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        // This must match the key built in VolumeKeyHandler.onVolumeKey, or the checkbox will have
        // no effect.
        final String enableKeyName = "key_enable_customize_" + prefixKeyName + keyName;

        CheckBoxPreference enable = new CheckBoxPreference(activity);
        enable.setKey(enableKeyName);
        enable.setTitle(R.string.enable_customize);
        enable.setDefaultValue(false);
        enable.setIconSpaceReserved(false);
        category.addPreference(enable);

        // list preference
        final CharSequence[] labels = new CharSequence[]{
                getString(R.string.action_no),
                getString(R.string.action_system_default),
                getString(R.string.action_media_next),
                getString(R.string.action_media_previous),
                getString(R.string.action_media_stop),
                getString(R.string.action_media_pause),
                getString(R.string.action_media_play),
                getString(R.string.action_show_widget)
        };

        // Each value's index equals its VolumeKeyAction value, which keeps entries aligned with
        // labels and lets a stored string index VolumeKeyAction.labels directly.
        CharSequence[] values = new CharSequence[]{
                String.valueOf(VolumeKeyAction.NOP.getValue()),
                String.valueOf(VolumeKeyAction.DEFAULT.getValue()),
                String.valueOf(VolumeKeyAction.NEXT_TRACK.getValue()),
                String.valueOf(VolumeKeyAction.PREVIOUS_TRACK.getValue()),
                String.valueOf(VolumeKeyAction.STOP.getValue()),
                String.valueOf(VolumeKeyAction.PAUSE.getValue()),
                String.valueOf(VolumeKeyAction.PLAY_PAUSE.getValue()),
                String.valueOf(VolumeKeyAction.SHOW_WIDGET.getValue())
        };

        // Leaves out play/pause and show widget; only screen-off categories use this shorter set.
        final CharSequence[] labelsLock = new CharSequence[]{
                getString(R.string.action_no),
                getString(R.string.action_system_default),
                getString(R.string.action_media_next),
                getString(R.string.action_media_previous),
                getString(R.string.action_media_stop),
                getString(R.string.action_media_pause)
        };

        CharSequence[] valuesLock = new CharSequence[]{
                String.valueOf(VolumeKeyAction.NOP.getValue()),
                String.valueOf(VolumeKeyAction.DEFAULT.getValue()),
                String.valueOf(VolumeKeyAction.NEXT_TRACK.getValue()),
                String.valueOf(VolumeKeyAction.PREVIOUS_TRACK.getValue()),
                String.valueOf(VolumeKeyAction.STOP.getValue()),
                String.valueOf(VolumeKeyAction.PAUSE.getValue())
        };

        final String actionSingleTapKeyName = "key_list_" + prefixKeyName + "single_tap_skip_tracks_" + keyName;
        ListPreference actionSingleTap = new ListPreference(activity);
        actionSingleTap.setEntries(screenOff? labelsLock: labels);
        actionSingleTap.setEntryValues(screenOff? valuesLock: values);
        actionSingleTap.setKey(actionSingleTapKeyName);
        // A fresh single tap defaults to DEFAULT ("1"), keeping normal volume behaviour.
        actionSingleTap.setDefaultValue(values[1]);
        actionSingleTap.setTitle(R.string.single_tap);
        category.addPreference(actionSingleTap);
        // The list is greyed out while the enable checkbox is unchecked.
        actionSingleTap.setDependency(enableKeyName);
        // Adding the preference loads its stored value or default; for example, "2" shows the
        // next-track label and skip-next icon.
        int actionValue = Integer.valueOf(actionSingleTap.getValue());
        actionSingleTap.setSummary(VolumeKeyAction.labels[actionValue]);
        actionSingleTap.setIcon(VolumeKeyAction.icons[actionValue]);
        // Runs before the new value is saved and updates the summary and icon to the chosen
        // action; returning true lets the value be stored.
        actionSingleTap.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int actionValue = Integer.valueOf((String) newValue);
                preference.setSummary(VolumeKeyAction.labels[actionValue]);
                preference.setIcon(VolumeKeyAction.icons[actionValue]);
                return true;
            }
        });

        final String actionDoubleTapKeyName = "key_list_" + prefixKeyName + "double_tap_skip_tracks_" + keyName;
        ListPreference actionDoubleTap = new ListPreference(activity);
        actionDoubleTap.setEntries(!screenOff? labels: labelsLock);
        actionDoubleTap.setEntryValues(!screenOff? values: valuesLock);
        actionDoubleTap.setKey(actionDoubleTapKeyName);
        // A fresh double tap defaults to NOP ("0"), and with NOP the handler runs single taps
        // without waiting.
        actionDoubleTap.setDefaultValue(values[0]);
        actionDoubleTap.setTitle(R.string.double_tap);
        category.addPreference(actionDoubleTap);
        actionDoubleTap.setDependency(enableKeyName);
        actionValue = Integer.valueOf(actionDoubleTap.getValue());
        actionDoubleTap.setSummary(VolumeKeyAction.labels[actionValue]);
        actionDoubleTap.setIcon(VolumeKeyAction.icons[actionValue]);
        actionDoubleTap.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int actionValue = Integer.valueOf((String) newValue);
                preference.setSummary(VolumeKeyAction.labels[actionValue]);
                preference.setIcon(VolumeKeyAction.icons[actionValue]);
                return true;
            }
        });
    }

    /**
     * Called on creation and again after a reset; the call order sets the order of the categories
     * on screen.
     */
    private void addVolumePrefs(){
        addPreferencesFromResource(R.xml.preference_volume_key);

        addVolumeCategory("volume_up", false, false);
        addVolumeCategory("volume_up", false, true);
        addVolumeCategory("volume_up", true, false);
        addVolumeCategory("volume_down", false, false);
        addVolumeCategory("volume_down", false, true);
        addVolumeCategory("volume_down", true, false);

        addResetPreference();
    }

    private void addResetPreference() {
        // get preference manager
        final PreferenceManager manager = getPreferenceManager();

        PreferenceGroup screen = getPreferenceScreen();
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.others);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        // A preference screen serves here only as a clickable row.
        Preference preference = manager.createPreferenceScreen(activity);
        preference.setTitle(R.string.reset);
        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // A second click while the dialog is open is ignored, so dialogs never stack.
                if (resetDialog != null && resetDialog.isShowing()) {
                    // already shown
                    return false;
                }

                if (activity == null || activity.isFinishing()) {
                    // activity is not available
                    return false;
                }
                // show dialog to be double-checked
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
                builder.setTitle(R.string.reset);
                builder.setMessage(R.string.preference_customize_volume_button_reset_message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // reset the settings
                        VolumeKeyPrefsFragment.clearVolumeKeyPrefs(manager.getSharedPreferences());

                        // The existing preference objects still hold the old values, so the screen
                        // is emptied and rebuilt, including the XML resource.
                        getPreferenceScreen().removeAll();
                        addVolumePrefs();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                resetDialog = builder.create();
                resetDialog.show();
                return false;
            }
        });
        category.addPreference(preference);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addVolumePrefs();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This is the context for every preference created here, so it must be set before
        // onCreatePreferences runs.
        this.activity = activity;
    }

    @Override
    public void onDestroyView() {
        // The dialog is dismissed here so it does not outlive the fragment's view.
        if(resetDialog != null && resetDialog.isShowing()) {
            resetDialog.dismiss();
        }
        super.onDestroyView();
    }
}
