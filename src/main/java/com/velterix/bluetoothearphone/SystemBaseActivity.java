package com.velterix.bluetoothearphone;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens.
 */
public class SystemBaseActivity extends AppCompatActivity {
}
