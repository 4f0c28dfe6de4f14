package gps;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One shared Handler on a background thread of its own, for the tracker's network work.
 */
public class TrackHandler {
    private static Handler handler;

    /**
     * synchronized so that racing first calls make only one thread. That thread is never quit.
     */
    public static synchronized Handler get() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("TrackHandler");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }
}
