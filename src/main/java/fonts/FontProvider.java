/*
 * Loads a font from a font provider request and defines the value types for the provider's answer.
 * requestFont wraps the callback and handler in a CallbackHandler and passes it to TypefaceLoader,
 * either waiting for the result or starting the load in the background. FetchResult carries a
 * status and the FontEntry array that TypefaceLoader checks before building a typeface.
 */
package fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;

import androidx.core.provider.FontRequest;
import androidx.core.util.Preconditions;

public class FontProvider {

    /**
     * Blocking returns the typeface or null; non-blocking returns a cached typeface at once if
     * there is one, otherwise null, with the outcome delivered later through fontCallback.
     */
    public static Typeface requestFont(Context context, FontRequest fontRequest, int style, boolean blocking, int timeout, Handler handler, FontCallback fontCallback) {
        CallbackHandler callbackHandler = new CallbackHandler(fontCallback, handler);
        if (blocking) {
            return TypefaceLoader.loadTypeface(context, fontRequest, callbackHandler, style, timeout);
        }
        return TypefaceLoader.loadTypefaceAsync(context, fontRequest, style, null, callbackHandler);
    }

    public static class FontCallback {
        /**
         * Both base methods throw a NullPointerException, so a subclass must override each one
         * that can be called.
         */
        public void onError(int reason) {
            throw null;
        }

        public void onTypefaceLoaded(Typeface typeface) {
            throw null;
        }
    }

    public static class FontEntry {

        private final Uri uri;
        private final boolean italic;
        private final int resultCode;
        private final int ttcIndex;
        private final int weight;

        /**
         * ttcIndex selects a face inside a collection file; resultCode is compared with
         * Columns.RESULT_CODE_OK in TypefaceLoader.statusToCode.
         */
        static FontEntry create(Uri uri, int ttcIndex, int weight, boolean italic, int resultCode) {
            return new FontEntry(uri, ttcIndex, weight, italic, resultCode);
        }

        public int getResultCode() {
            return this.resultCode;
        }

        public int getTtcIndex() {
            return this.ttcIndex;
        }

        public Uri getUri() {
            return this.uri;
        }

        public int getWeight() {
            return this.weight;
        }

        public boolean isItalic() {
            return this.italic;
        }

        @Deprecated
        public FontEntry(Uri uri, int ttcIndex, int weight, boolean italic, int resultCode) {
            // A null uri fails here, at construction.
            this.uri = Preconditions.checkNotNull(uri);
            this.ttcIndex = ttcIndex;
            this.weight = weight;
            this.italic = italic;
            this.resultCode = resultCode;
        }
    }

    /**
     * The entries array is stored and returned as given; statusCode is compared with the
     * FontFamilyResult status constants.
     */
    public static class FetchResult {
        private final FontEntry[] entries;
        private final int statusCode;

        static FetchResult create(int statusCode, FontEntry[] entries) {
            return new FetchResult(statusCode, entries);
        }

        public FontEntry[] getEntries() {
            return this.entries;
        }

        public int getStatusCode() {
            return this.statusCode;
        }

        @Deprecated
        public FetchResult(int statusCode, FontEntry[] entries) {
            this.statusCode = statusCode;
            this.entries = entries;
        }
    }
}
