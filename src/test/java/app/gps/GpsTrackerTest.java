/*
 * Runs GpsTracker under Robolectric against a local TrackingServer. The tests check that a
 * simulated fix and an enabled event reach the server with the credentials, that a disabled event
 * sends nothing, and that a failed send shows in the shared status. Sends run on TrackHandler's
 * real thread, so each test polls with await.
 */
package app.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import gps.TrackHandler;
import stubs.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class GpsTrackerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write because the tracker adds to it from TrackHandler's thread while the test reads
     * it.
     */
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    private TrackingServer server;

    /**
     * Waits up to 10 s for the condition, running the main looper meanwhile.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 passes of about 10 ms each; the final assert fails the test if the
        // condition is still false.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; getUrl gives the address to post to.
        server = new TrackingServer(new InetSocketAddress("127.0.0.1", 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private GpsTracker tracker(String url, boolean sendEvents) {
        // Verbose, so the status includes the settings; 60000 ms interval, no network provider, no
        // minimum distance, and every status is collected.
        return new GpsTracker(app, "dev1", url, "user1", "pwd", TrackHandler.get(), true, sendEvents, 60000, false, 0, statuses::add);
    }

    @Test
    public void positionReachesServerAndStatus() throws Exception {
        // Without this grant, start catches a SecurityException and no fix is delivered.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GpsTracker tracker = tracker(server.getUrl(), true);
        tracker.start();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.4168);
        location.setLongitude(-3.7038);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The status is static and shared by all tests, so this waits for the server's reply
        // naming this fix's own latitude.
        await(() -> GpsTracker.getStatus().contains("respuesta 200: guardado {accuracy=0.0, lat=40.4168"));
        tracker.stop();
        // The server sees the latitude as the text of the double 40.4168.
        assertEquals("40.4168", server.reports.get(0).get("lat"));
        assertEquals("user1", server.reports.get(0).get("schvisCode"));
        String status = GpsTracker.getStatus();
        assertTrue(status, status.contains("40.4168, -3.7038") && status.contains("Dispositivo: dev1"));
        // The last status handed to the listener equals the current one, written after the send.
        assertEquals(status, statuses.get(statuses.size() - 1));
    }

    @Test
    public void eventsAreSentOnlyWhenEnabled() throws Exception {
        // Only the enabled tracker posts, so once one report arrives there must be exactly one.
        tracker(server.getUrl(), false).sendEvent(1018);
        tracker(server.getUrl(), true).sendEvent(1059);
        await(() -> server.reports.size() > 0);
        assertEquals(1, server.reports.size());
        assertEquals("1059", server.reports.get(0).get("event"));
    }

    @Test
    public void sendErrorIsKeptInStatus() throws Exception {
        int port;
        // Closing the socket frees the port, so connecting to it is refused and the send records a
        // ConnectException.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        tracker("http://127.0.0.1:" + port + "/track", true).sendEvent(1081);
        await(() -> GpsTracker.getStatus().contains("evento 1081 a las") && GpsTracker.getStatus().contains("error: java.net.ConnectException"));
    }
}
