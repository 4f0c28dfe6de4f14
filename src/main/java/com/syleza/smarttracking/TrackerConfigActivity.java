/*
 * Loads the saved settings into the form. On save it checks the interval, stores the values and
 * asks BackGround to rebuild its tracker before closing.
 */
package com.syleza.smarttracking;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import com.syleza.smarttrackingx.R;

import app.gps.TrackUtils;
import app.gps.TrackingConfig;

/**
 * Edits the tracking settings. Saving stores them, refreshes the BackGround service and closes.
 */
public class TrackerConfigActivity extends Activity {
    private TrackingConfig config;
    private EditText trackUrl;
    private EditText secdevCode;
    private EditText schvisCode;
    private EditText schvisPwd;
    private EditText trackInterval;
    private CheckBox verbose;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_tracker_config);
        config = new TrackingConfig(this);
        trackUrl = findViewById(R.id.txtTrackUrl);
        secdevCode = findViewById(R.id.txtSecdevCode);
        schvisCode = findViewById(R.id.txtSchvisCode);
        schvisPwd = findViewById(R.id.txtSchvisPwd);
        trackInterval = findViewById(R.id.txtTrackInterval);
        verbose = findViewById(R.id.chkVerbose);
        trackUrl.setText(config.getTrackUrl());
        secdevCode.setText(config.getSecdevCode());
        schvisCode.setText(config.getSchvisCode());
        schvisPwd.setText(config.getSchvisPwd());
        // Shown in minutes, as stored.
        trackInterval.setText(String.valueOf(config.getTrackInterval()));
        verbose.setChecked(config.isVerbose());
        findViewById(R.id.btnSave).setOnClickListener(view -> save());
    }

    /**
     * Validation comes first, so a bad interval leaves the saved settings and the running tracker
     * untouched and keeps the screen open.
     */
    private void save() {
        int interval;
        try {
            interval = Integer.parseInt(trackInterval.getText().toString().trim());
        } catch (NumberFormatException e) {
            // Empty, non-numeric or out-of-int-range text becomes 0, so the check below rejects it
            // with one message; e.g. "" and "5m" both end here.
            interval = 0;
        }
        if (interval <= 0) {
            TrackUtils.showMessage(this, "El intervalo debe ser un número entero de minutos mayor que 0.");
            return;
        }
        // Only the URL is trimmed; the codes and password are saved exactly as typed.
        config.save(trackUrl.getText().toString().trim(), secdevCode.getText().toString(), schvisCode.getText().toString(), schvisPwd.getText().toString(), interval, verbose.isChecked());
        // Runs after saving, so the service reads the new values when it rebuilds.
        TrackUtils.refreshService(this);
        finish();
    }
}
