/*
 * Runs Runnables on the Android main thread through the static Main helpers, and declares the
 * abstract async, asyncAfter and shutdown methods for instance-based queues.
 */
package com.altarel.rpplayer.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Queue class
 */
public abstract class DispatchQueue {
    public static class Main {
        /**
         * Each call creates a new Handler on the main Looper. If getMainLooper returns null, the
         * runnable is dropped without any error.
         */
        public static void asyncAfter(Runnable runnable, long delayInMillis) {
            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null) {
                Handler handler = new Handler(mainLooper);
                handler.postDelayed(runnable, delayInMillis);
            }
        }

        /**
         * The runnable is queued behind work already pending on the main thread, even when this is
         * called from the main thread itself.
         */
        public static void async(Runnable runnable) {
            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null) {
                Handler handler = new Handler(mainLooper);
                handler.post(runnable);
            }
        }
    }

    public abstract void asyncAfter(Runnable runnable, long delayInMillis);

    public abstract void async(Runnable runnable);

    public abstract void shutdown();
}
