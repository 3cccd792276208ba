/*
 * Process-wide application object that owns the single action executor and starts one delivery
 * pass when the process starts.
 */
package kz.obdelin.companion;

import android.app.Application;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ObdeLinApp extends Application {
    // One thread keeps the screen's store and network actions in order and off the UI thread.
    static final ExecutorService ACTIONS = Executors.newSingleThreadExecutor();

    @Override public void onCreate() {
        super.onCreate();
        // A queue left by a force stop goes on as soon as the app is opened again.
        Delivery.kick(this);
    }
}
