/*
 * Tests FontProvider.requestFont against FontProviderStub, which each test setup registers as an
 * installed package and content provider. The blocking test expects a cached Typeface to come back
 * after the package is gone. The async test expects delivery on the given handler's thread. The
 * error test expects distinct onError reasons for an unknown authority and for a font the stub
 * lacks.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.core.provider.FontRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

import app.gps.GpsTrackerTest;
import fonts.FontProvider;
import stubs.FontProviderStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontProviderTest {
    /**
     * The same bytes are the installed package's signature and the certificate each request
     * expects, so the two match.
     */
    private static final byte[] CERT = {1, 2, 3};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Keeps what the callback heard and on which thread.
     */
    static class Callback extends FontProvider.FontCallback {
        /**
         * Volatile because the callback may write these on another thread while the test thread
         * reads them.
         */
        volatile Typeface typeface;
        volatile Integer reason;
        volatile Thread thread;

        @Override
        public void onError(int reason) {
            this.reason = reason;
            thread = Thread.currentThread();
        }

        @Override
        public void onTypefaceLoaded(Typeface typeface) {
            this.typeface = typeface;
            thread = Thread.currentThread();
        }
    }

    @Before
    public void installProvider() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "fonts.stub";
        info.packageName = "fonts.stub";
        info.name = FontProviderStub.class.getName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "fonts.stub";
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "fonts.stub";
        packageInfo.applicationInfo = info.applicationInfo;
        packageInfo.providers = new ProviderInfo[]{info};
        packageInfo.signatures = new Signature[]{new Signature(CERT)};
        // Installing the package makes the provider resolvable by its authority and gives it the
        // CERT signature.
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        // Creates the stub instance and attaches it to the authority set in info.
        Robolectric.buildContentProvider(FontProviderStub.class).create(info);
    }

    private static FontRequest request(String authority, String query) {
        // One certificate set holding the single CERT.
        return new FontRequest(authority, "fonts.stub", query, Collections.singletonList(Collections.singletonList(CERT)));
    }

    @Test
    public void blockingRequestIsCached() throws Exception {
        Callback callback = new Callback();
        Typeface typeface = FontProvider.requestFont(app, request("fonts.stub", "DejaVuSans"), Typeface.NORMAL, true, 5000, null, callback);
        assertNotNull(typeface);
        // With the package gone the provider can no longer be found, so only a cache can answer
        // the second request.
        shadowOf(app.getPackageManager()).deletePackage("fonts.stub");
        Typeface cached = FontProvider.requestFont(app, request("fonts.stub", "DejaVuSans"), Typeface.NORMAL, true, 5000, null, callback);
        // Checks for the identical object, not merely an equal Typeface.
        assertSame(typeface, cached);
        // Waits until the callback has also received that same Typeface.
        GpsTrackerTest.await(() -> callback.typeface == typeface);
    }

    @Test
    public void asyncRequestDeliversOnGivenHandler() throws Exception {
        HandlerThread thread = new HandlerThread("callback");
        thread.start();
        Callback callback = new Callback();
        FontProvider.requestFont(app, request("fonts.stub", "DejaVuSerif"), Typeface.NORMAL, false, 0, new Handler(thread.getLooper()), callback);
        GpsTrackerTest.await(() -> callback.typeface != null);
        // The callback must run on the HandlerThread, not on the caller's thread.
        assertSame(thread, callback.thread);
        thread.quit();
    }

    @Test
    public void errorsReachOnError() throws Exception {
        Callback missing = new Callback();
        FontProvider.requestFont(app, request("nobody.provides", "DejaVuSans"), Typeface.NORMAL, true, -1, null, missing);
        Callback notFound = new Callback();
        FontProvider.requestFont(app, request("fonts.stub", "NoSuchFont"), Typeface.NORMAL, true, -1, null, notFound);
        // Runs the tasks queued on the main looper, so any callback posted there has run before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(-1), missing.reason);
        // The test expects -1 for the unknown authority and 1 for the query that the stub answers
        // with its not-found row.
        assertEquals(Integer.valueOf(1), notFound.reason);
    }
}
