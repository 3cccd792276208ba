/*
 * Robolectric tests that drive MainActivity against a PanelServer. Each test acts through labelled
 * buttons and through fields read by reflection, then waits with settle until both executors and
 * the main looper have drained. The store is the same instance the app uses, so tests seed and
 * inspect it directly. The scenarios cover pairing, consent, test alerts, notification parsing,
 * queue delivery with backoff and pause, diagnostics and disconnect.
 */
package kz.obdelin.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private PanelServer panel;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Store store;

    @Before public void launch() throws Exception {
        panel = new PanelServer(0);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // This is the same instance the activity gets, since both pass through the one application
        // context.
        store = Store.get(activity);
        // Lets the delivery kick from app start and the first screen work finish before each test
        // begins.
        settle();
    }

    @After public void close() {
        controller.pause().stop().destroy();
        panel.stop();
    }

    /** Lets the background actions, delivery passes and UI posts that they cause run out. */
    private void settle() throws Exception {
        // Four rounds, because work on one thread can post to another: an action kicks delivery,
        // then a pass or an action posts to the UI.
        for (int i = 0; i < 4; i++) {
            // An empty task on a single-thread executor finishes only after everything queued
            // before it.
            ObdeLinApp.ACTIONS.submit(() -> { }).get(30, TimeUnit.SECONDS);
            Delivery.WORKER.submit(() -> { }).get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void refresh() throws Exception {
        // Moves the main looper's clock 3 s forward so the screen's timed refresh fires, then
        // drains what that refresh started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle();
    }

    private View field(String name) throws Exception {
        final java.lang.reflect.Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (View) field.get(activity);
    }

    private String text(String name) throws Exception { return ((TextView) field(name)).getText().toString(); }

    private void click(String label) throws Exception {
        // Walks the view tree breadth-first from the decor view, adding children as it goes. It
        // clicks the first TextView whose text equals label exactly.
        final List<View> views = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            final View view = views.get(i);
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) {
                view.performClick();
                settle();
                return;
            }
            if (view instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) view).getChildCount(); k++) views.add(((ViewGroup) view).getChildAt(k));
        }
        throw new AssertionError("no view " + label);
    }

    private void confirm() throws Exception {
        // Presses the positive button of the most recent dialog, so it only applies right after a
        // click that opens a confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void claim(String code) throws Exception {
        ((TextView) field("pairing")).setText(code);
        click("Подключить телефон");
        confirm();
    }

    private void pair() throws Exception {
        // The paid flag is set first, because an unpaid account is refused with the subscription
        // message.
        panel.paid(true);
        claim(panel.code());
    }

    /** Claims a fresh code as another phone would, so this phone's token is refused from then on. */
    private void anotherPhoneClaims() throws Exception {
        final String code = panel.code();
        // Reads everything after the first four characters as URL-safe Base64 of JSON, and takes
        // its code field for the claim endpoint.
        final String secret = new JSONObject(new String(Base64.getUrlDecoder().decode(code.substring(4)), "UTF-8")).getString("code");
        // This is sent without a token. The assertions that follow show that this phone's token is
        // then refused with 401 or 403.
        Transport.post(panel.origin(), "/api/android/claim", null, new JSONObject().put("code", secret).toString());
    }

    private void queue(String id, String name, double amount) throws Exception {
        // Puts an event straight into the store as queued under the current device, skipping
        // parsing, so even a name that parsing would refuse can be queued.
        store.add(store.credential().device, new JSONObject().put("id", id).put("name", name).put("amount", amount).put("comment", "").put("posted_at", 1));
    }

    private StatusBarNotification notification(String app, String title, String text) {
        final Notification notification = new Notification.Builder(activity, "bank").setContentTitle(title).setContentText(text).build();
        // Only the package, the title and the text matter to BankListener here.
        return new StatusBarNotification(app, app, 1, null, 0, 0, 0, notification, Process.myUserHandle(), System.currentTimeMillis());
    }

    /**
     * Pairing the store directly changes nothing on screen until the timed refresh. At 2 s the
     * screen still shows unpaired. After 3 s more it shows capture paused, because capture starts
     * off.
     */
    @Test public void opensUnpairedAndRefreshesEveryThreeSeconds() throws Exception {
        assertEquals("Подключите телефон", text("stateTitle"));
        store.pair(new JSONObject().put("token", "t").put("device_id", "d"), panel.origin());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        assertEquals("Подключите телефон", text("stateTitle"));
        refresh();
        assertEquals("Приём на паузе", text("stateTitle"));
    }

    @Test public void pastesTheClipboard() throws Exception {
        final ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "DX1.copied"));
        click("Вставить код подключения");
        assertEquals("DX1.copied", text("pairing"));
        // With the clipboard cleared, the same button reports that nothing was copied.
        clipboard.clearPrimaryClip();
        click("Вставить код подключения");
        assertEquals("Сначала скопируйте код Android в вашей студии.", text("feedback"));
    }

    @Test public void pairsWithAValidCode() throws Exception {
        pair();
        assertEquals("Панель · подключена", text("connectionState"));
        assertEquals(List.of("Android · ObdeLin"), panel.claims());
        assertEquals(panel.origin(), store.credential().origin);
    }

    @Test public void refusedCodesKeepTheOldPairing() throws Exception {
        ((TextView) field("pairing")).setText("DX1.not-a-code-at-all-here");
        click("Подключить телефон");
        assertTrue(text("feedback").startsWith("Вставьте свежий код подключения"));
        final String code = panel.code();
        panel.paid(true);
        claim(code);
        final String token = store.credential().token;
        // Claiming the same code a second time is refused as expired or replaced.
        claim(code);
        assertEquals("Код истёк или заменён. Создайте новый в панели.", text("feedback"));
        panel.paid(false);
        claim(panel.code());
        assertEquals("Подписка не активна. Проверьте доступ через Telegram.", text("feedback"));
        // Neither refusal touches the stored credential; the token from the first successful claim
        // remains.
        assertEquals(token, store.credential().token);
    }

    @Test public void changeButtonTogglesTheForm() throws Exception {
        pair();
        assertEquals(View.GONE, field("pairingForm").getVisibility());
        click("Изменить подключение");
        assertEquals(View.VISIBLE, field("pairingForm").getVisibility());
        click("Изменить подключение");
        assertEquals(View.GONE, field("pairingForm").getVisibility());
    }

    @Test public void consentTurnsCaptureOnAndOff() throws Exception {
        pair();
        // Each click flips capture in the store, and turning it off keeps the events already
        // queued.
        field("consent").performClick();
        settle();
        assertTrue(store.captureEnabled());
        assertEquals("Приём включён. Проверьте системное разрешение ниже.", text("feedback"));
        field("consent").performClick();
        settle();
        assertEquals(false, store.captureEnabled());
        assertEquals("Приём на паузе. Уже сохранённая очередь остаётся на телефоне.", text("feedback"));
    }

    @Test public void permissionButtonNeedsConsentFirst() throws Exception {
        click("Разрешить в настройках Android");
        assertEquals("Сначала подтвердите отправку уведомлений выше.", text("feedback"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        pair();
        field("consent").performClick();
        settle();
        click("Разрешить в настройках Android");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void testAlertReachesThePanelAndARevokedTokenPauses() throws Exception {
        pair();
        click("Показать тест в OBS");
        assertTrue(text("feedback").startsWith("Сервер подтвердил тест."));
        assertEquals(1, panel.tests());
        // The second claim revokes this phone's token, so the next test alert reports a revoked
        // connection and the title asks for a new one.
        anotherPhoneClaims();
        click("Показать тест в OBS");
        assertEquals("Подключение отозвано. Создайте новый код в панели.", text("feedback"));
        assertEquals("Обновите подключение", text("stateTitle"));
    }

    @Test public void kaspiTransferBecomesAnAlert() throws Exception {
        pair();
        store.capture(true);
        final BankListener listener = Robolectric.setupService(BankListener.class);
        // Of the three notifications, only the first is a transfer from the bank package. The
        // second comes from another package and the third has no amount or sender, so one event
        // reaches the panel.
        listener.onNotificationPosted(notification("kz.kaspi.mobile", "Пополнение", "Перевод 5 000 ₸ от Айгерим К. Сообщение: На эфир!"));
        listener.onNotificationPosted(notification("kz.other.chat", "Пополнение", "Перевод 900 ₸ от Ерлан Б."));
        listener.onNotificationPosted(notification("kz.kaspi.mobile", "Kaspi.kz", "Ваш код: 1234"));
        settle();
        final List<Map<String, Object>> events = panel.events();
        assertEquals(1, events.size());
        assertEquals("Айгерим К.", events.get(0).get("name"));
        assertEquals(5000.0, events.get(0).get("amount"));
        assertEquals("На эфир!", events.get(0).get("comment"));
        // That event is delivered, in state 1, and nothing is left queued or held.
        assertEquals(1, store.count(null, 1));
        assertEquals(0, store.count(null, 0) + store.count(null, 2));
    }

    @Test public void queueCheckSendsHoldsAndKeepsTheDelay() throws Exception {
        pair();
        store.capture(true);
        // The panel refuses the empty name and that event is held in state 2, but the good event
        // behind it is still delivered.
        queue("refused", "", 100);
        queue("good", "Ерлан Б.", 700);
        click("Проверить доставку очереди");
        assertEquals(1, panel.events().size());
        assertEquals(1, store.count(null, 2));
        // Without a subscription the panel answers 402, which counts as retryable. This is the
        // first failure, so the 30 s backoff puts retry_at more than 20 s ahead.
        panel.paid(false);
        queue("later", "Ерлан Б.", 800);
        click("Проверить доставку очереди");
        final JSONObject status = store.deliveryStatus(store.credential().device);
        assertEquals("HTTP 402", status.getString("error"));
        assertEquals(1, status.getInt("failures"));
        assertTrue(status.getLong("retry_at") > System.currentTimeMillis() + 20_000);
        panel.paid(true);
        // Even after payment returns, a manual check keeps to the stored retry time: nothing new
        // is sent and the event stays queued.
        click("Проверить доставку очереди");
        assertTrue(text("feedback").startsWith("Очередь будет отправлена автоматически"));
        assertEquals(1, panel.events().size());
        assertEquals(1, store.count(null, 0));
    }

    @Test public void diagnosticsShowCountsAndState() throws Exception {
        pair();
        queue("waiting", "Ерлан Б.", 700);
        // Capture was never turned on, so no pass reached the server. The diagnostics show one
        // queued event, none held, and capture paused.
        click("Диагностика и помощь");
        refresh();
        assertEquals(View.VISIBLE, field("helpContent").getVisibility());
        final String diagnostics = text("diagnostics");
        assertTrue(diagnostics, diagnostics.contains("В очереди: 1\nТребуют разбора: 0\nДоставка: приём на паузе"));
        assertTrue(diagnostics, diagnostics.startsWith("Последний ответ сервера: ещё не было"));
    }

    @Test public void disconnectForgetsThePairingAndKeepsTheQueue() throws Exception {
        pair();
        queue("waiting", "Ерлан Б.", 700);
        // Disconnecting removes the credential, but the queued event stays under its old device.
        click("Отключить этот телефон");
        confirm();
        assertNull(store.credential());
        assertEquals(1, store.count(null, 0));
        assertEquals("Подключите телефон", text("stateTitle"));
    }

    @Test public void studioAndSettingsButtonsStartTheirIntents() throws Exception {
        click("Открыть мою студию");
        final Intent studio = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, studio.getAction());
        // The studio button opens a fixed panel address, and the settings button opens this app's
        // details page.
        assertEquals("https://panel.example", studio.getDataString());
        click("Настройки приложения и батареи");
        final Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:kz.obdelin.companion", settings.getDataString());
    }

    @Test public void deliveryPausesOnRefusalAndBacksOffWithoutNetwork() throws Exception {
        pair();
        store.capture(true);
        queue("first", "Ерлан Б.", 700);
        // With the token revoked, the pass gets 401 or 403, pauses the device and leaves the event
        // queued.
        anotherPhoneClaims();
        Delivery.kick(activity);
        settle();
        assertTrue(store.paused());
        assertEquals(1, store.count(null, 0));
        // Nothing answers at a stopped server's origin, so the post throws an IOException, which
        // is recorded as «нет сети».
        final PanelServer gone = new PanelServer(0);
        gone.stop();
        // Pairing again replaces the paused row and brings a new device id, so the next pass runs
        // despite the earlier pause.
        store.pair(new JSONObject().put("token", "t").put("device_id", "offline"), gone.origin());
        queue("second", "Ерлан Б.", 700);
        Delivery.kick(activity);
        settle();
        assertEquals("нет сети", store.deliveryStatus("offline").getString("error"));
        // Backoff is 30 s with no failures and doubles per failure, so by nine failures it is
        // capped at 15 min.
        assertEquals(30_000, Delivery.backoff(0));
        assertEquals(60_000, Delivery.backoff(1));
        assertEquals(15 * 60_000, Delivery.backoff(9));
    }
}
