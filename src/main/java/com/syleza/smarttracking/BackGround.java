/*
 * Keeps the tracker alive across restarts. Each start command may build a tracker, a "refresh"
 * action discards the current one first, and the notification is reposted with every status
 * change. A static flag shows whether an instance exists between onCreate and onDestroy.
 */
package com.syleza.smarttracking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import app.gps.GpsTracker;
import app.gps.TrackingConfig;
import gps.TrackHandler;

/**
 * Foreground service that keeps one GpsTracker running. Its notification shows the tracker's
 * status. When destroyed it starts IdleActivity, whose job restarts it.
 */
public class BackGround extends Service {
    /**
     * Static, so callers can ask without a reference to the service.
     */
    private static boolean running;
    private GpsTracker tracker;

    public static boolean isRunning() {
        return running;
    }

    private void showStatus(String status) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Required from API 26 before posting; creating it again with the same id keeps the
            // existing channel.
            NotificationChannel channel = new NotificationChannel("tracking", "Rastreo", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(this, "tracking");
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentTitle("Rastreo activo").setContentText(status)
                .setStyle(new Notification.BigTextStyle().bigText(status));
        // The same id 1 each time, so every status replaces the one notification.
        startForeground(1, builder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the sticky service, and then no action
        // applies.
        String action = intent == null ? null : intent.getStringExtra("action");
        TrackingConfig config = new TrackingConfig(this);
        // Only "refresh" tears the tracker down; other actions, such as "startService" or
        // "justcheck", keep a running one.
        if ("refresh".equals(action) && tracker != null) {
            tracker.stop();
            tracker = null;
        }
        // A trimmed URL of five characters or fewer, e.g. the default empty string, leaves no
        // tracker and shows the setup hint.
        if (tracker == null && config.getTrackUrl() != null && config.getTrackUrl().trim().length() > 5) {
            // A "verbose" extra overrides the saved setting for this build only.
            boolean verbose = intent != null && intent.hasExtra("verbose") ? intent.getBooleanExtra("verbose", false) : config.isVerbose();
            // Events are on, the network provider is off and there is no minimum distance. The
            // interval converts minutes to ms, so 15 gives 900000. showStatus becomes the
            // listener, so each status change refreshes the notification.
            tracker = new GpsTracker(this, config.getSecdevCode(), config.getTrackUrl(), config.getSchvisCode(), config.getSchvisPwd(), TrackHandler.get(), verbose, true, config.getTrackInterval() * 60000, false, 0, this::showStatus);
            tracker.start();
        }
        showStatus(tracker == null ? "Sin URL de rastreo: configúrela para empezar." : GpsTracker.getStatus());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        if (tracker != null) {
            tracker.stop();
        }
        // A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        startActivity(new Intent(this, IdleActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
