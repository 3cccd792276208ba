/*
 * Builds a one-screen control panel in code for pairing the phone with a web panel through a
 * pasted code, consenting to forwarding, granting notification-listener access, sending a test
 * alert and reading delivery diagnostics. Storage and network work runs as tasks on
 * ObdeLinApp.ACTIONS, and results come back to the widgets through runOnUiThread, mostly via
 * showFeedback and updateStatus. updateStatus reads Store, BankListener.connected and the system
 * permission, then sets all status text and button states in one UI pass. A Handler ticker repeats
 * it every three seconds while the activity is resumed. Pairing is two steps: beginPairing parses
 * and confirms locally, then claim calls the server and saves the result.
 */
package kz.obdelin.companion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Holds widget references built in onCreate, which updateStatus later rewrites. The boolean flags
 * pass state between click handlers and the periodic refresh.
 */
public final class MainActivity extends Activity {
    private static final int BG = Color.rgb(20, 18, 23);
    private static final int CARD = Color.rgb(32, 27, 35);
    private static final int TEXT = Color.rgb(250, 242, 247);
    private static final int MUTED = Color.rgb(195, 174, 188);
    private static final int ACCENT = Color.rgb(220, 45, 80);

    private TextView stateTitle, stateDetail, connectionState, permissionState, deliveryState, diagnostics, feedback;
    private EditText pairing;
    private CheckBox consent;
    private Button testButton, pairButton, changeButton, permissionButton, disconnectButton;
    private LinearLayout pairingForm, helpContent;
    /**
     * Set while a status refresh task is queued or running. compareAndSet in updateStatus drops
     * extra requests, so ticks and button handlers never stack overlapping refreshes.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean();
    /**
     * Bound to the main looper, so the ticker always starts on the UI thread, even though
     * updateStatus does its reads on ACTIONS.
     */
    private final Handler refresh = new Handler(Looper.getMainLooper());
    /**
     * Refreshes now and reposts itself 3000 ms later, which forms a chain that runs until
     * removeCallbacks in onPause or onResume.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() { updateStatus(); refresh.postDelayed(this, 3000); }
    };
    /**
     * updatingConsent stops programmatic setChecked from looking like a user choice. testBusy and
     * pairBusy keep buttons disabled across refreshes while a request is in flight.
     * pairingExpanded records the user's toggle of the pairing form.
     */
    private boolean updatingConsent, testBusy, pairingExpanded, pairBusy;

    /**
     * Converts dp to pixels and rounds to nearest by adding 0.5 before truncation. At density
     * 2.75, 20 dp gives 55.5, which becomes 55 px.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops the system from capturing this window in screenshots and screen
        // recordings, so pasted codes and diagnostics stay off captures.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        // ADJUST_RESIZE, together with the IME inset padding below, keeps the code field and
        // buttons scrollable above the on-screen keyboard.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        final ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(BG);
        final LinearLayout page = column();
        page.setPadding(dp(20), dp(22), dp(20), dp(28));
        scroll.addView(page);
        setContentView(scroll);
        // Edge-to-edge layouts would draw under the system bars. The padding comes from the
        // current insets and is recomputed each time they change, for example when the keyboard
        // opens.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            // Only API 30 and above expose typed insets, so the keyboard height is added to the
            // bars there. Older releases fall back to the combined system window insets.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                scroll.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                scroll.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });

        final LinearLayout brand = new LinearLayout(this);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        page.addView(brand);
        final ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_obdelin);
        logo.setContentDescription("ObdeLin");
        final LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(54), dp(54));
        logoParams.rightMargin = dp(14);
        brand.addView(logo, logoParams);
        final LinearLayout brandText = column();
        brand.addView(brandText);
        text(brandText, "ObdeLin", 30, true);
        text(brandText, "Телефон → ваш эфир", 13, false);

        text(page, "Донаты под контролем", 24, true);
        text(page, "Подключите студию, разрешите уведомления — и проверьте алерт со звуком.", 14, false);

        final LinearLayout status = card(page);
        text(status, "МОЯ СТУДИЯ", 11, false).setTextColor(Color.rgb(255, 140, 164));
        stateTitle = text(status, "Проверяем подключение…", 23, true);
        stateDetail = text(status, "", 14, false);
        connectionState = text(status, "Панель · проверяем", 14, false);
        permissionState = text(status, "Уведомления · проверяем", 14, false);
        deliveryState = text(status, "Доставка · проверяем", 14, false);
        // Starts disabled until updateStatus confirms a pairing that is not paused and no test is
        // running.
        testButton = button(status, "Показать тест в OBS", true, v -> sendTest());
        testButton.setEnabled(false);
        text(status, "Тест покажет алерт и проиграет выбранный звук в открытом источнике OBS. Сумма и история не изменятся.", 12, false);
        button(status, "Открыть мою студию", false, v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://panel.example"))));
        feedback = text(status, "", 14, false);
        // Hidden until showFeedback sets its first message. The polite live region lets
        // accessibility services announce each new message without interrupting.
        feedback.setVisibility(View.GONE);
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        final LinearLayout pair = card(page);
        text(pair, "1  Подключение к панели", 18, true);
        // Toggles only the user's preference. updateStatus still forces the form visible while
        // unpaired or paused, whatever this flag says.
        changeButton = button(pair, "Изменить подключение", false, v -> {
            pairingExpanded = !pairingExpanded;
            pairingForm.setVisibility(pairingExpanded ? View.VISIBLE : View.GONE);
        });
        pairingForm = column();
        pair.addView(pairingForm);
        text(pairingForm, "Войдите через Telegram в панели ObdeLin. В разделе «Банк и уведомления» создайте код подключения Android и вставьте его сюда.", 14, false);
        pairing = new EditText(this);
        pairing.setHint("Код подключения DX1.…");
        pairing.setTextColor(TEXT);
        pairing.setHintTextColor(MUTED);
        pairing.setTextSize(15);
        pairing.setSingleLine(true);
        pairing.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // 4096 is the same limit the paste handler checks, so typed and pasted codes share one
        // upper bound.
        pairing.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4096)});
        // Keeps autofill services from offering to save or fill the code.
        pairing.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        pairing.setPadding(dp(12), dp(14), dp(12), dp(14));
        pairing.setBackground(shape(BG, 12));
        pairingForm.addView(pairing, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        button(pairingForm, "Вставить код подключения", false, v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = clipboard.getPrimaryClip();
            // Reads only the first clip item and coerces it to text. An empty clipboard gives null
            // and falls to the warning.
            CharSequence value = clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0).coerceToText(this) : null;
            // A clip longer than 4096 characters is rejected with the same message as an empty
            // clipboard, not trimmed into the field.
            if (value != null && value.length() <= 4096) pairing.setText(value);
            else showFeedback("Сначала скопируйте код Android в вашей студии.", true);
        });
        pairButton = button(pairingForm, "Подключить телефон", true, v -> beginPairing());
        text(pairingForm, "Код действует 10 минут. Он нужен только при первом подключении или замене телефона.", 12, false);

        final LinearLayout access = card(page);
        text(access, "2  Уведомления Kaspi", 18, true);
        consent = new CheckBox(this);
        consent.setTextColor(TEXT);
        consent.setTextSize(14);
        consent.setText("Разрешаю отправлять уведомления выбранного банка в мою панель ObdeLin");
        access.addView(consent);
        text(access, "Android запрашивает общий доступ к уведомлениям. ObdeLin проверяет приложение до чтения текста: чаты, SMS и другие приложения не отправляются. В облако поступают имя, сумма и комментарий для алерта и истории.", 12, false);
        // Runs on every check change. Programmatic changes from updateStatus are skipped through
        // updatingConsent, so a refresh never writes the stored value back or shows feedback.
        consent.setOnCheckedChangeListener((view, enabled) -> {
            if (updatingConsent) return;
            // The store write and delivery kick run off the click. updateStatus runs after either
            // outcome, so on failure the checkbox returns to the stored value.
            ObdeLinApp.ACTIONS.execute(() -> {
                try {
                    Store.get(this).capture(enabled);
                    Delivery.kick(this);
                    showFeedback(enabled ? "Приём включён. Проверьте системное разрешение ниже." : "Приём на паузе. Уже сохранённая очередь остаётся на телефоне.", false);
                } catch (Exception e) {
                    showFeedback("Не удалось сохранить выбор. Проверьте свободную память.", true);
                }
                updateStatus();
            });
        });
        permissionButton = button(access, "Разрешить в настройках Android", false, v -> {
            // The system settings page is offered only after in-app consent. The checkbox state is
            // read directly because the button itself is enabled only while capture is stored as
            // on.
            if (!consent.isChecked()) { showFeedback("Сначала подтвердите отправку уведомлений выше.", true); return; }
            // Some devices have no activity for this action. The exception is turned into a text
            // path the user can follow by hand.
            try { startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)); }
            catch (Exception e) { showFeedback("Настройки Android → Специальный доступ → Доступ к уведомлениям → ObdeLin.", true); }
        });
        text(access, "Если Android не разрешает включить доступ после установки APK: откройте информацию о ObdeLin и пункт «Разрешить ограниченные настройки», если он доступен на вашем телефоне.", 12, false);

        final LinearLayout more = card(page);
        button(more, "Диагностика и помощь", false, v -> {
            // Toggles the help section on each tap. It starts hidden, so the first tap reveals the
            // diagnostics text that updateStatus keeps filled.
            helpContent.setVisibility(helpContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
        helpContent = column();
        helpContent.setVisibility(View.GONE);
        more.addView(helpContent);
        diagnostics = text(helpContent, "", 13, false);
        // Only asks Delivery to run. The message tells the user that retry delay after a server
        // error still applies.
        button(helpContent, "Проверить доставку очереди", false, v -> {
            Delivery.kick(this);
            showFeedback("Очередь будет отправлена автоматически при доступной сети. Задержка после ошибки сервера сохраняется.", false);
        });
        button(helpContent, "Настройки приложения и батареи", false, v -> {
            try {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
            } catch (Exception e) { showFeedback("Откройте информацию о ObdeLin в настройках Android.", true); }
        });
        text(helpContent, "Для эфира оставьте доступ включённым. Энергосбережение может задерживать отправку. После принудительной остановки откройте ObdeLin снова. Не удаляйте приложение для исправления связи: это удалит локальную очередь.", 12, false);
        // The confirmation dialog is built on each tap. Store.forget runs only after the positive
        // button.
        disconnectButton = button(helpContent, "Отключить этот телефон", false, v ->
                new AlertDialog.Builder(this)
                        .setTitle("Отключить телефон?")
                        .setMessage("Приём остановится, ключ подключения будет удалён с телефона. Неотправленные события останутся отдельно и не попадут в другой аккаунт. Для отзыва доступа на сервере также отключите телефон в веб-панели.")
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Отключить", (d, w) -> ObdeLinApp.ACTIONS.execute(() -> {
                            // Success and failure feedback both come from the worker. The refresh
                            // after it moves the screen back to the unpaired state.
                            try { Store.get(this).forget(); showFeedback("Телефон отключён. Подключите его новым кодом, когда будете готовы.", false); }
                            catch (Exception e) { showFeedback("Не удалось сохранить отключение. Проверьте свободную память.", true); }
                            updateStatus();
                        })).show());

        text(page, "Уведомление не является банковским подтверждением платежа. Диагностика не показывает тексты, ключи или коды подключения.", 12, false);
    }

    private LinearLayout column() {
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private GradientDrawable shape(int color, int radius) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private LinearLayout card(LinearLayout parent) {
        final LinearLayout card = column();
        card.setPadding(dp(18), dp(14), dp(18), dp(18));
        final GradientDrawable background = shape(CARD, 20);
        background.setStroke(dp(1), Color.rgb(65, 49, 61));
        card.setBackground(background);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(16);
        parent.addView(card, params);
        return card;
    }

    private TextView text(LinearLayout parent, String value, int size, boolean strong) {
        final TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(strong ? TEXT : MUTED);
        if (strong) view.setTypeface(null, Typeface.BOLD);
        view.setPadding(0, dp(6), 0, dp(6));
        parent.addView(view);
        return view;
    }

    private Button button(LinearLayout parent, String value, boolean primary, View.OnClickListener action) {
        final Button button = new Button(this);
        button.setText(value);
        button.setTextSize(14);
        button.setAllCaps(false);
        // State lists match in order. The first entry applies to enabled buttons, and the empty
        // set catches every other state, so disabled buttons get the muted text and darker tint.
        final int[][] states = {new int[]{android.R.attr.state_enabled}, new int[]{}};
        button.setTextColor(new ColorStateList(states, new int[]{TEXT, Color.rgb(150, 133, 145)}));
        button.setBackgroundTintList(new ColorStateList(states, new int[]{primary ? ACCENT : Color.rgb(53, 40, 50), Color.rgb(43, 35, 42)}));
        button.setMinHeight(dp(48));
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        parent.addView(button, params);
        button.setOnClickListener(action);
        return button;
    }

    /**
     * Safe to call from any thread because the update is routed through runOnUiThread. A later
     * call overwrites the previous message instead of stacking.
     */
    private void showFeedback(final String value, final boolean warning) {
        runOnUiThread(() -> {
            // The activity may finish while a background task is still running. Updates are then
            // dropped instead of touching a closing window.
            if (!isFinishing() && feedback != null) {
                feedback.setText(value);
                feedback.setTextColor(warning ? Color.rgb(255, 187, 173) : ACCENT);
                feedback.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Checks the pasted code locally and asks the user to confirm the panel address. No network
     * call happens until the dialog's positive button, which hands off to claim.
     */
    private void beginPairing() {
        try {
            final String code = pairing.getText().toString().trim();
            // The code must be "DX1." followed by 20 to 3000 URL-safe Base64 characters. Anything
            // else, such as a code cut off at 19 characters, throws into the single generic
            // warning.
            if (!code.matches("DX1\\.[A-Za-z0-9_-]{20,3000}")) throw new IllegalArgumentException();
            // substring(4) drops the "DX1." prefix. The rest is decoded as unpadded URL-safe
            // Base64 into a UTF-8 JSON envelope, and a bad decode or bad JSON also lands in the
            // catch.
            final JSONObject envelope = new JSONObject(new String(Base64.decode(code.substring(4), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8));
            // The origin shown in the dialog and later used for the request is the value returned
            // by CorePolicy.validateOrigin, not the raw envelope field.
            final String origin = CorePolicy.validateOrigin(envelope.getString("origin"));
            final String secret = envelope.getString("code");
            // The secret must be exactly 43 URL-safe Base64 characters, so a field that is too
            // short or too long is rejected before any dialog appears.
            if (!secret.matches("[A-Za-z0-9_-]{43}")) throw new IllegalArgumentException();
            // The address is shown so the user can check it before the secret is sent there.
            new AlertDialog.Builder(this)
                    .setTitle("Проверьте адрес панели")
                    .setMessage(origin + "\n\nПодключайтесь только к своей панели ObdeLin. Новая привязка заменяет прежнее подключение; старая очередь не попадёт в другой аккаунт.")
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Подключить", (dialog, which) -> claim(origin, secret)).show();
        } catch (Exception e) {
            showFeedback("Вставьте свежий код подключения целиком, начиная с DX1. Его можно создать в веб-панели.", true);
        }
    }

    /**
     * Sends the one-time code to the chosen origin and saves the returned pairing. The existing
     * pairing changes only on a 200 or 201 response.
     */
    private void claim(final String origin, final String secret) {
        // Set before the request so that refreshes during the call keep the pair button disabled
        // through pairButton.setEnabled(!pairBusy).
        pairBusy = true;
        pairButton.setEnabled(false);
        showFeedback("Подключаем телефон…", false);
        ObdeLinApp.ACTIONS.execute(() -> {
            try {
                // Null is passed for the token argument because no credential exists yet for this
                // origin. The body carries the secret and a fixed device name.
                final Transport.Response response = Transport.post(origin, "/api/android/claim", null,
                        new JSONObject().put("code", secret).put("device_name", "Android · ObdeLin").toString());
                // Store.pair gets the parsed response body and the origin. A malformed body throws
                // into the catch and shows the network-failure message.
                if (response.status == 200 || response.status == 201) {
                    Store.get(this).pair(new JSONObject(response.body), origin);
                    // Clearing the field removes the used code from the screen. Collapsing the
                    // form lets the next refresh hide it now that pairing has succeeded.
                    runOnUiThread(() -> { pairing.setText(""); pairingExpanded = false; });
                    Delivery.kick(this);
                    showFeedback("Телефон подключён. Разрешите уведомления и проверьте алерт в OBS.", false);
                } else {
                    // 401 and 409 mean the code is expired or replaced, 402 an inactive
                    // subscription, and 429 too many attempts. Any other status keeps the current
                    // pairing and asks the user to retry later.
                    showFeedback(response.status == 401 || response.status == 409 ? "Код истёк или заменён. Создайте новый в панели." :
                            response.status == 402 ? "Подписка не активна. Проверьте доступ через Telegram." :
                                    response.status == 429 ? "Слишком много попыток. Подождите немного и повторите." :
                                            "Сервер не подтвердил подключение. Попробуйте позже; текущая привязка сохранена.", true);
                }
            } catch (Exception e) {
                showFeedback("Подключение не завершено. Проверьте интернет. Текущая привязка и очередь сохранены; код можно повторить до истечения срока.", true);
            } finally {
                // Runs after success, error or exception, so the busy flag is always cleared. The
                // button is re-enabled only while the activity is alive, and a refresh is started.
                runOnUiThread(() -> { pairBusy = false; if (!isFinishing()) pairButton.setEnabled(true); updateStatus(); });
            }
        });
    }

    /**
     * Asks the server to show a test alert through the stored credential. The finally block clears
     * testBusy on every path, including the early return.
     */
    private void sendTest() {
        testBusy = true;
        testButton.setEnabled(false);
        showFeedback("Проверяем связь с вашей панелью…", false);
        ObdeLinApp.ACTIONS.execute(() -> {
            try {
                final Store store = Store.get(this);
                final Store.Credential credential = store.credential();
                // A missing credential and a paused one get the same message. The early return
                // still runs the finally block, which clears testBusy.
                if (credential == null || store.paused()) {
                    showFeedback("Сначала подключите телефон свежим кодом из панели.", true);
                    return;
                }
                final Transport.Response response = Transport.post(credential.origin,
                        "/api/android/test", credential.token, "{}");
                // 401 or 403 marks the device paused in Store. The next refresh then shows the
                // "update connection" state and disables the test button.
                if (response.status == 401 || response.status == 403) store.pause(credential.device);
                if (response.status == 200 || response.status == 202) {
                    // A successful test counts as server contact and records the current time.
                    // That time is what the diagnostics and delivery line show as the last server
                    // response.
                    store.contact(credential.device, System.currentTimeMillis(), null);
                    showFeedback("Сервер подтвердил тест. Проверьте открытый источник в OBS. Доступ к банковским уведомлениям этим тестом не проверяется.", false);
                } else {
                    showFeedback(response.status == 402 ? "Подписка не активна. Очередь сохранена; проверьте доступ через Telegram." :
                            response.status == 401 || response.status == 403 ? "Подключение отозвано. Создайте новый код в панели." :
                                    response.status == 429 ? "Подождите перед следующим тестом: достигнут лимит попыток." :
                                            "Сервер не подтвердил тест. Попробуйте позже.", true);
                }
            } catch (Exception e) {
                showFeedback("Нет ответа сервера. Проверьте интернет и повторите тест. Очередь уведомлений сохранена.", true);
            } finally {
                // The button is not re-enabled here directly. updateStatus enables it again only
                // if the device is still paired and not paused.
                runOnUiThread(() -> { testBusy = false; updateStatus(); });
            }
        });
    }

    /**
     * Checks whether the system has granted listener access to the BankListener component.
     */
    private boolean notificationPermission() {
        final ComponentName component = new ComponentName(this, BankListener.class);
        // API 27 and above answer this directly through NotificationManager.
        if (Build.VERSION.SDK_INT >= 27) {
            return ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).isNotificationListenerAccessGranted(component);
        }
        // Older releases keep a colon-separated list of flattened component names in a secure
        // setting. A null setting means no listener is enabled.
        final String value = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        return value != null && Arrays.asList(value.split(":")).contains(component.flattenToString());
    }

    /**
     * A value of zero or below, including the 0L default from optLong, shows the "not yet" text.
     * Otherwise the time is formatted in the device locale as day, short month and 24-hour time.
     */
    private String localTime(long value) {
        if (value <= 0) return "ещё не было";
        return new SimpleDateFormat("d MMM, HH:mm:ss", Locale.getDefault()).format(new Date(value));
    }

    /**
     * Collects all state off the UI thread, then applies it in one runOnUiThread pass. Keeping the
     * reads together keeps title, detail and buttons consistent with each other.
     */
    private void updateStatus() {
        // Skips refreshing before onCreate has built the views, while the activity is finishing,
        // or while another refresh is still running.
        if (isFinishing() || stateTitle == null || !refreshing.compareAndSet(false, true)) return;
        ObdeLinApp.ACTIONS.execute(() -> {
            try {
                final Store store = Store.get(this);
                final Store.Credential credential = store.credential();
                final boolean paired = credential != null;
                final boolean capture = store.captureEnabled();
                final boolean access = notificationPermission();
                final boolean paused = store.paused();
                // Queue count uses state 0 for the paired device only. The held count uses state 2
                // across all devices, so events left from an earlier pairing still appear.
                final int queued = store.count(paired ? credential.device : null, 0);
                final int held = store.count(null, 2);
                final long contact = store.deliveryStatus(paired ? credential.device : null).optLong("contact_at", 0L);
                // The first failing condition wins. For example, a phone that is paired, not
                // paused, with capture on and access granted but a disconnected listener shows the
                // waiting-for-service title, even if events are queued.
                final String title = !paired ? "Подключите телефон" :
                        paused ? "Обновите подключение" :
                                !capture ? "Приём на паузе" :
                                        !access ? "Нужно разрешение Android" :
                                                !BankListener.connected ? "Ожидаем службу Android" :
                                                        queued > 0 ? "Есть события в очереди" : "Приём включён";
                final String detail = !paired ? "Два шага ниже — и уведомления Kaspi смогут поступать в вашу панель." :
                        paused ? "Сервер отозвал доступ телефона. Создайте новый код в панели; очередь сохранена." :
                                !capture ? "Включите отправку в шаге 2. Сохранённые события не удалены." :
                                        !access ? "Откройте доступ к уведомлениям и включите ObdeLin в системном списке." :
                                                !BankListener.connected ? "Разрешение включено. Android ещё не подключил службу; проверьте настройки приложения." :
                                                        queued > 0 ? "Доставка продолжится автоматически. При сбое сети сохранённые уведомления остаются на телефоне." :
                                                                "Ожидаем новые уведомления банка. Проверьте источник OBS кнопкой ниже.";
                // Only times and counts from Store are joined here. Notification text and keys are
                // not read by this screen.
                final String debug = "Последний ответ сервера: " + localTime(contact) +
                        "\nВ очереди: " + queued + "\nТребуют разбора: " + held +
                        "\n" + store.diagnostic() +
                        "\n\nВерсия 2026.10.16";
                // Every read is captured in final locals first. The UI lambda therefore sees one
                // snapshot, even if Store changes while it waits in the queue.
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    stateTitle.setText(title);
                    stateDetail.setText(detail);
                    connectionState.setText("Панель · " + (!paired ? "не подключена" : paused ? "нужен новый код" : "подключена"));
                    permissionState.setText("Уведомления · " + (!capture ? "приём выключен" : access ? "доступ разрешён" : "ожидаем разрешение"));
                    deliveryState.setText(queued > 0 ? "Доставка · ожидают " + queued : "Ответ сервера · " + localTime(contact));
                    diagnostics.setText(debug);
                    // The guard wraps setChecked so the consent listener returns early. Without
                    // it, each refresh would write capture back to Store and kick delivery.
                    updatingConsent = true;
                    consent.setChecked(capture);
                    consent.setEnabled(paired);
                    updatingConsent = false;
                    // Testing needs an unpaused pairing and no test in flight.
                    testButton.setEnabled(paired && !paused && !testBusy);
                    permissionButton.setEnabled(paired && capture);
                    permissionButton.setText(access ? "Проверить разрешение Android" : "Разрешить в настройках Android");
                    changeButton.setVisibility(paired ? View.VISIBLE : View.GONE);
                    // The form is forced open while unpaired or paused, because a new code is the
                    // only way forward. Otherwise it follows pairingExpanded.
                    pairingForm.setVisibility(!paired || paused || pairingExpanded ? View.VISIBLE : View.GONE);
                    // Keeps the pair button disabled across refreshes that happen during a claim.
                    pairButton.setEnabled(!pairBusy);
                    disconnectButton.setEnabled(paired);
                });
            } catch (Exception e) {
                // Any failure while reading Store replaces only the title and detail. Other status
                // lines and buttons keep their last values.
                runOnUiThread(() -> { if (!isFinishing()) { stateTitle.setText("Хранилище недоступно"); stateDetail.setText("Проверьте свободную память. Очередь не сбрасывается автоматически; не удаляйте приложение."); } });
            } finally { refreshing.set(false); }
        });
    }

    /**
     * Starts a fresh refresh chain each time the screen comes back, so permission changes made in
     * system settings show up at once.
     */
    @Override protected void onResume() {
        super.onResume();
        // Removing any pending tick first keeps a single chain, even if onResume runs twice
        // without onPause between.
        refresh.removeCallbacks(ticker);
        refresh.post(ticker);
    }

    /**
     * Stops the periodic refresh while the screen is not in the foreground. A refresh already
     * queued on ACTIONS still finishes.
     */
    @Override protected void onPause() { refresh.removeCallbacks(ticker); super.onPause(); }
}
