package fonts;

import android.os.Handler;
import android.os.Looper;

/**
 * Delivers a load result to a FontCallback on the given handler, or on the calling thread's
 * looper (the main looper when the thread has none).
 */
class CallbackHandler {
    private final FontProvider.FontCallback fontCallback;
    private final Handler handler;

    CallbackHandler(FontProvider.FontCallback fontCallback, Handler handler) {
        this.fontCallback = fontCallback;
        // The looper is fixed at construction. Results go to the constructing thread's looper, not
        // to the thread that calls deliverResult.
        this.handler = handler != null ? handler : new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    void deliverResult(TypefaceLoader.LoadResult loadResult) {
        if (loadResult.isSuccess()) {
            // Always posted, never called inline, even when already on the handler's thread.
            handler.post(() -> fontCallback.onTypefaceLoaded(loadResult.typeface));
        } else {
            handler.post(() -> fontCallback.onError(loadResult.statusCode));
        }
    }
}
