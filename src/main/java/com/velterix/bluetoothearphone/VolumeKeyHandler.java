/*
 * Turns volume key presses, reported as -1 for down and 1 for up, into configured single-tap or
 * double-tap actions. The settings used depend on the key and on the screen state: screen off,
 * keyguard locked, or on. When a press is consumed, the media key event or device-info screen is
 * fired and adjustVolume reverses the system's volume step. Each reversal raises
 * dummyOperationCount so that onVolumeKey skips the volume change it causes. lastKeyCode and
 * lastPressTimes are shared between the immediate path and the delayed single-tap runnable, and
 * the owner must keep setScreenOff in step with the display.
 */
package com.velterix.bluetoothearphone;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.util.SparseLongArray;
import android.view.KeyEvent;

import androidx.preference.PreferenceManager;

public class VolumeKeyHandler {
    private final static String TAG = VolumeKeyHandler.class.getSimpleName();

    /**
     * Keyed by -1 or 1, this holds the wall-clock time in ms of the last counted press of each
     * key.
     */
    private SparseLongArray lastPressTimes = new SparseLongArray();
    private int lastKeyCode;
    /**
     * Counts volume steps this class issued itself; each one comes back through onVolumeKey and is
     * dropped there instead of being treated as a tap.
     */
    private int dummyOperationCount = 0;
    private boolean screenOff = false;

    private Context context;
    private SharedPreferences preferences;

    public VolumeKeyHandler(Context context){
        this.context = context;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns true when the press was consumed (NOP or a custom action) and the volume step should
     * be undone. Returns false only for DEFAULT, which keeps the system volume change. vibrate
     * only controls the double-press vibration.
     */
    private boolean doAction(boolean vibrate, int keyCode, VolumeKeyAction action) {
        if (action == VolumeKeyAction.NOP) {
            return true;
        } else if(action != VolumeKeyAction.DEFAULT){
            vibrateOnDoublePress(vibrate);
            if(action == VolumeKeyAction.PLAY_PAUSE){
                Log.d(TAG, "doAction: PLAY_PAUSE");
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            } else if(action == VolumeKeyAction.NEXT_TRACK){
                Log.d(TAG, "doAction: NEXT_TRACK");
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
            } else if(action == VolumeKeyAction.PREVIOUS_TRACK){
                Log.d(TAG, "doAction: PREVIOUS_TRACK");
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            } else if(action == VolumeKeyAction.STOP){
                Log.d(TAG, "doAction: STOP");
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
            } else if(action == VolumeKeyAction.PAUSE) {
                Log.d(TAG, "doAction: PAUSE");
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
            } else if(action == VolumeKeyAction.SHOW_WIDGET){
                Log.d(TAG, "doAction: SHOW_WIDGET");
                openDeviceInfo();
            }

            return true;
        }

        // action is VolumeKeyAction.DEFAULT
        return false;
    }

    private void sendMediaKey(int keyCode) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }

        // The down event is stamped 1 ms in the past, so the up event at eventTime + 1 is not
        // later than the current uptime.
        long eventTime = SystemClock.uptimeMillis() - 1;
        audioManager.dispatchMediaKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(eventTime + 1, eventTime + 1, KeyEvent.ACTION_UP, keyCode, 0));
    }

    private void vibrateOnDoublePress(boolean vibrate) {
        if(!vibrate) {
            return;
        }

        if (preferences == null) {
            return;
        }

        // Stored as an int, and 0 turns vibration off; the motor runs for 40% of the value in ms,
        // so 100 gives 40 ms.
        int vibrateDoublePress = preferences.getInt("key_pref_vibrate_double_press", 0);

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            if(vibrateDoublePress != 0) {
                vibrator.vibrate((int) (vibrateDoublePress * 0.4));
            }
        }
    }

    private boolean isKeyguardLocked() {
        KeyguardManager keyguardManager = (KeyguardManager)
                context.getSystemService(Context.KEYGUARD_SERVICE);
        // Counts as locked only when the keyguard service exists and reports restricted input
        // mode.
        return keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode();
    }

    private void openDeviceInfo(){
        // The AirPods device is preferred and BluetoothService is the fallback; with neither
        // connected, no screen opens.
        ConnectedDevice device = AirPodsService.getConnectedDevice();
        if(device == null) {
            device = BluetoothService.getConnectedDevice();
            if (device == null) {
                return;
            }
        }

        Intent startIntent = new Intent(context, DeviceInfoActivity.class);
        // NEW_TASK is required because context may not be an Activity, and CLEAR_TASK replaces any
        // device-info task already open.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startIntent.putExtra("ITEM", device);

        context.startActivity(startIntent);
    }

    private void adjustVolume(int keyCode){
        AudioManager audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager == null) {
            return;
        }

        // reverse the volume change of the pressed key
        int adjustDirection = (keyCode == -1)? AudioManager.ADJUST_RAISE: AudioManager.ADJUST_LOWER;

        // The flag keeps the undo step silent, and each call must match exactly one skipped
        // callback in onVolumeKey.
        audioManager.adjustVolume(adjustDirection, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        dummyOperationCount++;
    }

    /**
     * Entry point for each volume key press; any keyCode other than -1 or 1 is ignored.
     */
    public void onVolumeKey(int keyCode){
        long pressTime = System.currentTimeMillis();

        // -1: volume down, 1: volume up
        String keyName = "";
        switch(keyCode){
            case -1:
                keyName = "volume_down";
                break;
            case 1:
                keyName = "volume_up";
                break;
            default:
                return;
        }

        // This check comes before any press time is recorded, so the undo steps never count toward
        // double-tap timing.
        if (dummyOperationCount > 0) {
            //this volume button operation is done by this class, skip this operation
            --dummyOperationCount;
            Log.d(TAG, "skip this dummy operation");
            return;
        }

        // Screen off takes precedence over lock; for example, volume up with the keyguard showing
        // reads "key_enable_customize_lock_volume_up".
        String prefixKeyName = "";
        if(screenOff) {
            prefixKeyName += "screen_off_";
        } else if(isKeyguardLocked()) {
            prefixKeyName += "lock_";
        }

        if(!preferences.getBoolean("key_enable_customize_" + prefixKeyName + keyName, false)) {
            //customize volume button action disabled
            lastKeyCode = keyCode;
            lastPressTimes.put(keyCode, pressTime);
            return;
        }

        // ListPreference stores the value as a string; a missing key falls back to "0", which is
        // NOP.
        VolumeKeyAction singleTapAction = VolumeKeyAction.fromValue(Integer.valueOf(
                preferences.getString("key_list_" + prefixKeyName + "single_tap_skip_tracks_" + keyName,
                        String.valueOf(VolumeKeyAction.NOP.getValue()))
        ));
        VolumeKeyAction doubleTapAction = VolumeKeyAction.fromValue(Integer.valueOf(
                preferences.getString("key_list_" + prefixKeyName + "double_tap_skip_tracks_" + keyName,
                        String.valueOf(VolumeKeyAction.NOP.getValue()))
        ));

        // With no double-tap action, nothing can follow, so the single tap runs at once and one
        // volume step is undone.
        if(doubleTapAction == VolumeKeyAction.NOP) {
            Log.d(TAG, "singleTap do");
            if(doAction(false, keyCode, singleTapAction)) {
                adjustVolume(keyCode);
            }
        } else {
            // Window for a second press, 400 ms unless set.
            int timeMS = preferences.getInt("key_pref_double_tap_detect_time_ms", 400);

            // A missing previous time defaults to pressTime, which gives 0 and fails the > 0 test
            // on a first press. For example, presses at 1000 and 1250 with a 400 ms window give
            // 250, which counts as a double tap.
            if(pressTime - lastPressTimes.get(keyCode, pressTime) > 0 &&
                    pressTime - lastPressTimes.get(keyCode, pressTime) <= timeMS) {
                // A DEFAULT double tap does nothing extra, so both system volume steps stay.
                if(doubleTapAction != VolumeKeyAction.DEFAULT) {
                    Log.d(TAG, "doubleTap do");
                    // Two undo calls are needed because the first tap's step was never undone; its
                    // delayed runnable is dropped once this press updates lastPressTimes.
                    if (doAction(true, keyCode, doubleTapAction)) {
                        adjustVolume(keyCode);
                        adjustVolume(keyCode);
                    }
                }
            } else {
                Log.d(TAG, "singleTap delay");
                // Created on the calling thread, so that thread must have a Looper.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        long currentTime = System.currentTimeMillis();
                        // With a 400 ms window, a lone press at 1000 runs near 1400, and
                        // delayedTime ≈ 400 lets it run. If a second press came at 1250,
                        // delayedTime ≈ 150 and it is dropped.
                        long delayedTime = currentTime - lastPressTimes.get(keyCode, currentTime);
                        // A later press updates lastKeyCode and lastPressTimes before this runs.
                        // If the same key came again less than the detect time ago, or the other
                        // key was pressed last, the single tap is dropped.
                        if (lastKeyCode != keyCode || delayedTime < timeMS) {
                            // this tap might be part of a double tap, do not execute single tap
                            Log.d(TAG, "doubleTap delay not do");
                            return;
                        }
                        Log.d(TAG, "singleTap delay do");
                        if(doAction(false, keyCode, singleTapAction)) {
                            adjustVolume(keyCode);
                        }
                    }
                }, timeMS);
            }
        }

        // Stored last, so the checks above compare with the previous press rather than this one.
        lastKeyCode = keyCode;
        lastPressTimes.put(keyCode, pressTime);
    }

    /**
     * Screen-off settings win over lock settings while this is true.
     */
    public void setScreenOff(boolean screenOff) {
        this.screenOff = screenOff;
    }
}
