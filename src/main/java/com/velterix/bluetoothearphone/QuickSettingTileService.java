/*
 * Quick settings tile that mirrors and toggles the key_pref_enable_service preference, which
 * MainActivity reads to decide on its service-disabled snackbar. refreshTileState draws the tile
 * from the preference (default true, shown active) when it is added and whenever it starts
 * listening. A tap flips the tile, broadcasts an on or off action, shows a toast and saves the new
 * value.
 */
package com.velterix.bluetoothearphone;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.velterix.bluetooth.earphone.R;

/**
 * TileService exists only from API 24 (N).
 */
@TargetApi(Build.VERSION_CODES.N)
public class QuickSettingTileService extends TileService {

    @Override
    public void onTileAdded() {

        refreshTileState();
    }

    @Override
    public void onTileRemoved() {

    }

    @Override
    public void onStartListening() {

        refreshTileState();
    }

    @Override
    public void onStopListening() {

    }

    @Override
    public void onClick() {

        Tile tile = getQsTile();
        int state = tile.getState();

        // Taps on a tile in any other state, such as unavailable, are ignored.
        if (state == Tile.STATE_ACTIVE || state == Tile.STATE_INACTIVE) {

            int newState = state == Tile.STATE_ACTIVE ? Tile.STATE_INACTIVE : Tile.STATE_ACTIVE;

            tile.setState(newState);
            tile.updateTile();

            Intent intent = new Intent();
            // The action and the toast use the old state: tapping an active tile sends Off.
            intent.setAction(state == Tile.STATE_ACTIVE ? "SummyApplications.BluetoothEarphone.Service.Off" : "SummyApplications.BluetoothEarphone.Service.On");
            sendBroadcast(intent);

            String msg= getString(R.string.app_name) + " ";
            msg+=state == Tile.STATE_ACTIVE ? getString(R.string.bluetooth_battery_service_off) : getString(R.string.bluetooth_battery_service_on);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            // Saves true when the tile was inactive, which matches the new active state.
            editor.putBoolean("key_pref_enable_service", state != Tile.STATE_ACTIVE);
            editor.apply();
        }
    }

    private void refreshTileState() {

        Tile tile = getQsTile();
        // The tile can be null, in which case nothing is drawn.
        if (tile != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean enableService = preferences.getBoolean("key_pref_enable_service", true);
            tile.setState(enableService ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.updateTile();
        }
    }
}
