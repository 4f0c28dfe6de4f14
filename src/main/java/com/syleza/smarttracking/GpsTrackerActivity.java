/*
 * Shows the tracker's status text and keeps it refreshed, walks the user through a disclaimer and
 * the location, network and phone-state permissions, and starts the BackGround service when it is
 * not running. onCreate builds the TrackingConfig, offers the location settings if location is
 * off, wires the two buttons, starts the refresh timer, runs the disclaimer check and then starts
 * the service without waiting for the dialogs. Every permission request made through
 * askPermissions is queued so only one system dialog is open at a time. onRequestPermissionsResult
 * releases the next queued request, reports the outcome as event codes to a GpsTracker built from
 * the config, and refreshes the service after a grant.
 */
package com.syleza.smarttracking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syleza.smarttrackingx.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayDeque;
import java.util.Timer;
import java.util.TimerTask;

import app.gps.GpsTracker;
import app.gps.StatusListener;
import gps.TrackHandler;
import app.gps.TrackUtils;
import app.gps.TrackingConfig;

public class GpsTrackerActivity extends Activity {
    /**
     * Replaced on each startRefreshTimer call; the timer task posts message 1 to it, so updateLog
     * runs on the thread that created the Handler, which is the main thread when called from
     * onCreate.
     */
    public static Handler refreshHandler;
    SharedPreferences.Editor prefsEditor;

    private TrackingConfig config;
    /**
     * True between onStart and onStop; being static, it holds whatever the last instance to run
     * those callbacks set.
     */
    static boolean visible;
    SharedPreferences prefs;
    TextView logView;
    Timer timer;
    /**
     * The system shows one permission request at a time and denies at once any other made
     * meanwhile, so later requests wait here for the answer to the one shown.
     */
    private final ArrayDeque<Runnable> waitingRequests = new ArrayDeque<>();
    /**
     * Set when a system permission dialog is requested and cleared in onRequestPermissionsResult;
     * while it is set, askPermissions queues calls instead of asking.
     */
    private boolean requestShown;

    /**
     * Returns true only when "YES" was stored earlier, after asking for permissions again.
     * Otherwise it shows a non-cancelable dialog and returns false at once, because show() does
     * not block and accepted[0] is written only later by the button callback; the one-element
     * array exists so the lambda can write it. Any exception also gives false.
     */
    private boolean checkDisclaimer() {
        final boolean[] accepted = {false};
        try {
            // prefs is assigned here and used by both dialog callbacks, so they rely on this
            // method having run first.
            this.prefs = getSharedPreferences("APP_DATA", 0);
            String disclaimer = this.prefs.getString("DISCLAIMER", "NO");
            if (disclaimer != null && disclaimer.equals("YES")) {
                requestLocationPermissions();
                return true;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.permission_explain));
            builder.setTitle("Alerta de Permisos de Ubicacion");
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.yesText), (dialogInterface, which) -> {
                onDisclaimerAccepted(accepted, dialogInterface, which);
            });
            builder.setNegativeButton(getString(R.string.noText), (dialogInterface, which) -> {
                onDisclaimerDeclined(dialogInterface, which);
            });
            builder.show();
        } catch (Exception e) {
        }
        return accepted[0];
    }

    /**
     * Example: three calls in a row show the first request and queue two retries of this same
     * method; each result clears the flag and runs one retry, which then shows its request.
     */
    private void askPermissions(String[] permissions, int requestCode) {
        if (requestShown) {
            waitingRequests.add(() -> askPermissions(permissions, requestCode));
            return;
        }
        requestShown = true;
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    private void requestLocationPermissions() {
        // Fine location is asked for only when neither fine nor coarse is granted and the system
        // reports no rationale is due, which it does after an earlier denial.
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION")) {
            askPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 99);
        }
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            try {
                if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    askPermissions(new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, 100);
                }
            } catch (Exception e) {
            }
        } else {
            // Coarse is missing, so coarse and background go in one request under code 100; the
            // result handler therefore checks both the first and the last result.
            askPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"}, 100);
        }
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, "android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.INTERNET")) {
                askPermissions(new String[]{"android.permission.INTERNET"}, 99);
            }
            // Runs whether or not the internet request above was queued, and may queue one more
            // location request itself.
            showPermissionRationale();
        }
        try {
            if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_PHONE_STATE")) {
                    // When a rationale is due for phone state, nothing is requested and the method
                    // ends here.
                    return;
                }
                askPermissions(new String[]{"android.permission.READ_PHONE_STATE"}, 0);
            }
        } catch (Exception e) {
        }
    }

    private boolean isServiceRunning() {
        return BackGround.isRunning();
    }

    /**
     * Requests permissions first, then saves "YES" so later launches skip the dialog; an exception
     * at any step skips the rest, including the save.
     */
    private void onDisclaimerAccepted(boolean[] accepted, DialogInterface dialogInterface, int which) {
        try {
            requestLocationPermissions();
            accepted[0] = true;
            updateLog();
            this.prefsEditor = this.prefs.edit();
            this.prefsEditor.putString("DISCLAIMER", "YES");
            this.prefsEditor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * Saves "NO" and closes the activity; since only "YES" skips the dialog, it is shown again on
     * the next launch.
     */
    private void onDisclaimerDeclined(DialogInterface dialogInterface, int which) {
        this.prefsEditor = this.prefs.edit();
        this.prefsEditor.putString("DISCLAIMER", "NO");
        this.prefsEditor.apply();
        finish();
    }

    private void openLocationSettings(DialogInterface dialogInterface, int which) {
        startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 99);
    }

    /**
     * Records GPS_OFF in the separate "PREFS" file, not in "APP_DATA", then just closes the
     * dialog.
     */
    private void onGpsDialogDismissed(DialogInterface dialogInterface, int which) {
        SharedPreferences.Editor editor = getSharedPreferences("PREFS", 0).edit();
        editor.putBoolean("GPS_OFF", true);
        editor.apply();
        dialogInterface.dismiss();
    }

    private void onRefreshClick(View view) {
        updateLog();
    }

    private void onConfigClick(View view) {
        // updateLog runs right away, because startActivityForResult returns without waiting for
        // the settings screen.
        startActivityForResult(new Intent(this, TrackerConfigActivity.class), 1);
        updateLog();
    }

    /**
     * When fine and background location are both granted, shows an indefinite bar whose OK asks
     * for both directly; otherwise it queues a request for both under code 100.
     */
    private void showPermissionRationale() {
        boolean fineGranted = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        boolean backgroundGranted = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED;
        if (fineGranted && backgroundGranted) {
            // The bar stays until the user acts.
            Snackbar.make(findViewById(R.id.activity_gps_tracker), R.string.permission_rationale, Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(GpsTrackerActivity.this, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"}, 100);
                }
            }).show();
        } else {
            askPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"}, 100);
        }
    }

    /**
     * Copies GpsTracker.getStatus() into the log view; any failure is ignored and the previous
     * text stays.
     */
    private void updateLog() {
        try {
            String status = GpsTracker.getStatus();
            this.logView.setText(status);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_gps_tracker);
        this.logView = findViewById(R.id.txtLog);
        this.config = new TrackingConfig(this);
        // When location is off, a non-cancelable dialog offers the location settings; "No" records
        // GPS_OFF and carries on.
        if (!TrackUtils.isLocationEnabled(this)) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Active el GPS por favor.");
                builder.setTitle("Lectura de coordenadas");
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setCancelable(false);
                builder.setPositiveButton("Si", (dialogInterface, which) -> {
                    openLocationSettings(dialogInterface, which);
                });
                builder.setNegativeButton("No", (dialogInterface, which) -> {
                    onGpsDialogDismissed(dialogInterface, which);
                });
                builder.show();
                updateLog();
            } catch (Exception e) {
            }
        }
        findViewById(R.id.btnRefresh).setOnClickListener(view -> {
            onRefreshClick(view);
        });
        findViewById(R.id.btnConfig).setOnClickListener(view -> {
            onConfigClick(view);
        });
        // Must come after config is created, because the timer period is read from it.
        startRefreshTimer();
        updateLog();
        // checkDisclaimer may only show its dialog, and the service start below runs without
        // waiting for an answer.
        checkDisclaimer();
        try {
            if (!isServiceRunning()) {
                Intent intent = new Intent(this, BackGround.class);
                intent.putExtra("action", "startService");
                intent.putExtra("verbose", this.config.isVerbose());
                // From API 26 a service started with startForegroundService must call
                // startForeground soon after, per the platform rules.
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_gps_tracker, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Exit finishes this activity only, and settings opens without a request code; the result of
     * super is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.menu_exit) {
            finish();
        } else if (itemId == R.id.menu_refresh) {
            updateLog();
        } else if (itemId == R.id.menu_settings) {
            startActivity(new Intent(this, TrackerConfigActivity.class));
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        updateLog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        GpsTracker gpsTracker;
        // Cleared before a queued request runs, so that request shows instead of queueing itself
        // again; exactly one queued request is released per result.
        requestShown = false;
        if (!waitingRequests.isEmpty()) {
            waitingRequests.poll().run();
        }
        // A tracker is built only when the trimmed track URL is longer than five characters; it is
        // used just to send the event codes below.
        if (this.config.getTrackUrl() != null && this.config.getTrackUrl().trim().length() > 5) {
            gpsTracker = new GpsTracker(getBaseContext(), this.config.getSecdevCode(), this.config.getTrackUrl(), this.config.getSchvisCode(), this.config.getSchvisPwd(), TrackHandler.get(), false, true, 60000, false, 0, new StatusListener() {
                @Override
                public void onStatus(String status) {
                }
            });
        } else {
            gpsTracker = null;
        }
        // Request codes: 0 for phone state, 99 for fine location, 100 for background location. A
        // grant counts only when there is exactly one result and it is granted, or for 100, whose
        // request may also hold a foreground permission, when all are. Denials and unknown codes
        // return before the service refresh.
        if (requestCode != 0) {
            if (requestCode != 1) {
                if (requestCode == 99) {
                    if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        TrackUtils.showMessage(this, "ACCESS_FINE_LOCATION " + getString(R.string.PERMISSION_GRANTEDText));
                        if (gpsTracker != null) {
                            gpsTracker.sendEvent(1059);
                        }
                    } else {
                        if (gpsTracker != null) {
                            gpsTracker.sendEvent(1018);
                        }
                        TrackUtils.showMessage(this, "ACCESS_FINE_LOCATION " + getString(R.string.PERMISSION_DENIEDText));
                        return;
                    }
                } else if (requestCode == 100) {
                    // Checking the first and last result covers both forms of code 100: one result
                    // for background alone, two for coarse plus background. Example: [GRANTED,
                    // DENIED] counts as a denial.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED) {
                        TrackUtils.showMessage(this, "BACKGROUND_LOCATION " + getString(R.string.PERMISSION_GRANTEDText));
                        if (gpsTracker != null) {
                            gpsTracker.sendEvent(1081);
                        }
                    } else {
                        // Below API 29 a denial is silent, since background location is not a
                        // separate runtime permission there.
                        if (Build.VERSION.SDK_INT >= 29) {
                            TrackUtils.showMessage(this, "BACKGROUND_LOCATION " + getString(R.string.PERMISSION_DENIEDText));
                            if (gpsTracker != null) {
                                gpsTracker.sendEvent(1082);
                            }
                        }
                        return;
                    }
                } else {
                    return;
                }
            } else if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                TrackUtils.showMessage(this, getString(R.string.PERMISSION_GRANTEDText));
            } else {
                TrackUtils.showMessage(this, "REQUEST_READ_SMS " + getString(R.string.PERMISSION_DENIEDText));
                return;
            }
        } else if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            TrackUtils.showMessage(this, "READ_PHONE_STATE " + getString(R.string.PERMISSION_GRANTEDText));
        } else {
            return;
        }
        // Reached only after a grant for code 0, 1, 99 or 100.
        TrackUtils.refreshService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateLog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer thread started in onCreate, so it no longer posts to refreshHandler once
        // the activity is gone.
        timer.cancel();
    }

    @Override
    public void onStart() {
        super.onStart();
        visible = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        visible = false;
    }

    // Refreshes the log at a third of the tracking interval, but no more often than once a minute.
    protected void startRefreshTimer() {
        long delay;
        try {
            timer = new Timer();
            // Track interval is in minutes: 3 gives 180000 / 3 = 60000 ms and 9 gives 180000 ms.
            // Any value under 3 keeps the 60000 ms period, since only intervals of at least 60000
            // replace it.
            long interval = config.getTrackInterval() * 60L * 1000L / 3L;
            long period = 60000;
            if (interval < 30000) {
                interval = 30000;
            }
            // Assigned before scheduling, so the first run at delay 0 already finds refreshHandler
            // set.
            refreshHandler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    updateLog();
                }
            };
            if (interval >= 60000) {
                period = interval;
            }
            delay = 0;
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread, so it posts a message instead of touching the view
                    // directly.
                    refreshHandler.obtainMessage(1).sendToTarget();
                }
            }, delay, period);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
