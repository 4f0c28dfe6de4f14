/*
 * Loads typefaces for font requests, keyed by request identifier and style, with a 16-entry LRU
 * cache in front. Blocking loads run the fetch on a shared background executor with a timeout, or
 * on the calling thread when the timeout is -1. Async loads merge concurrent requests for the same
 * key so one fetch answers every waiting caller. fetchTypeface queries the provider, reduces its
 * status and entries to one code, builds the typeface and caches it on success; pendingRequests is
 * guarded by lock.
 */
package fonts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Process;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat.Columns;
import androidx.core.provider.FontsContractCompat.FontFamilyResult;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;
import graphics.TypefaceCompat;
import androidx.core.util.Consumer;

class TypefaceLoader {
    private static final ExecutorService executor;

    /**
     * Maps a key to the callbacks waiting on its in-flight async fetch; a key is present only
     * while that fetch runs, and the map is touched only under lock.
     */
    static final SimpleArrayMap<String, ArrayList<Consumer<LoadResult>>> pendingRequests;
    static final LruCache<String, Typeface> typefaceCache;
    static final Object lock = new Object();

    static {
        typefaceCache = new LruCache<>(16);
        executor = ExecutorUtils.create("fonts-androidx", Process.THREAD_PRIORITY_BACKGROUND, 10000);
        pendingRequests = new SimpleArrayMap<>();
    }

    /**
     * Example: identifier "abc" with style 1 gives "abc-1", so each style of one request is
     * fetched and cached separately.
     */
    private static String cacheKey(FontRequest fontRequest, int style) {
        return fontRequest.getIdentifier() + "-" + style;
    }

    /**
     * Holds either a typeface with RESULT_OK or a failure code with a null typeface.
     */
    static final class LoadResult {

        final int statusCode;
        final Typeface typeface;

        @SuppressLint("WrongConstant")
        LoadResult(Typeface typeface) {
            this.typeface = typeface;
            this.statusCode = FontRequestCallback.RESULT_OK;
        }

        @SuppressLint("WrongConstant")
        boolean isSuccess() {
            return this.statusCode == FontRequestCallback.RESULT_OK;
        }

        LoadResult(int statusCode) {
            this.typeface = null;
            this.statusCode = statusCode;
        }
    }

    @SuppressLint("WrongConstant")
    private static int statusToCode(FontProvider.FetchResult fetchResult) {
        // stays 1 when the provider returned no font entries
        int i = 1;
        if (fetchResult.getStatusCode() != FontFamilyResult.STATUS_OK) {
            return fetchResult.getStatusCode() != FontFamilyResult.STATUS_WRONG_CERTIFICATES ? FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR : FontRequestCallback.FAIL_REASON_WRONG_CERTIFICATES;
        }
        FontProvider.FontEntry[] entries = fetchResult.getEntries();
        if (entries != null && entries.length != 0) {
            i = 0;
            int length = entries.length;
            while (true) {
                if (i >= length) {
                    // All entries are usable.
                    i = FontRequestCallback.RESULT_OK;
                    break;
                }
                FontProvider.FontEntry fontEntry = entries[i];
                if (fontEntry.getResultCode() != Columns.RESULT_CODE_OK) {
                    if (fontEntry.getResultCode() < 0) {
                        return FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
                    }
                    return fontEntry.getResultCode();
                }
                i++;
            }
        }
        return i;
    }

    /**
     * Checks the cache again because this may run on the executor after another fetch has already
     * filled it. A missing provider package gives PROVIDER_NOT_FOUND; a null typeface gives
     * FONT_LOAD_ERROR and nothing is cached.
     */
    static LoadResult fetchTypeface(String key, Context context, FontRequest fontRequest, int style) {
        FontProvider.FetchResult fetchResult;
        Typeface cached = typefaceCache.get(key);
        if (cached != null) {
            return new LoadResult(cached);
        }
        try {
            fetchResult = FontQuery.query(context, fontRequest, null);
        } catch (PackageManager.NameNotFoundException e) {
            return new LoadResult(FontRequestCallback.FAIL_REASON_PROVIDER_NOT_FOUND);
        }
        int statusCode = statusToCode(fetchResult);
        if (statusCode != FontRequestCallback.RESULT_OK) {
            return new LoadResult(statusCode);
        }
        Typeface typeface = TypefaceCompat.createFromFontInfo(context, null, fetchResult.getEntries(), style);
        if (typeface != null) {
            typefaceCache.put(key, typeface);
            return new LoadResult(typeface);
        }
        return new LoadResult(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
    }

    /**
     * The callback is told of every outcome, including a cache hit and an interrupted wait.
     */
    static Typeface loadTypeface(final Context context, final FontRequest fontRequest, final CallbackHandler callbackHandler, final int style, int timeout) {
        final String key = cacheKey(fontRequest, style);
        Typeface cached = typefaceCache.get(key);
        if (cached != null) {
            callbackHandler.deliverResult(new LoadResult(cached));
            return cached;
        }
        if (timeout != -1) {
            try {
                // Waits up to timeout for the shared executor; only InterruptedException is caught
                // here.
                LoadResult loadResult = ExecutorUtils.runSync(executor, new Callable<LoadResult>() {
                    @Override
                    public LoadResult call() {
                        return TypefaceLoader.fetchTypeface(key, context, fontRequest, style);
                    }
                }, timeout);
                callbackHandler.deliverResult(loadResult);
                return loadResult.typeface;
            } catch (InterruptedException e) {
                callbackHandler.deliverResult(new LoadResult(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR));
                return null;
            }
        }
        // Timeout -1: the fetch runs on the calling thread with no time limit.
        LoadResult loadResult = fetchTypeface(key, context, fontRequest, style);
        callbackHandler.deliverResult(loadResult);
        return loadResult.typeface;
    }

    /**
     * Returns the cached typeface or null; on null the result arrives only through
     * callbackHandler, and a null callerExecutor means the shared executor.
     */
    static Typeface loadTypefaceAsync(final Context context, final FontRequest fontRequest, final int style, Executor callerExecutor, final CallbackHandler callbackHandler) {
        final String key = cacheKey(fontRequest, style);
        Typeface cached = typefaceCache.get(key);
        if (cached != null) {
            callbackHandler.deliverResult(new LoadResult(cached));
            return cached;
        }
        Consumer<LoadResult> reply = new Consumer<LoadResult>() {
            @Override
            public void accept(LoadResult loadResult) {
                // Turns a null result into FAIL_REASON_FONT_LOAD_ERROR, so the callback always gets
                // a status.
                if (loadResult == null) {
                    loadResult = new LoadResult(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
                }
                callbackHandler.deliverResult(loadResult);
            }
        };
        // The first request for a key creates the list and goes on to start the fetch; later ones
        // join the list and return null. Example: two calls for "abc-1" before the first finishes
        // cause one provider query and two callbacks.
        synchronized (lock) {
            ArrayList<Consumer<LoadResult>> waiting = pendingRequests.get(key);
            if (waiting != null) {
                waiting.add(reply);
                return null;
            }
            ArrayList<Consumer<LoadResult>> newWaiting = new ArrayList<>();
            newWaiting.add(reply);
            pendingRequests.put(key, newWaiting);
        }
        Callable<LoadResult> fetch = new Callable<LoadResult>() {
            @Override
            public LoadResult call() {
                try {
                    return TypefaceLoader.fetchTypeface(key, context, fontRequest, style);
                } catch (Throwable e) {
                    return new LoadResult(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
                }
            }
        };
        Executor targetExecutor = callerExecutor;
        if (targetExecutor == null) {
            targetExecutor = executor;
        }
        ExecutorUtils.runAsync(targetExecutor, fetch, new Consumer<LoadResult>() {
            @Override
            public void accept(LoadResult loadResult) {
                ArrayList<Consumer<LoadResult>> waiting;
                // The list is removed under lock before the callbacks run, so a request arriving
                // after this starts a new fetch or hits the cache instead of joining a list that
                // is no longer read; the callbacks themselves run outside the lock.
                synchronized (TypefaceLoader.lock) {
                    waiting = TypefaceLoader.pendingRequests.get(key);
                    if (waiting == null) {
                        return;
                    }
                    TypefaceLoader.pendingRequests.remove(key);
                }
                for (int i = 0; i < waiting.size(); i++) {
                    waiting.get(i).accept(loadResult);
                }
            }
        });
        return null;
    }
}
