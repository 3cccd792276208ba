/*
 * Runs delivery passes on one scheduled worker thread; kick collapses many requests into one
 * queued pass. Each pass posts the active device's queued events oldest first and marks each by
 * the server's answer. Success resets the failure count and 401/403 pauses the device. Network
 * errors, 402, 408, 429 and 5xx record a retry time and schedule one follow-up kick, while any
 * other status holds the event and goes on. retry is only touched on the worker thread.
 */
package kz.obdelin.companion;

import android.content.Context;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Sends the current device's queue to the panel, one pass at a time, with a delay after server errors. */
final class Delivery {
    // Its own thread, so a slow network does not hold up the screen's actions.
    static final ScheduledExecutorService WORKER = Executors.newSingleThreadScheduledExecutor();
    /**
     * True while a pass is submitted but not yet started. The task clears it first, so a kick that
     * arrives during a running pass queues exactly one more.
     */
    private static final AtomicBoolean pending = new AtomicBoolean();
    private static ScheduledFuture<?> retry;

    private Delivery() {}

    /** Starts a pass off the main thread; kicks while one waits to start join it. */
    static void kick(Context context) {
        final Context app = context.getApplicationContext();
        if (pending.compareAndSet(false, true)) WORKER.execute(() -> { pending.set(false); pass(app); });
    }

    /** 30 s, doubled for each earlier failure, at most 15 min. */
    static long backoff(int failures) { return Math.min(30_000L << Math.min(failures, 5), 15 * 60_000L); }

    private static void schedule(Context app, long delay) {
        // At most one retry is pending at a time; a new schedule replaces it.
        if (retry != null) retry.cancel(false);
        retry = WORKER.schedule(() -> kick(app), delay, TimeUnit.MILLISECONDS);
    }

    private static void pass(Context app) {
        try {
            final Store store = Store.get(app);
            final Store.Credential credential = store.active();
            if (credential == null) return;
            final String device = credential.device;
            final JSONObject status = store.deliveryStatus(device);
            final long wait = status.optLong("retry_at") - System.currentTimeMillis();
            // The delay after a server error holds across kicks: they only keep its pass scheduled.
            if (wait > 0) { schedule(app, wait); return; }
            int failures = status.optInt("failures");
            for (JSONObject event; (event = store.next(device)) != null; ) {
                int code;
                try { code = Transport.post(credential.origin, "/api/android/events", credential.token, event.toString()).status; }
                catch (IOException e) { code = -1; }
                if (code == 200 || code == 201 || code == 202) {
                    store.mark(event.getString("id"), 1);
                    store.contact(device, System.currentTimeMillis(), null);
                    // The local count is reset as well, so a later error in this same pass starts
                    // again from 30 s.
                    store.backoff(device, failures = 0, 0);
                } else if (code == 401 || code == 403) {
                    store.pause(device);
                    return;
                } else if (code < 0 || code == 402 || code == 408 || code == 429 || code >= 500) {
                    final long delay = backoff(failures);
                    store.backoff(device, failures + 1, System.currentTimeMillis() + delay);
                    store.contact(device, 0, code < 0 ? "нет сети" : "HTTP " + code);
                    schedule(app, delay);
                    return;
                } else {
                    // The server refused the event itself: it is kept for review and the rest go on.
                    store.mark(event.getString("id"), 2);
                }
            }
        } catch (Exception e) {
            // A store failure leaves the queue as it is; the next kick tries again.
        }
    }
}
