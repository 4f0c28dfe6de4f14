package fonts;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import androidx.core.util.Consumer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The font loader's executor and the ways it waits for or hands on a result.
 */
class ExecutorUtils {

    /**
     * One thread with that name and Android priority, which ends after keepAliveMs idle.
     */
    static ExecutorService create(String name, int priority, int keepAliveMs) {
        // Core 0, max 1 and an unbounded queue: tasks run one at a time on a single thread,
        // started when needed. The priority is set inside the thread because setThreadPriority
        // acts on the calling thread.
        return new ThreadPoolExecutor(0, 1, keepAliveMs, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<>(), runnable -> new Thread(() -> {
            Process.setThreadPriority(priority);
            runnable.run();
        }, name));
    }

    /**
     * Waits at most timeout ms. A timeout is thrown as InterruptedException.
     */
    static <T> T runSync(ExecutorService executor, Callable<T> callable, int timeout) throws InterruptedException {
        try {
            // A timeout does not cancel the task. It keeps running and holds up later tasks on the
            // same single thread.
            return executor.submit(callable).get(timeout, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // The task's own exception comes out wrapped as unchecked.
            throw new RuntimeException(e.getCause());
        } catch (TimeoutException e) {
            throw new InterruptedException("timeout");
        }
    }

    /**
     * Runs the callable on the executor and hands its result, or null when it throws, to the
     * consumer on the calling thread's looper.
     */
    static <T> void runAsync(Executor executor, Callable<T> callable, Consumer<T> consumer) {
        // The looper is captured here, on the calling thread, before the work moves to the
        // executor.
        Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        executor.execute(() -> {
            T result;
            try {
                result = callable.call();
            } catch (Exception e) {
                // The consumer cannot tell a throwing callable from one that returned null.
                result = null;
            }
            T finalResult = result;
            handler.post(() -> consumer.accept(finalResult));
        });
    }
}
