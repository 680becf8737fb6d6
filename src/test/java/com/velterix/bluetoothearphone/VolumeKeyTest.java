/*
 * Checks that volume key presses become media key events chosen by stored preferences. Presses
 * arrive either through VolumeKeyService, which reacts to volume-changed broadcasts, or by calling
 * VolumeKeyHandler.onVolumeKey directly with a direction. Each test writes its preference keys
 * through customize, drives presses, advances the main looper, and reads what the shadow
 * AudioManager recorded through mediaKeys. Services started with TestSupport are closed after
 * every test so none keeps receiving broadcasts into the next one.
 */
package com.velterix.bluetoothearphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * VolumeKeyHandler reads System.currentTimeMillis: instrumenting the app's package puts that on
 * Robolectric's clock, the one the main looper runs by.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velterix.bluetoothearphone")
public class VolumeKeyTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final AudioManager audioManager = app.getSystemService(AudioManager.class);

    @After
    public void stopServices() {
        TestSupport.closeAll();
    }

    @Test
    public void volumeUpSendsNextTrackAndSkipsItsOwnUndo() {
        // With double tap set to "0" the single tap goes out at once: volumeStep only idles the
        // looper without moving the clock, yet 87 (KEYCODE_MEDIA_NEXT) is already recorded.
        customize("", "volume_up", "2", "0");
        TestSupport.startService(VolumeKeyService.class);

        volumeStep(4, 5);
        // Each press yields a down and an up event, which is why every code appears twice.
        assertEquals("87 87", mediaKeys());
        // The undo of that step comes back as a volume down and is skipped.
        volumeStep(5, 4);
        assertEquals("87 87", mediaKeys());
    }

    @Test
    public void doubleTapWithinTheWindowVibratesAndDropsTheSingleTap() {
        customize("", "volume_down", "2", "6");
        // The assertion below expects a 40 ms vibration with this value stored.
        prefs.edit().putInt("key_pref_vibrate_double_press", 100).commit();
        VolumeKeyHandler handler = new VolumeKeyHandler(app);

        handler.onVolumeKey(-1);
        // The second press comes 300 ms after the first, inside the window, so once a further
        // second has passed only the double-tap code 85 has been sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        handler.onVolumeKey(-1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("85 85", mediaKeys());
        assertEquals(40, ((ShadowVibrator) shadowOf(app.getSystemService(Vibrator.class))).getMilliseconds());
    }

    @Test
    public void singleTapWaitsOutTheDoubleTapWindow() {
        customize("", "volume_up", "2", "6");
        new VolumeKeyHandler(app).onVolumeKey(1);
        assertEquals("", mediaKeys());

        // Nothing is sent until the main looper clock moves on, and 400 ms is enough for the
        // delayed single tap to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("87 87", mediaKeys());
    }

    @Test
    public void screenOffAndLockUseTheirOwnKeys() {
        customize("screen_off_", "volume_up", "4", "0");
        customize("lock_", "volume_up", "5", "0");
        TestSupport.startService(VolumeKeyService.class);

        // Between screen off and screen on, the screen_off_ keys apply: 4 to 5 gives 86, and the
        // echo 5 to 4 is skipped. After screen on with restricted input mode, the lock_ keys apply
        // and 4 to 5 gives 127.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        volumeStep(4, 5);
        volumeStep(5, 4);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        volumeStep(4, 5);
        assertEquals("86 86 127 127", mediaKeys());
    }

    @Test
    public void customizeOffAndDefaultKeepTheVolumeStep() {
        VolumeKeyHandler handler = new VolumeKeyHandler(app);
        handler.onVolumeKey(1);
        // Neither the default nor single tap "1" sends anything, so the volume step is left as it
        // is.
        customize("", "volume_up", "1", "0");
        handler.onVolumeKey(1);
        assertEquals("", mediaKeys());

        // Nothing was undone, so the next press is not taken for an echo.
        customize("", "volume_up", "3", "0");
        handler.onVolumeKey(1);
        assertEquals("88 88", mediaKeys());
    }

    private void customize(String prefix, String key, String singleTap, String doubleTap) {
        prefs.edit().putBoolean("key_enable_customize_" + prefix + key, true)
                .putString("key_list_" + prefix + "single_tap_skip_tracks_" + key, singleTap)
                .putString("key_list_" + prefix + "double_tap_skip_tracks_" + key, doubleTap).commit();
    }

    private void volumeStep(int from, int to) {
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC)
                .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", from)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", to));
        // idle runs only the work that is already due and does not advance the clock, so
        // tap-window delays do not elapse here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The key codes of the media key events sent so far, down and up.
     */
    private String mediaKeys() {
        List<String> codes = new ArrayList<>();
        // The shadow keeps every event dispatched since the test began, so the returned string is
        // cumulative across calls.
        for (KeyEvent event : shadowOf(audioManager).getDispatchedMediaKeyEvents()) {
            codes.add(String.valueOf(event.getKeyCode()));
        }
        return String.join(" ", codes);
    }
}
