/*
 * Inflates item_device as the whole screen and fills it with DeviceListAdapter.bindRow, which
 * finds the name and status views beneath the content view.
 */
package com.velterix.bluetoothearphone;

import android.os.Bundle;

import com.velterix.bluetooth.earphone.R;

/**
 * Shows the device in "ITEM" as the home page shows its row: name, connection, levels, charging.
 */
public class DeviceInfoActivity extends SystemBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_device);
        DeviceListAdapter.bindRow(findViewById(android.R.id.content),
                (ConnectedDevice) getIntent().getSerializableExtra("ITEM"));
    }
}
