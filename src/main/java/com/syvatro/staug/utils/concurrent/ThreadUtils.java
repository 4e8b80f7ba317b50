package com.syvatro.staug.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils {

    public static ThreadFactory getNamedThreadFactory(final String name) {
        return new ThreadFactory() {
            // The counter is not synchronized. Only a pool that creates threads under its own lock
            // gives unique numbers.
            private int count = 0;

            @Override
            public Thread newThread(Runnable r) {
                final Thread t = Executors.defaultThreadFactory().newThread(r);
                // For example, a name of "Worker" gives threads called "Worker-Thread-0",
                // "Worker-Thread-1" and so on.
                t.setName(name + "-Thread-" + count++);
                return t;
            }
        };
    }

    /**
     * Bound to the main looper once, so posts from any thread run on the UI thread.
     */
    private static final Handler _uiHandler = new Handler(Looper.getMainLooper());

    @Inject
    public ThreadUtils() {
    }

    /**
     * @return true if we are on the main thread, false otherwise.
     */
    public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Run the given runnable on the UI thread.
     */
    public void runOnUiThread(final Runnable runnable) {
        // On the main thread the runnable runs synchronously before this method returns. From
        // other threads it runs later.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            _uiHandler.post(runnable);
        }
    }

    /**
     * Post a runnable on the UI thread after the given delay (or immediately if the delay is zero or negative).
     */
    public void postOnUiThread(final Runnable runnable, long delayMillis, boolean ignoreDuplicates) {
        if (ignoreDuplicates) {
            // Removes every pending post of this same runnable instance, so at most one post of it
            // remains.
            _uiHandler.removeCallbacks(runnable);
        }
        if (delayMillis > 0) {
            _uiHandler.postDelayed(runnable, delayMillis);
        } else {
            _uiHandler.post(runnable);
        }
    }

    /**
     * Post the runnable on the UI thread.
     */
    public void post(View view, final Runnable runnable) {
        // The view's own post is used, which ties the runnable to that view's handling rather than
        // to the shared handler.
        view.post(runnable);
    }
    
    /**
     * Remove a runnable previously posted to the Ui thread, if it is present.
     */
    public void removeUiThreadRunnable(final Runnable runnable)
    {
    	_uiHandler.removeCallbacks(runnable); 
    }
}
