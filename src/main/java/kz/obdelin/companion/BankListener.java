/*
 * Receives every posted notification, keeps only those from the bank package, and on the shared
 * action thread parses the title and text into a transfer event. It tags the event with a fresh id
 * and the post time, queues it under the active device, then kicks delivery. Kicking again when
 * the system connects the listener lets an earlier queue go out.
 */
package kz.obdelin.companion;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;

import java.util.UUID;

/** Turns Kaspi's incoming-transfer notifications into queued events for the panel. */
public final class BankListener extends NotificationListenerService {
    static final String BANK = "kz.kaspi.mobile";
    /**
     * Set by the system's listener callbacks and read from other threads, hence volatile.
     */
    static volatile boolean connected;

    @Override public void onListenerConnected() {
        connected = true;
        Delivery.kick(this);
    }

    @Override public void onListenerDisconnected() { connected = false; }

    @Override public void onNotificationPosted(StatusBarNotification notification) {
        // The package is checked before anything else, so other apps' texts are never read.
        if (!BANK.equals(notification.getPackageName())) return;
        // Parsing and database writes run on the single ACTIONS thread, so events reach the store
        // in posting order and the callback returns at once.
        ObdeLinApp.ACTIONS.execute(() -> {
            try {
                final Store store = Store.get(this);
                final Store.Credential credential = store.active();
                // When the phone is unpaired, paused or has consent off, the notification is
                // dropped, not kept for later.
                if (credential == null) return;
                final Bundle extras = notification.getNotification().extras;
                final CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
                final CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
                final CharSequence big = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
                // The expanded text is the full one when the bank sends it.
                final CharSequence body = big != null && big.length() > 0 ? big : text;
                final JSONObject event = CorePolicy.transfer(title == null ? null : title.toString(), body == null ? null : body.toString());
                if (event == null) return;
                // posted_at comes from the notification's own post time in milliseconds, not from
                // when parsing ran.
                event.put("id", UUID.randomUUID().toString()).put("posted_at", notification.getPostTime());
                store.add(credential.device, event);
                Delivery.kick(this);
            } catch (Exception e) {
                // Nothing is stored; the bank app's own notification is still on the phone.
            }
        });
    }
}
