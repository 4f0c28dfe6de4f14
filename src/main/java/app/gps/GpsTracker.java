/*
 * Registers for location fixes on a handler's looper and, for each fix or enabled event, posts a
 * form-encoded POST to the tracking URL on that same handler, then rebuilds a status text for the
 * listener. The status lives in three static fields shared by all instances. start fills the
 * settings part, each fix fills the position part and each finished send fills the last-send part,
 * so getStatus shows whichever tracker wrote last. Sends already posted still run after stop.
 */
package app.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

/**
 * Sends the device's positions and events to the tracking server, as form-encoded POSTs made on
 * the given handler's thread.
 */
public class GpsTracker implements LocationListener {
    /**
     * These are written on the handler's thread and in start, and read from any thread, hence
     * volatile.
     */
    private static volatile String lastPosition = "sin posición";
    private static volatile String lastSend = "ninguno";
    /**
     * Empty when verbose is off, so the status then ends after the last-send line.
     */
    private static volatile String settings = "";

    private final Context context;
    private final String secdevCode;
    private final String trackUrl;
    private final String schvisCode;
    private final String schvisPwd;
    private final Handler handler;
    private final boolean verbose;
    private final boolean sendEvents;
    /**
     * Milliseconds; BackGround passes the saved minutes times 60000.
     */
    private final int interval;
    private final boolean useNetwork;
    private final int minDistance;
    private final StatusListener statusListener;

    public GpsTracker(Context context, String secdevCode, String trackUrl, String schvisCode, String schvisPwd, Handler handler, boolean verbose, boolean sendEvents, int interval, boolean useNetwork, int minDistance, StatusListener statusListener) {
        this.context = context;
        this.secdevCode = secdevCode;
        this.trackUrl = trackUrl;
        this.schvisCode = schvisCode;
        this.schvisPwd = schvisPwd;
        this.handler = handler;
        this.verbose = verbose;
        this.sendEvents = sendEvents;
        this.interval = interval;
        this.useNetwork = useNetwork;
        this.minDistance = minDistance;
        this.statusListener = statusListener;
    }

    public static String getStatus() {
        return "Última posición: " + lastPosition + "\nÚltimo envío: " + lastSend + settings;
    }

    private static String now(long time) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date(time));
    }

    /**
     * Runs the listener on the calling thread: the caller of start, or the handler's thread for
     * fixes and sends.
     */
    private void notifyStatus() {
        statusListener.onStatus(getStatus());
    }

    public void start() {
        settings = verbose ? "\nURL: " + trackUrl + "\nDispositivo: " + secdevCode + "\nUsuario: " + schvisCode + "\nIntervalo: " + interval + " ms, distancia mínima: " + minDistance + " m" : "";
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Delivering on the handler's looper puts fixes and the sends they post on one thread.
            // Without location permission this throws SecurityException, which becomes a status
            // line instead of a crash.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, minDistance, this, handler.getLooper());
            if (useNetwork) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, minDistance, this, handler.getLooper());
            }
            lastPosition = "esperando posición";
        } catch (SecurityException e) {
            lastPosition = "sin permiso de ubicación";
        }
        notifyStatus();
    }

    /**
     * Removes this listener from both providers at once.
     */
    public void stop() {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    public void sendEvent(int code) {
        if (sendEvents) {
            send("evento " + code, "&event=" + code);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Example: 40.4168, -3.7038 with accuracy 0 reads "40.4168, -3.7038 (±0.0 m) a las "
        // followed by the fix time.
        lastPosition = location.getLatitude() + ", " + location.getLongitude() + " (±" + location.getAccuracy() + " m) a las " + now(location.getTime());
        notifyStatus();
        send("posición", "&lat=" + location.getLatitude() + "&lon=" + location.getLongitude() + "&accuracy=" + location.getAccuracy() + "&time=" + location.getTime());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private void send(String what, String fields) {
        // The connection runs on the handler's thread; BackGround hands in TrackHandler's
        // background thread, which keeps it off the main thread.
        handler.post(() -> {
            String result;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(trackUrl.trim()).openConnection();
                // 15 s each for connecting and reading; a timeout throws and is recorded as an
                // error.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Example: dev1, user1, pwd and event 1059 give
                // secdevCode=dev1&schvisCode=user1&schvisPwd=pwd&event=1059; only the credentials
                // are URL-encoded.
                String body = "secdevCode=" + URLEncoder.encode(secdevCode, "UTF-8") + "&schvisCode=" + URLEncoder.encode(schvisCode, "UTF-8") + "&schvisPwd=" + URLEncoder.encode(schvisPwd, "UTF-8") + fields;
                connection.getOutputStream().write(body.getBytes("UTF-8"));
                int code = connection.getResponseCode();
                // For codes 400 and up the body is on the error stream; getInputStream would throw
                // for them.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                // The \A delimiter reads the whole body as one token; an empty body leaves the
                // text after the code empty.
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                result = "respuesta " + code + ": " + (scanner.hasNext() ? scanner.next() : "");
                connection.disconnect();
            } catch (Exception e) {
                // Any failure, e.g. a refused connection, is kept as the exception text, such as
                // error: java.net.ConnectException.
                result = "error: " + e;
            }
            // Set after every attempt, whether it succeeded or failed.
            lastSend = what + " a las " + now(System.currentTimeMillis()) + ", " + result;
            notifyStatus();
        });
    }
}
