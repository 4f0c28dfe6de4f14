package app.gps;

/**
 * Hears each new status of a GpsTracker.
 */
public interface StatusListener {
    /**
     * Called on whichever thread changed the status: the one running start(), the location looper,
     * or the send thread.
     */
    void onStatus(String status);
}
