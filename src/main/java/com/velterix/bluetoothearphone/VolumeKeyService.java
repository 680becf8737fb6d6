/*
 * Registers one receiver for the volume-changed broadcast and for the screen on and off
 * broadcasts. Screen changes go to VolumeKeyHandler.setScreenOff. A music stream volume change
 * becomes a key direction by comparing its new and previous values. The handler is created before
 * the receiver is registered, so the receiver never finds it null.
 */
package com.velterix.bluetoothearphone;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

/**
 * Hands every volume step of the music stream to one VolumeKeyHandler as a key press (1 up, -1
 * down), and the screen's state with it. Receivers run on the main looper, which the handler's
 * delayed single tap needs.
 */
public class VolumeKeyService extends Service {

    private VolumeKeyHandler volumeKeyHandler;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                volumeKeyHandler.setScreenOff(true);
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                volumeKeyHandler.setScreenOff(false);
            } else if (intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == AudioManager.STREAM_MUSIC) {
                // Both extras default to 0, so a broadcast missing them produces no key.
                int value = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
                int previous = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0);
                // Example: a change from 5 to 6 is an up press and 6 to 5 a down press; an equal
                // value sends nothing.
                if (value > previous) {
                    volumeKeyHandler.onVolumeKey(1);
                } else if (value < previous) {
                    volumeKeyHandler.onVolumeKey(-1);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        volumeKeyHandler = new VolumeKeyHandler(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
