/*
 * Lets JavaScript in a WebView drive GPS track recording, app updates, file saving, one-shot
 * location and a timed race start. Every bridge method checks allowed() first and, when refused,
 * returns a neutral value such as "", "[]", false, 0 or an error marker. Tracking calls become
 * Intents with actions START, START_NEW or STOP sent to GpsTrackingService, and points and running
 * state are read back through that service's static methods. The one-shot location request keeps
 * its listener, manager and thread in static fields guarded by singleLock, and stores its fix in
 * freshLocation for getLastLocation to compare. scheduleStart saves startAt and raceId in the
 * "enduro_start" preferences and arms an AlarmManager broadcast to AlarmReceiver, which
 * cancelStart later cancels through the same request code.
 */
package com.pelsaza.timing;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * JS-интерфейс WebView. Все методы защищены allowed(): вызовы принимаются
 * только если MainActivity разрешает доступ к мосту.
 */
public class GpsBridge {

    /** Одиночный запрос геопозиции — сколько продержать listener, если фикс не пришёл. */
    private static final long SINGLE_FIX_TIMEOUT_MS = 60_000L;

    /** Состояние одиночного запроса геопозиции: ровно один listener (новый запрос вытесняет
     *  старый), с гарантированной уборкой по таймауту. static — переживает пересоздание GpsBridge. */
    private static final Object singleLock = new Object();
    /**
     * Current one-shot listener. Its identity acts as a token: the fix callback and the timeout
     * only tear down state while this field still equals their own listener, so a superseded
     * request never stops a newer one.
     */
    private static LocationListener singleListener;
    /**
     * Manager the current listener was registered with, kept so stopSingle can call removeUpdates
     * on it.
     */
    private static LocationManager singleLm;
    /**
     * Written on the gps-single thread and read in getLastLocation without the lock, hence
     * volatile. Nothing shown ever resets it, so a fix stays as a candidate until a newer one
     * replaces it.
     */
    private static volatile Location freshLocation; // последний фикс одиночного запроса; null, пока фикса нет
    /**
     * One thread per request. Its looper receives the location callbacks and the timeout, and
     * stopSingle quits it.
     */
    private static HandlerThread locationThread;

    private final MainActivity activity;
    /**
     * Application context used for services, preferences, toasts and system managers; the activity
     * itself is only consulted for the access check.
     */
    private final Context context;

    public GpsBridge(MainActivity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
    }

    /** Единая проверка доступа к мосту. */
    private boolean allowed() {
        // Every public bridge method checks this first (getUpdateStatus does so inside its try)
        // and skips all side effects when it returns false.
        return activity.bridgeCallAllowed();
    }

    private void showToast(final String text, final int duration) {
        // JavascriptInterface calls arrive on a WebView background thread, so the toast is posted
        // to the main looper, which Toast requires.
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(context, text, duration).show());
    }

    @JavascriptInterface
    public void startTracking() {
        if (!allowed()) return;
        // без raceId
        startService("START", null);
    }

    @JavascriptInterface
    public void startTracking(String raceId) {
        if (!allowed()) return;
        // Same as the no-argument form, but a non-empty raceId travels as an Intent extra.
        startService("START", raceId);
    }

    /** Начать новый трек для участка raceId. */
    @JavascriptInterface
    public void startNewTrack(String raceId) {
        if (!allowed()) return;
        // Differs from startTracking only by the action string; how START_NEW differs is decided
        // inside GpsTrackingService.
        startService("START_NEW", raceId);
    }

    /**
     * Shared by the tracking methods and by scheduleStartInternal when the start time has already
     * passed. Both null and "" raceId produce an Intent without the extra.
     */
    private void startService(String action, String raceId) {
        // Стартуем сервис только при наличии разрешения на геопозицию; иначе — короткое сообщение.
        if (!GpsTrackingService.hasLocationPermission(context)) {
            showToast("Нет доступа к геопозиции — запись трека не начата", Toast.LENGTH_LONG);
            return;
        }
        // Foreground-сервис может не стартовать (например, из фона) — ловим, чтобы не упасть.
        try {
            Intent svc = new Intent(context, GpsTrackingService.class);
            svc.setAction(action);
            if (raceId != null && !raceId.isEmpty()) {
                svc.putExtra("raceId", raceId);
            }
            // On API 26+ this calls startForegroundService, which the service must answer by going
            // foreground; on older versions ContextCompat falls back to startService.
            ContextCompat.startForegroundService(context, svc);
        } catch (Exception e) {
            // Only logged. The page gets no signal, so isTracking is the way it learns whether
            // recording began.
            Log.w("EnduroGps", "start service failed: " + e);
        }
    }

    @JavascriptInterface
    public void stopTracking() {
        if (!allowed()) return;
        // startService может бросить исключение — тогда просто сбрасываем флаги записи.
        try {
            Intent svc = new Intent(context, GpsTrackingService.class);
            svc.setAction("STOP");
            // STOP is delivered with a plain startService, not a foreground start.
            context.startService(svc);
        } catch (Exception e) {
            // If STOP cannot be delivered, the stored recording flags are cleared directly so they
            // do not claim that recording is still active.
            GpsTrackingService.clearRecordingState(context);
        }
    }

    @JavascriptInterface
    public boolean isTracking() {
        if (!allowed()) return false;
        return GpsTrackingService.isRunning();
    }

    @JavascriptInterface
    public String getPoints() {
        // A refusal still yields a parseable empty JSON array, matching the shape of the normal
        // result.
        if (!allowed()) return "[]";
        return GpsTrackingService.readAndClearPoints(context);
    }

    @JavascriptInterface
    public String peekPoints() {
        if (!allowed()) return "[]";
        return GpsTrackingService.peekPoints(context);
    }

    @JavascriptInterface
    public int getAppVersion() {
        if (!allowed()) return 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from API 28. The int cast keeps only the low 32 bits,
            // dropping any major version part.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return (int) pi.getLongVersionCode();
            return pi.versionCode;
        } catch (Exception e) { return 0; }
    }

    /** Человекочитаемая версия приложения; пустая строка, если недоступна. */
    @JavascriptInterface
    public String getAppVersionName() {
        if (!allowed()) return "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName may be null and is normalised to "".
            return pi.versionName != null ? pi.versionName : "";
        } catch (Exception e) { return ""; }
    }

    @JavascriptInterface
    public void downloadFile(String url, String fileName) {
        if (!allowed()) return;
        // Скачиваем только с адресов, разрешённых AppUpdater.
        if (!AppUpdater.isAllowedUrl(url)) {
            showToast("Скачивание отклонено: чужой адрес", Toast.LENGTH_SHORT);
            return;
        }
        try {
            // The sanitised name serves as both the notification title and the destination name.
            String safeName = safeFileName(fileName, "download");
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(safeName);
            request.setDescription("Скачивание обновления...");
            // уведомление видно во время скачивания и после завершения
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            MainActivity.setDownloadDestination(context, request, safeName);
            // The MIME type is always the APK type, whatever the file name's extension.
            request.setMimeType("application/vnd.android.package-archive");
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // The returned download id is discarded, so this method does not track progress.
            dm.enqueue(request);
            showToast("Скачивание началось...", Toast.LENGTH_SHORT);
        } catch (Exception e) {
            // Covers bad URIs and enqueue failures. A null exception message shows up as "null" in
            // the toast.
            showToast("Ошибка скачивания: " + e.getMessage(), Toast.LENGTH_SHORT);
        }
    }

    /** Скачать и установить обновление через AppUpdater. Статус см. getUpdateStatus(). */
    @JavascriptInterface
    public void installUpdate(String url) {
        if (!allowed()) return;
        AppUpdater.startUpdate(context, url);
    }

    /** Статус установки обновления. JSON: {status, progress, error}.
     *  Страница опрашивает после installUpdate(). */
    @JavascriptInterface
    public String getUpdateStatus() {
        JSONObject o = new JSONObject();
        try {
            // Unlike other methods, a refusal still returns the full {status, progress, error}
            // shape, with status "error" and error "forbidden".
            if (!allowed()) {
                o.put("status", "error");
                o.put("progress", 0);
                o.put("error", "forbidden");
                return o.toString();
            }
            // The status is the enum constant's name in lower case.
            o.put("status", AppUpdater.getStatus().name().toLowerCase());
            o.put("progress", AppUpdater.getProgress());
            // org.json removes a key when given null, so if getError() returns null the "error"
            // key is absent.
            o.put("error", AppUpdater.getError());
        } catch (Exception ignored) { }
        return o.toString();
    }

    /**
     * Сохранить файл из base64 в «Загрузки». До API 29 — в каталог Download приложения
     * с записью в DownloadManager, начиная с API 29 — через MediaStore.Downloads.
     * Возвращает "ok" или "error:" с текстом ошибки.
     */
    @JavascriptInterface
    public String saveFile(String name, String mime, String b64) {
        if (!allowed()) return "error:forbidden";
        // A null name or one that cleans down to nothing becomes "file".
        String fileName = safeFileName(name, "file");
        // A null payload decodes to zero bytes, so an empty file is saved rather than an error
        // returned.
        String base64Data = (b64 != null) ? b64 : "";
        try {
            // Malformed base64 throws IllegalArgumentException, which the outer catch turns into
            // "error:" plus its message.
            byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
            String m = resolveMime(fileName, mime);

            // Below Android 10 the file goes to the app-specific Download directory; from 10 on it
            // goes through MediaStore.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // До Android 10 — в каталог Download приложения.
                File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // getExternalFilesDir returns null when shared storage is not available.
                if (dir == null) {
                    throw new Exception("память телефона недоступна");
                }
                if (!dir.exists()) {
                    // The mkdirs result is ignored; if the directory is still missing, the
                    // FileOutputStream below throws instead.
                    dir.mkdirs();
                }
                // Existing files are never overwritten, so the final name may carry a " (n)"
                // suffix.
                File file = uniqueFile(dir, fileName);
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(data);
                }
                // запись в DownloadManager — по возможности
                try {
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    // Registers the written file with DownloadManager so it is listed there and
                    // announced. A failure is ignored because the file already exists on disk.
                    dm.addCompletedDownload(file.getName(), "Enduro Timing", true, m,
                            file.getAbsolutePath(), file.length(), true);
                } catch (Exception ignored) { }
                // The toast then shows the name actually used, e.g. "track (2).gpx" instead of
                // "track.gpx".
                fileName = file.getName();
            } else {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, m);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                // IS_PENDING=1 keeps the new entry hidden from other apps until the bytes are
                // written.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                Uri target = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (target == null) {
                    throw new Exception("не удалось создать файл");
                }
                try (OutputStream out = resolver.openOutputStream(target)) {
                    if (out == null) {
                        throw new Exception("не удалось открыть файл");
                    }
                    out.write(data);
                } catch (Exception e) {
                    // запись не удалась после insert() — удаляем висящую pending-запись и пробрасываем дальше
                    try {
                        // Removes the half-created entry; the rethrow then reaches the outer
                        // catch, which reports "error:".
                        resolver.delete(target, null, null);
                    } catch (Exception ignored) {
                    }
                    throw e;
                }
                // файл дописан — снимаем IS_PENDING, он виден в проводнике
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(target, values, null, null);
            }

            showToast("Сохранено в «Загрузки»: " + fileName, Toast.LENGTH_LONG);
            return "ok";
        } catch (Exception e) {
            showToast("Не удалось сохранить файл: " + e.getMessage(), Toast.LENGTH_LONG);
            // The page receives "error:" plus the message, which is "error:null" when the
            // exception has no message.
            return "error:" + e.getMessage();
        }
    }

    /** Имя файла без разделителей путей и управляющих символов, без ведущих точек,
     *  не длиннее 120 символов (сохраняется конец имени); пустое → fallbackName. */
    private static String safeFileName(final String fileName, final String fallbackName) {
        // Backslash, slash, colon, * ? " < > | and control characters 0–31 become "_". For example
        // "../a/b.txt" becomes ".._a_b.txt" here and "_a_b.txt" after the dot loop.
        String cleaned = (fileName == null ? "" : fileName).replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        // Strips every leading dot, so ".." cleans to "" and falls back to fallbackName.
        while (cleaned.startsWith("."))  {
            cleaned = cleaned.substring(1);
        }
        String safe = cleaned.isEmpty() ? fallbackName : cleaned;
        if (safe.length() > 120) {
            // Keeps the last 120 characters so the extension survives; a 130-character name loses
            // its first 10 characters.
            safe = safe.substring(safe.length() - 120);
        }
        return safe;
    }

    /** MIME по расширению имени; иначе переданный mime, если он известен; иначе octet-stream. */
    private static String resolveMime(final String fileName, final String mime) {
        MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
        String byExtension = null;
        int dot = fileName.lastIndexOf('.');
        // Requiring dot > 0 skips names whose only dot is the first character. The extension is
        // lowercased, so "Track.GPX" is looked up as "gpx".
        if (dot > 0) {
            byExtension = mimeTypes.getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
        }
        if (byExtension != null) {
            return byExtension;
        }
        // The extension wins over the caller's type. A caller's type is used only if MimeTypeMap
        // knows it, so a null or unknown type ends as octet-stream.
        if (mime != null && mimeTypes.hasMimeType(mime)) {
            return mime;
        }
        return "application/octet-stream";
    }

    /** Свободное имя в каталоге: "name (1).ext" … "name (999).ext", иначе с отметкой времени. */
    private static File uniqueFile(final File dir, final String fileName) {
        File candidate = new File(dir, fileName);
        if (!candidate.exists()) {
            return candidate;
        }
        String base = fileName;
        String ext = "";
        int dot = fileName.lastIndexOf('.');
        // The name splits at the last dot, so "a.tar.gz" yields "a.tar (1).gz".
        if (dot > 0) {
            base = fileName.substring(0, dot);
            ext = fileName.substring(dot);
        }
        for (int i = 1; i < 1000; i++) {
            File next = new File(dir, base + " (" + i + ")" + ext);
            if (!next.exists()) {
                return next;
            }
        }
        // After 999 taken candidates, a hyphen and millisecond timestamp are appended; this name
        // is not checked for existence.
        return new File(dir, base + "-" + System.currentTimeMillis() + ext);
    }

    /**
     * Вернуть последнюю известную геолокацию как «широта,долгота,точность».
     * Берёт самый свежий фикс из одиночного запроса и провайдеров GPS, Network, Passive.
     * Не блокирует.
     */
    @JavascriptInterface
    public String getLastLocation() {
        // There are three result shapes: "lat,lon,acc", "" when refused or without any fix, and a
        // {"error": …} JSON string for missing permission or failure.
        if (!allowed()) return "";
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // Only fine location counts; with coarse permission alone the result is no_permission.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return errorJson("no_permission");
            }
            String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
            // фикс одиночного запроса участвует наравне с кэшем провайдеров
            Location best = freshLocation;
            for (String p : providers) {
                try {
                    // getLastKnownLocation can throw for a provider that is absent on the device,
                    // so each provider is wrapped on its own.
                    Location l = lm.getLastKnownLocation(p);
                    if (l != null && (best == null || l.getTime() > best.getTime())) {
                        best = l;
                    }
                } catch (Exception e) { /* провайдер недоступен — пропускаем */ }
            }
            if (best == null) return "";
            // Double and float concatenation never uses locale separators, e.g. "55.75,37.61,12.0"
            // with accuracy in metres.
            return best.getLatitude() + "," + best.getLongitude() + "," + best.getAccuracy();
        } catch (Exception e) {
            // String.valueOf turns a null message into "null" rather than failing.
            return errorJson(String.valueOf(e.getMessage()));
        }
    }

    /** JSON вида {"error": message}. */
    private static String errorJson(String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("error", message);
        } catch (Exception ignored) { }
        return o.toString();
    }

    /** Снять текущий одиночный listener и остановить его поток.
     *  Вызывать только под synchronized(singleLock). */
    private static void stopSingle() {
        // removeUpdates runs only when both references are set; the fields are cleared either way.
        if (singleLm != null && singleListener != null) {
            try { singleLm.removeUpdates(singleListener); } catch (Exception ignored) { }
        }
        singleListener = null;
        singleLm = null;
        if (locationThread != null) {
            // quitSafely still runs messages already due but drops delayed ones, so a pending
            // timeout on this looper is discarded. It is also safe when called from a callback on
            // that same thread.
            try { locationThread.quitSafely(); } catch (Exception ignored) { }
            locationThread = null;
        }
    }

    /** Запросить одиночное обновление геопозиции (GPS, иначе network); полученный фикс
     *  используется в getLastLocation. Требует точного доступа. Не блокирует. */
    @JavascriptInterface
    public void requestLocationUpdate() {
        if (!allowed()) return;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Missing fine permission returns silently here, whereas getLastLocation reports
            // no_permission.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            synchronized (singleLock) {
                // новый запрос вытесняет предыдущий
                stopSingle();
                locationThread = new HandlerThread("gps-single");
                locationThread.start();
                final HandlerThread thread = locationThread;
                final LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // The fix is stored before the lock and the token check, so even a late
                        // callback from a superseded listener updates freshLocation.
                        freshLocation = location;
                        synchronized (singleLock) {
                            // A callback from a listener that has been replaced leaves the newer
                            // request's state untouched.
                            if (singleListener == this) {
                                stopSingle();
                            }
                        }
                    }
                    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
                    @Override public void onProviderEnabled(String provider) { }
                    @Override public void onProviderDisabled(String provider) { }
                };
                singleListener = listener;
                singleLm = lm;
                boolean requested = false;
                try {
                    // GPS is preferred. minTime and minDistance of 0 deliver the first available
                    // fix, after which the listener removes itself.
                    if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, thread.getLooper());
                        requested = true;
                    }
                } catch (IllegalArgumentException ignored) { }
                try {
                    // Network is tried only when GPS was not registered, i.e. when it is disabled
                    // or its registration threw IllegalArgumentException.
                    if (!requested && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener, thread.getLooper());
                        requested = true;
                    }
                } catch (IllegalArgumentException ignored) { }
                // With neither provider enabled, the new thread is quit immediately and
                // freshLocation keeps its old value.
                if (!requested) {
                    stopSingle();
                    return;
                }
                // гарантированная уборка, если фикс не пришёл за таймаут
                new Handler(thread.getLooper()).postDelayed(() -> {
                    synchronized (singleLock) {
                        if (singleListener == listener) {
                            stopSingle();
                        }
                    }
                }, SINGLE_FIX_TIMEOUT_MS);
            }
        } catch (Exception e) {
            // Covers errors such as SecurityException, so a failed request leaves no listener or
            // thread behind.
            synchronized (singleLock) {
                stopSingle();
            }
        }
    }

    /** Включён ли GPS в настройках телефона. */
    @JavascriptInterface
    public boolean isGpsEnabled() {
        if (!allowed()) return false;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Reports only the GPS provider; an enabled network provider alone still gives false.
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    // --- Точный по времени старт заезда (AlarmManager) ---
    // Разовый alarm срабатывает сам и через AlarmReceiver запускает запись трека,
    // не завися от JS-таймеров страницы.

    @JavascriptInterface
    public void scheduleStart(double startTimeMs) {
        // JS numbers arrive as double; scheduleStartInternal truncates them to whole milliseconds.
        if (!allowed()) return;
        scheduleStartInternal(startTimeMs, null);
    }

    /** Точный по времени старт заезда для участка raceId; raceId сохраняется рядом со startAt. */
    @JavascriptInterface
    public void scheduleStart(double startTimeMs, String raceId) {
        if (!allowed()) return;
        scheduleStartInternal(startTimeMs, raceId);
    }

    private void scheduleStartInternal(double startTimeMs, String raceId) {
        // A fractional part is dropped, and NaN casts to 0, which the check below treats as a
        // start that has already passed.
        long t = (long) startTimeMs;
        // startAt и raceId сохраняются вместе
        try {
            // The preferences are saved before any scheduling, so they stay written even on an
            // immediate start or a scheduling failure. An empty raceId removes the one left by an
            // earlier call.
            SharedPreferences.Editor ed = context.getSharedPreferences("enduro_start",
                    Context.MODE_PRIVATE).edit().putLong("startAt", t);
            if (raceId != null && !raceId.isEmpty()) {
                ed.putString("raceId", raceId);
            } else {
                ed.remove("raceId");
            }
            ed.apply();
        } catch (Exception ignored) { }
        try {
            // Anything at most 1 s ahead starts now: now+800 ms starts the service immediately,
            // while now+1500 ms arms the alarm.
            if (t <= System.currentTimeMillis() + 1000) {
                // время старта уже наступило — стартуем сразу
                startService("START", raceId);
                return;
            }
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context, AlarmReceiver.class);
            // Request code 7001 with this extra-less Intent matches cancelStart. Setting an alarm
            // with an equal PendingIntent replaces the earlier alarm, so only one pending start
            // exists.
            PendingIntent pi = PendingIntent.getBroadcast(context, 7001, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // From Android 12 on, without exact-alarm permission the alarm may fire later than t;
            // both variants can fire in Doze.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                // без разрешения на точные будильники — неточный alarm
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
            }
        } catch (Exception ignored) { }
    }

    @JavascriptInterface
    public void cancelStart() {
        if (!allowed()) return;
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context, AlarmReceiver.class);
            // Same request code and Intent as scheduleStartInternal, so this resolves to the
            // PendingIntent the alarm holds.
            PendingIntent pi = PendingIntent.getBroadcast(context, 7001, i,
                    PendingIntent.FLAG_IMMUTABLE);
            if (pi != null) {
                am.cancel(pi);
            }
            // сбрасываем сохранённое время старта и участок
            context.getSharedPreferences("enduro_start", Context.MODE_PRIVATE)
                    .edit().remove("startAt").remove("raceId").apply();
        } catch (Exception ignored) { }
    }

    /** Разрешены ли точные будильники (Android 12+); на более старых версиях — всегда true. */
    @JavascriptInterface
    public boolean canScheduleExactAlarms() {
        if (!allowed()) return false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                        .canScheduleExactAlarms();
            }
            // Below Android 12 exact alarms need no permission.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Открыть системную страницу разрешения точных будильников для приложения (Android 12+). */
    @JavascriptInterface
    public void requestExactAlarmPermission() {
        if (!allowed()) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The screen's outcome is not returned; canScheduleExactAlarms reports it
                // afterwards. Below Android 12 nothing happens.
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                // Needed because an Activity is started from the application context rather than
                // from an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception ignored) { }
    }
}
