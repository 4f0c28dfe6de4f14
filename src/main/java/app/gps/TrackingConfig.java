/*
 * Reads and writes the tracking settings in private shared preferences. Anything never saved falls
 * back to an empty string, 15 minutes, or verbose off.
 */
package app.gps;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The tracking settings, kept in the "APP_DATA" preferences.
 */
public class TrackingConfig {
    private final SharedPreferences prefs;

    public TrackingConfig(Context context) {
        // Mode 0 is MODE_PRIVATE; the same file also holds other keys, such as the DISCLAIMER
        // answer.
        this.prefs = context.getSharedPreferences("APP_DATA", 0);
    }

    public String getTrackUrl() {
        return prefs.getString("TRACK_URL", "");
    }

    public String getSecdevCode() {
        return prefs.getString("SECDEV_CODE", "");
    }

    public String getSchvisCode() {
        return prefs.getString("SCHVIS_CODE", "");
    }

    public String getSchvisPwd() {
        return prefs.getString("SCHVIS_PWD", "");
    }

    /**
     * In minutes.
     */
    public int getTrackInterval() {
        return prefs.getInt("TRACK_INTERVAL", 15);
    }

    public boolean isVerbose() {
        return prefs.getBoolean("VERBOSE", false);
    }

    public void save(String trackUrl, String secdevCode, String schvisCode, String schvisPwd, int trackInterval, boolean verbose) {
        // apply updates memory at once and writes to disk later, so a getter called right after
        // sees the new values. No value is checked here.
        prefs.edit().putString("TRACK_URL", trackUrl).putString("SECDEV_CODE", secdevCode).putString("SCHVIS_CODE", schvisCode)
                .putString("SCHVIS_PWD", schvisPwd).putInt("TRACK_INTERVAL", trackInterval).putBoolean("VERBOSE", verbose).apply();
    }
}
