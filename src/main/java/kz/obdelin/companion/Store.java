/*
 * Keeps pairing, settings, per-device delivery status and the event queue in one SQLite database,
 * shared through a single instance from get. The listener adds events, and Delivery reads next,
 * marks events and records contact and backoff. All of these rows are keyed by device id, so a
 * pairing change never mixes queues. active combines credential, paused and capture to decide
 * whether anything is captured or sent, and diagnostic turns the same rows into status text.
 */
package kz.obdelin.companion;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The phone's own state: pairing, consent, delivery status and the event queue. Writes throw on failure. */
final class Store extends SQLiteOpenHelper {
    /**
     * An immutable snapshot of the one credential row; its device id keys the delivery rows and
     * the events.
     */
    static final class Credential {
        final String origin, token, device;

        Credential(String origin, String token, String device) { this.origin = origin; this.token = token; this.device = device; }
    }

    private static Store instance;
    private final Context app;

    private Store(Context app) {
        super(app, "obdelin.db", null, 1);
        this.app = app;
    }

    static synchronized Store get(Context context) {
        final Context app = context.getApplicationContext();
        // A process has one application and so one store; a host that makes a new one gets a new store.
        if (instance == null || instance.app != app) {
            if (instance != null) instance.close();
            instance = new Store(app);
        }
        return instance;
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // The CHECK on id = 1 allows at most one credential row, so pair replaces the old row
        // rather than adding one.
        db.execSQL("CREATE TABLE credential (id INTEGER PRIMARY KEY CHECK (id = 1), origin TEXT NOT NULL, token TEXT NOT NULL, device TEXT NOT NULL, paused INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE setting (name TEXT PRIMARY KEY, value INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE delivery (device TEXT PRIMARY KEY, contact_at INTEGER NOT NULL DEFAULT 0, error TEXT, retry_at INTEGER NOT NULL DEFAULT 0, failures INTEGER NOT NULL DEFAULT 0)");
        // state: 0 queued, 1 delivered, 2 held after the server refused the event itself.
        db.execSQL("CREATE TABLE event (id TEXT PRIMARY KEY, device TEXT NOT NULL, state INTEGER NOT NULL DEFAULT 0, body TEXT NOT NULL)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    private void write(String sql, Object... args) { getWritableDatabase().execSQL(sql, args); }

    /**
     * Reads the first column of the first row as a long; it is used here only for COUNT queries,
     * which always return a row.
     */
    private long number(String sql, String... args) { return DatabaseUtils.longForQuery(getReadableDatabase(), sql, args); }

    /** Stores the claim as the current credential, unpaused. The capture switch stays as it was. */
    void pair(JSONObject claim, String origin) throws JSONException {
        // getString throws if the claim lacks token or device_id, and it does so before anything
        // is written.
        write("INSERT OR REPLACE INTO credential (id, origin, token, device, paused) VALUES (1, ?, ?, ?, 0)",
                origin, claim.getString("token"), claim.getString("device_id"));
    }

    Credential credential() {
        try (Cursor row = getReadableDatabase().rawQuery("SELECT origin, token, device FROM credential", null)) {
            return row.moveToFirst() ? new Credential(row.getString(0), row.getString(1), row.getString(2)) : null;
        }
    }

    /** The credential to capture and deliver under: null when unpaired, paused or capture is off. */
    Credential active() {
        final Credential credential = credential();
        // If any of the three conditions fails the result is null, and both the listener and
        // Delivery stop on null.
        return credential == null || paused() || !captureEnabled() ? null : credential;
    }

    /** Queued events stay under their old device, so they are never sent under another. */
    void forget() {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM credential");
            // capture writes through the same helper database on this thread, so it joins this
            // transaction and both changes apply or neither does.
            capture(false);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    void capture(boolean enabled) { write("INSERT OR REPLACE INTO setting (name, value) VALUES ('capture', ?)", enabled ? 1 : 0); }

    /**
     * A missing setting row counts as off, so capture starts disabled on a fresh install.
     */
    boolean captureEnabled() { return number("SELECT COUNT(*) FROM setting WHERE name = 'capture' AND value = 1") > 0; }

    /** Only the device that the server refused is paused, not a pairing made since. */
    void pause(String device) { write("UPDATE credential SET paused = 1 WHERE device = ?", device); }

    /**
     * Since at most one credential row exists, this asks whether the current pairing is paused.
     */
    boolean paused() { return number("SELECT COUNT(*) FROM credential WHERE paused = 1") > 0; }

    void contact(String device, long at, String error) {
        // The row is created with its defaults first, so the first update for a device has a row
        // to change.
        write("INSERT OR IGNORE INTO delivery (device) VALUES (?)", device);
        // An at of 0 keeps the last success time while the error is still replaced. Delivery
        // passes 0 with a message on failure, and the current time with null on success.
        if (at > 0) write("UPDATE delivery SET contact_at = ? WHERE device = ?", at, device);
        write("UPDATE delivery SET error = ? WHERE device = ?", error, device);
    }

    void backoff(String device, int failures, long retryAt) {
        write("INSERT OR IGNORE INTO delivery (device) VALUES (?)", device);
        // A retryAt of 0 means no delay, since Delivery only waits while retry_at is later than
        // now.
        write("UPDATE delivery SET failures = ?, retry_at = ? WHERE device = ?", failures, retryAt, device);
    }

    JSONObject deliveryStatus(String device) throws JSONException {
        final JSONObject status = new JSONObject();
        // A null device or a missing row gives an empty object, which optLong and optInt read as
        // 0, meaning no delay and no failures.
        if (device == null) return status;
        try (Cursor row = getReadableDatabase().rawQuery("SELECT contact_at, error, retry_at, failures FROM delivery WHERE device = ?", new String[]{device})) {
            if (row.moveToFirst()) {
                status.put("contact_at", row.getLong(0)).put("error", row.getString(1))
                        .put("retry_at", row.getLong(2)).put("failures", row.getInt(3));
            }
        }
        return status;
    }

    void add(String device, JSONObject event) throws JSONException {
        // This is a plain INSERT, so a duplicate id breaks the primary key and throws.
        write("INSERT INTO event (id, device, body) VALUES (?, ?, ?)", event.getString("id"), device, event.toString());
    }

    /** The oldest queued event of this device, or null. */
    JSONObject next(String device) throws JSONException {
        // Ordering by rowid sends events out in the order add inserted them.
        try (Cursor row = getReadableDatabase().rawQuery("SELECT body FROM event WHERE device = ? AND state = 0 ORDER BY rowid LIMIT 1", new String[]{device})) {
            return row.moveToFirst() ? new JSONObject(row.getString(0)) : null;
        }
    }

    /**
     * Matches by id alone, whatever the device.
     */
    void mark(String id, int state) { write("UPDATE event SET state = ? WHERE id = ?", state, id); }

    /** Counts events in a state, over all devices when device is null. */
    int count(String device, int state) {
        // The state is bound as text; the INTEGER column's affinity converts it for comparison, so
        // "1" matches 1.
        return (int) (device == null ? number("SELECT COUNT(*) FROM event WHERE state = ?", String.valueOf(state))
                : number("SELECT COUNT(*) FROM event WHERE state = ? AND device = ?", String.valueOf(state), device));
    }

    /** Delivery state of the current device, without texts, tokens or codes. */
    String diagnostic() throws JSONException {
        final Credential credential = credential();
        if (credential == null) return "Доставка: телефон не подключён";
        final JSONObject status = deliveryStatus(credential.device);
        final long retryAt = status.optLong("retry_at"), now = System.currentTimeMillis();
        // A server pause outranks capture being off, which outranks a pending retry. A null error
        // is not stored by put, so optString falls back to «нет».
        return "Доставка: " + (paused() ? "остановлена сервером" : !captureEnabled() ? "приём на паузе" :
                retryAt > now ? "повтор после ошибок: " + status.optInt("failures") : "активна") +
                "\nПоследняя ошибка: " + status.optString("error", "нет") +
                "\nСледующая попытка: " + (retryAt > now ? new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(retryAt)) : "без задержки");
    }
}
