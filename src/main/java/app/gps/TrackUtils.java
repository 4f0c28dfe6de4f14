/*
 * Static helpers that the screens call to check location and service state, show messages and tell
 * BackGround to rebuild its tracker.
 */
package app.gps;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.widget.Toast;

import com.syleza.smarttracking.BackGround;

public class TrackUtils {

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True when either GPS or network location is on, so GPS being off alone does not count as
        // disabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches the full class name, e.g. com.syleza.smarttracking.BackGround; since API 26 the
        // platform lists only this app's own services here.
        for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the BackGround service to rebuild its tracker from the current settings.
     */
    public static void refreshService(Context context) {
        Intent intent = new Intent(context, BackGround.class);
        intent.putExtra("action", "refresh");
        // From API 26 this start needs startForegroundService, and the service must then call
        // startForeground soon; BackGround does so in every onStartCommand through showStatus.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
