/*
 * Runs submitted tasks on the Android main thread by posting them to a Handler bound to the main
 * Looper, shared through a lazily created single instance.
 */
package org.zennovia.sdk.internal.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class UiThreadExecutor implements Executor {

    public static UiThreadExecutor instance;
    public static UiThreadExecutor getInstance() {
        if (instance == null) {
            instance = new UiThreadExecutor();
        }
        return instance;
    }

    public Handler handler;

    public UiThreadExecutor() {
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
