/*
 * Drives the app's activities, the BackGround service and the watchdog job under Robolectric, with
 * settings pointing at a local TrackingServer and permissions granted up front. Each test starts
 * from saved settings with a 1-minute interval, verbose on and an accepted disclaimer. It then
 * checks what the screens, toasts, started intents and server reports show. Dialogs and permission
 * prompts are answered through Robolectric shadows.
 */
package com.syleza.smarttracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PersistableBundle;
import android.widget.EditText;
import android.widget.TextView;

import com.syleza.smarttrackingx.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.TimerTask;

import app.gps.GpsTracker;
import app.gps.GpsTrackerTest;
import app.gps.TrackingConfig;
import stubs.TrackingServer;

/**
 * The app's screens and jobs, joined as the app joins them. mainScreen is also the README's start:
 * it prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file that TrackingConfig uses, so tests can set or check keys such as
     * DISCLAIMER directly.
     */
    private final SharedPreferences appData = app.getSharedPreferences("APP_DATA", 0);
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = new TrackingServer(new InetSocketAddress("127.0.0.1", 0));
        // An interval of 1 minute with verbose on; the service later reports it as 60000 ms.
        new TrackingConfig(app).save(server.getUrl(), "dev1", "user1", "pwd", 1, true);
        // commit writes synchronously, so the key is in place before any activity reads it; "YES"
        // lets launches skip the disclaimer dialog.
        appData.edit().putString("DISCLAIMER", "YES").commit();
        // Granted so the tracker can register for fixes; disclaimer denies some of them again to
        // reach the prompts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private GpsTrackerActivity launch() {
        // Going through the launcher intent also proves that GpsTrackerActivity is the entry
        // screen.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(GpsTrackerActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so whatever the screen does on opening has happened
        // on return.
        return Robolectric.buildActivity(GpsTrackerActivity.class, intent).setup().get();
    }

    private static void click(int button) {
        // Acts on the newest dialog only.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs what the click posted to the main looper, such as finishing or starting an
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Answers the permission request on screen as the system's dialog does.
    private static void answer(Activity activity, int... results) {
        // The pending permission request shows up as an activity started for result, and its
        // intent carries the requested names.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }

    @Test
    public void mainScreen() throws Exception {
        GpsTrackerActivity activity = launch();
        // Robolectric only records service starts, so the test builds BackGround itself from the
        // recorded intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("startService", started.getStringExtra("action"));
        // startCommand runs onStartCommand, which builds the tracker from the saved settings.
        ServiceController<BackGround> service = Robolectric.buildService(BackGround.class, started).create().startCommand(0, 1);
        assertTrue(BackGround.isRunning());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(41.3874);
        location.setLongitude(2.1686);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The reply comes back on TrackHandler's thread, so this polls until the server's answer
        // for this fix is in the status.
        GpsTrackerTest.await(() -> GpsTracker.getStatus().contains("respuesta 200: guardado {accuracy=0.0, lat=41.3874"));
        // Refresh copies the current status into the log view, which is read next.
        activity.findViewById(R.id.btnRefresh).performClick();
        String shown = ((TextView) activity.findViewById(R.id.txtLog)).getText().toString();
        System.out.println("Pantalla principal:\n" + shown);
        // 60000 ms is the saved 1 minute as converted by BackGround.
        assertTrue(shown, shown.contains("41.3874, 2.1686") && shown.contains("lat=41.3874") && shown.contains("Intervalo: 60000 ms"));
        assertEquals("dev1", server.reports.get(0).get("secdevCode"));
        // Destroying stops the tracker, so its location registration does not outlive the test.
        service.destroy();
    }

    @Test
    public void disclaimer() {
        launch();
        // With DISCLAIMER already set to "YES", no dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Removing the key brings the disclaimer back on the next launch.
        appData.edit().remove("DISCLAIMER").commit();
        GpsTrackerActivity declined = launch();
        // Declining stores "NO" and closes the screen.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("NO", appData.getString("DISCLAIMER", null));
        assertTrue(declined.isFinishing());
        // Denied so that accepting the disclaimer leads to permission requests.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        GpsTrackerActivity accepted = launch();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("YES", appData.getString("DISCLAIMER", null));
        // One request at a time: coarse and background are asked once fine is answered.
        assertEquals(99, shadowOf(accepted).getLastRequestedPermission().requestCode);
        // Granting fine location leads to the next request.
        answer(accepted, 0);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                Arrays.asList(shadowOf(accepted).getLastRequestedPermission().requestedPermissions));
        // Cleared so the next started service found is the one this answer causes.
        shadowOf(app).clearStartedServices();
        // Two results: one for coarse location and one for background location.
        answer(accepted, 0, 0);
        assertEquals("BACKGROUND_LOCATION Permiso concedido", ShadowToast.getTextOfLatestToast());
        // A grant asks BackGround to refresh, so the tracker registers again with the new
        // permission.
        assertEquals("refresh", shadowOf(app).getNextStartedService().getStringExtra("action"));
    }

    @Test
    public void gpsOff() {
        // With location off, the screen asks about it on launch.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        launch();
        // Declining records GPS_OFF in a separate "PREFS" file.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(app.getSharedPreferences("PREFS", 0).getBoolean("GPS_OFF", false));
        GpsTrackerActivity activity = launch();
        // Accepting opens the system location settings for a result.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void permissionResults() throws Exception {
        GpsTrackerActivity activity = launch();
        // Cleared so getNextStartedService returns only what the calls below start.
        shadowOf(app).clearStartedServices();
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Called directly, bypassing the prompt; 0 grants and -1 denies.
        activity.onRequestPermissionsResult(99, fine, new int[]{0});
        assertEquals("ACCESS_FINE_LOCATION Permiso concedido", ShadowToast.getTextOfLatestToast());
        assertEquals("refresh", shadowOf(app).getNextStartedService().getStringExtra("action"));
        activity.onRequestPermissionsResult(99, fine, new int[]{-1});
        // A denial starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        // Reports arrive from another thread, so this polls until two are in: event 1059 before
        // 1018.
        GpsTrackerTest.await(() -> server.reports.size() == 2);
        assertEquals("1059", server.reports.get(0).get("event"));
        assertEquals("1018", server.reports.get(1).get("event"));
    }

    @Test
    public void buttonsAndMenu() {
        ActivityController<GpsTrackerActivity> controller = Robolectric.buildActivity(GpsTrackerActivity.class).setup();
        GpsTrackerActivity activity = controller.get();
        TextView log = activity.findViewById(R.id.txtLog);
        // Cleared first, so the check proves that refresh wrote the text.
        log.setText("");
        activity.findViewById(R.id.btnRefresh).performClick();
        // Refresh shows exactly the tracker's shared status.
        assertEquals(GpsTracker.getStatus(), log.getText().toString());
        activity.findViewById(R.id.btnConfig).performClick();
        // The config button and the settings menu item both open TrackerConfigActivity.
        assertEquals(TrackerConfigActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(TrackerConfigActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        assertTrue(activity.isFinishing());
        controller.destroy();
        // java.util.Timer throws IllegalStateException when a cancelled timer is asked to
        // schedule, so this shows that destroy cancelled the activity's timer.
        assertThrows(IllegalStateException.class, () -> activity.timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void settings() {
        TrackerConfigActivity activity = Robolectric.buildActivity(TrackerConfigActivity.class).setup().get();
        EditText interval = activity.findViewById(R.id.txtTrackInterval);
        // An empty interval must be rejected.
        interval.setText("");
        activity.findViewById(R.id.btnSave).performClick();
        // Still open and no refresh sent: nothing was saved.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        ((EditText) activity.findViewById(R.id.txtSecdevCode)).setText("dev2");
        // A valid interval saves, refreshes and closes.
        interval.setText("5");
        activity.findViewById(R.id.btnSave).performClick();
        TrackingConfig config = new TrackingConfig(app);
        assertEquals("dev2", config.getSecdevCode());
        assertEquals(5, config.getTrackInterval());
        assertEquals("refresh", shadowOf(app).getNextStartedService().getStringExtra("action"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void watchdog() {
        IdleActivity idle = Robolectric.buildActivity(IdleActivity.class).setup().get();
        // Opening IdleActivity schedules a job for MyJobService to run no sooner than 60000 ms,
        // then finishes.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(MyJobService.class.getName(), job.getService().getClassName());
        assertEquals(60000, job.getMinLatencyMillis());
        assertTrue(idle.isFinishing());
        shadowOf(app).clearStartedServices();
        MyJobService jobService = Robolectric.buildService(MyJobService.class).create().get();
        // onStartJob returns true, meaning the job's work goes on after the call, and starts
        // BackGround with "justcheck".
        assertTrue(jobService.onStartJob(new JobParameters(null, null, 0, new PersistableBundle(), null, null, 0, false, false, false, null, null, null)));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("justcheck", started.getStringExtra("action"));
        // Create, start and destroy: onDestroy clears the running flag and starts IdleActivity
        // again, closing the loop of service, idle screen and job.
        Robolectric.buildService(BackGround.class, started).create().startCommand(0, 1).destroy();
        assertFalse(BackGround.isRunning());
        assertEquals(IdleActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
