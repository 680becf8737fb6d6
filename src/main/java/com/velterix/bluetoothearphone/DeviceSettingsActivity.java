/*
 * Shows the name and address of the device in ITEM. The remove button hands that device back to
 * the caller, which decides what removal means.
 */
package com.velterix.bluetoothearphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velterix.bluetooth.earphone.R;

/**
 * Shows the device in "ITEM" and lets the user remove it from the list. Removing answers RESULT_OK
 * with "EXTRA_ITEM_UPDATED" and the device in "EXTRA_ITEM"; leaving otherwise answers nothing.
 */
public class DeviceSettingsActivity extends SystemBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings);

        // Final so that the click listener can capture it; without an ITEM extra the next line
        // throws.
        final ConnectedDevice device = (ConnectedDevice) getIntent().getSerializableExtra("ITEM");
        ((TextView) findViewById(R.id.device_name)).setText(device.getName());
        ((TextView) findViewById(R.id.device_address)).setText(device.getAddress());

        findViewById(R.id.remove_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("EXTRA_ITEM_UPDATED", true);
                // The same device goes back so that the caller can match it by address.
                data.putExtra("EXTRA_ITEM", device);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }
}
