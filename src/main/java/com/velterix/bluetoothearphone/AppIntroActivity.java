/*
 * Three buttons on activity_app_intro. One requests coarse location through the runtime permission
 * dialog, one opens the system screen that grants this package the overlay permission, and one
 * closes the screen. The outcome of neither request is read here.
 */
package com.velterix.bluetoothearphone;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.velterix.bluetooth.earphone.R;

/**
 * Says why the app needs coarse location and the overlay permission, and asks for each.
 */
public class AppIntroActivity extends SystemBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_intro);

        findViewById(R.id.intro_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity does not override onRequestPermissionsResult, so the answer to
                // request code 1 is not handled here.
                ActivityCompat.requestPermissions(AppIntroActivity.this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
        });
        findViewById(R.id.intro_overlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The package URI opens the overlay setting for this app directly; where that
                    // screen is missing, ActivityNotFoundException is only logged.
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.intro_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
