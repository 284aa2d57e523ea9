package com.pelsaza.timing;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * Фоновый GPS-сервис. Пишет точки (lat,lng,alt,speed,heading,accuracy,time)
 * в JSONL-файл, который потом читается через readAndClearPoints / peekPoints.
 *
 * Трекинг продолжается в фоне:
 *  - задачу свайпнули из «Недавних» (onTaskRemoved + перезапуск через AlarmManager);
 *  - процесс убит системой и поднят через START_STICKY.
 *
 * Старт foreground-сервиса и подписка на геолокацию защищены try/catch —
 * при ошибке сервис тихо останавливается.
 */
public class GpsTrackingService extends Service implements LocationListener {

    private static final String CHANNEL_ID = "gps_tracking";
    private static final int NOTIFICATION_ID = 1;
    private static final long MIN_TIME_MS = 1000; // 1 Гц
    /**
     * Zero distance means updates are throttled by time only.
     */
    private static final float MIN_DISTANCE_M = 0;

    private static final String TAG = "EnduroGps";

    // АНТИ-«спойлер»: без спутников геолокация Android прыгает по точкам
    // Wi-Fi/сотовых. Поэтому не-GPS точки (network) берём только если:
    //  1) GPS «молчит» (последний GPS-фикс старше GPS_SILENCE_MS или его не было);
    //  2) у точки есть accuracy и она ≤ NETWORK_MAX_ACCURACY_M.
    // GPS-точки идут как есть.
    private long lastGpsFixAt = 0; // elapsedRealtime последнего GPS-фикса (свежий → игнорим net)
    private static final long GPS_SILENCE_MS = 10_000; // считаем «GPS молчит» через 10 с
    private static final float NETWORK_MAX_ACCURACY_M = 80f; // грязные от сети — игнорим

    // PowerManager.WakeLock — PARTIAL_WAKE_LOCK держит ЦП бодрствующим, пока его
    // не отпустят (release). Без него спящий телефон замораживает поток, и колбэки
    // геолокации перестают приходить. Мы держим wakeLock всю дорогу записи.
    private PowerManager.WakeLock wakeLock;

    private LocationManager locationManager;
    private static final ReentrantLock fileLock = new ReentrantLock();

    /**
     * Static and volatile so the static isRunning() getter sees writes made on the service thread.
     */
    private static volatile boolean isRunning = false;
    public static boolean isRunning() { return isRunning; }

    // время последнего захвата WakeLock — чтобы продлевать раз в час
    private long wakeLockAt = 0;
    // время старта текущего трекинга
    private long startedAt = 0;

    // раз в час продлеваем WakeLock (он на 6 ч)
    private static final long WAKELOCK_RENEW_MS = 60L * 60 * 1000;
    // на сколько захватывается WakeLock (авто-release)
    private static final long WAKELOCK_TIMEOUT_MS = 6L * 60 * 60 * 1000;

    // ===== Stale-state защита =====
    // prefs для дедупликации при resurrect START_STICKY — сохраняем raceId,
    // по которому стартанул трекинг, чтобы не сбрасывать точки если пришёл тот же.
    // Ключи: "recording" — флаг записи, "since" — когда началась запись (мс).
    static final String PREFS = "enduro_track";
    // ultra-long fallback: запись старше суток не продолжаем
    private static final long STATE_MAX_AGE_MS = 24L * 60 * 60 * 1000;

    // INTENT EXTRA: ID гонки
    static final String EXTRA_RACE_ID = "raceId";

    static boolean hasLocationPermission(Context ctx) {
        return ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    static boolean hasBackgroundLocation(Context ctx) {
        // фоновая локация (выдаётся ОТДЕЛЬНЫМ диалогом) — нужна Android 11+ для ФГС в фоне
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
        return ContextCompat.checkSelfPermission(ctx,
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Наш процесс сейчас на переднем плане? Безопасно, не падает. */
    static boolean isAppInForeground() {
        try {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(info);
            // Lower importance values mean more visible, so anything at or above foreground
            // passes.
            return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Можно ли СЕЙЧАС стартовать сервис? Нужно разрешение на геопозицию, а на
     * Android 11+ дополнительно — фоновая локация или приложение на переднем плане.
     */
    static boolean canStartNow(Context ctx) {
        if (!hasLocationPermission(ctx)) return false;
        // Before API 30 a background start needs only the location permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true; // до Android 11 фоновый старт открыт
        return hasBackgroundLocation(ctx) || isAppInForeground();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /** Идёт запись? (есть флаг и не старше STATE_MAX_AGE_MS). Не падает никогда. */
    static boolean isRecordingPersisted(Context ctx) {
        try {
            SharedPreferences p = prefs(ctx);
            boolean rec = p.getBoolean("recording", false);
            if (!rec) return false;
            long since = p.getLong("since", 0);
            // ultra-long fallback: запись старше суток не продолжаем
            if (System.currentTimeMillis() - since >= STATE_MAX_AGE_MS) return false;
            return true;
        } catch (Throwable e) { return false; }
    }

    /** Текущий raceId активной записи или null. */
    static String persistedRaceId(Context ctx) {
        try { return prefs(ctx).getString(EXTRA_RACE_ID, null); }
        catch (Throwable e) { return null; }
    }

    /** Гарантированно убрать состояние записи (STOP). */
    static void clearRecordingState(Context ctx) {
        // clear() removes every key in this prefs file: recording, since and raceId.
        try { prefs(ctx).edit().clear().apply(); } catch (Throwable ignored) {}
    }

    /** Записать факт активной записи. since сохраняем ТОЛЬКО при новом старте,
     *  чтобы resurrect не сдвигал ultra-long fallback. */
    private void persistRecording(String raceId, boolean newRecording) {
        try {
            SharedPreferences p = prefs(this);
            SharedPreferences.Editor e = p.edit().putBoolean("recording", true);
            // "since" is written only for a new recording or when it is missing. A resurrected
            // service therefore keeps the first start time, and the 24 h cutoff in
            // isRecordingPersisted counts from there.
            if (newRecording || !p.contains("since")) {
                e.putLong("since", System.currentTimeMillis());
            }
            if (raceId != null && !raceId.isEmpty()) e.putString(EXTRA_RACE_ID, raceId);
            else if (newRecording) e.remove(EXTRA_RACE_ID);
            // commit writes to disk before returning, so the recording flag survives the process
            // being killed right after start.
            e.commit();
        } catch (Throwable ignored) {}
    }

    /** Смена гонки? true ТОЛЬКО если в сохранённом состоянии стоит чужой
     *  raceId. Если raceId пустой — не судим. */
    private boolean isOtherRace(String raceId) {
        // An empty or null raceId never counts as a race change.
        if (raceId == null || raceId.isEmpty()) return false;
        String saved = persistedRaceId(this);
        return saved != null && !saved.isEmpty() && !saved.equals(raceId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        String raceId = (intent != null) ? intent.getStringExtra(EXTRA_RACE_ID) : null;

        // STOP — глобальная остановка: состояние записи обнуляем, сервис гасим
        // без START_STICKY.
        if ("STOP".equals(action)) {
            clearRecordingState(this);
            stopSelf();
            return START_NOT_STICKY;
        }

        // START_NEW — гарантированно начинаем запись с чистого листа.
        boolean isStartNew = "START_NEW".equals(action);

        // isRunning becomes true only at the end of a successful start and false in onDestroy.
        // While it is true, a repeated start neither resubscribes nor touches the wakeLock. It
        // only updates the persisted state and may clear the points.
        if (isRunning) {
            // Уже пишем. Останется та же гонка — продолжаем. Смена гонки —
            // чистим точки и сбрасываем таймер.
            if (isStartNew || isOtherRace(raceId)) {
                clearPointsFile();
                persistRecording(raceId, true);
            } else {
                persistRecording(raceId, false);
            }
            return START_STICKY;
        }

        // Сначала становимся foreground. Если не вышло — тихо гасим сервис
        // (НЕ START_STICKY-цикл).
        if (!startForegroundSafely()) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Не стартуем геолокацию без разрешения: для START/START_NEW достаточно
        // разрешения на геопозицию, для остальных стартов (в т.ч. из фона) — canStartNow.
        boolean startCycle = "START".equals(action) || isStartNew;
        // START and START_NEW need only the location permission. ALARM_START, RESTART and sticky
        // restarts with a null action must also pass canStartNow.
        boolean allowed = startCycle ? hasLocationPermission(this) : canStartNow(this);
        if (!allowed) {
            Log.w(TAG, "нет разрешения на геопозицию для " + action + " — запись не поднимаем");
            stopForegroundAndSelf();
            return START_NOT_STICKY;
        }
        // Сброс файла точек: START_NEW — всегда; START/ALARM_START — если та же гонка
        // уже не пишется; прочие старты (RESTART, STICKY) продолжают запись.
        boolean startOrAlarm = "START".equals(action) || "ALARM_START".equals(action);
        // START and ALARM_START keep the existing points only when an unexpired recording is
        // persisted and the incoming raceId is empty or matches the saved one. RESTART and a
        // sticky restart with a null intent never clear. For example, START for race "B" while "A"
        // is saved clears the file.
        boolean needCleanFile = isStartNew
                || (startOrAlarm && !(isRecordingPersisted(this) && !isOtherRace(raceId)));

        startedAt = System.currentTimeMillis();

        if (needCleanFile) clearPointsFile();

        // Подписываемся на ОБА провайдера: GPS и network (если включён).
        // Отсутствующий провайдер даёт IllegalArgumentException — ловим,
        // чтобы не уронить сервис.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean anyProvider;
        try {
            boolean gpsOk = false;
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        MIN_TIME_MS, MIN_DISTANCE_M, this);
                gpsOk = true;
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "GPS provider missing: " + e);
            }
            boolean networkOk = false;
            try {
                // A disabled network provider is not an error. Only a registered GPS keeps the
                // service alive in that case.
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            5000, MIN_DISTANCE_M, this);
                    networkOk = true;
                }
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "network provider missing: " + e);
            }
            anyProvider = gpsOk || networkOk;
        } catch (SecurityException se) {
            stopForegroundAndSelf();
            return START_NOT_STICKY;
        }

        // At least one provider must be registered, or the service stops.
        if (!anyProvider) {
            stopForegroundAndSelf();
            return START_NOT_STICKY;
        }

        // Acquire WakeLock — только CPU-бодрствование (PARTIAL_WAKE_LOCK).
        // Продление wakeLock делаем каждый час в onLocationChanged (см. WAKELOCK_RENEW_MS).
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "enduro:gps_tracking");
            // Not reference counted: the hourly acquire calls do not stack, and the single release
            // in onDestroy frees the lock.
            wakeLock.setReferenceCounted(false);
        }
        renewWakeLock();

        // newRecording equals needCleanFile, so "since" resets exactly when the points file was
        // emptied.
        persistRecording(raceId, needCleanFile);
        isRunning = true;
        return START_STICKY;
    }

    /**
     * Продлить wakeLock на WAKELOCK_TIMEOUT_MS (авто-release через 6 ч).
     * Зовётся при старте и раз в час из onLocationChanged.
     */
    private void renewWakeLock() {
        try {
            if (wakeLock != null) {
                // Each acquire with a timeout restarts the 6 h countdown, so renewing hourly keeps
                // the lock held while points keep coming.
                wakeLock.acquire(WAKELOCK_TIMEOUT_MS);
                wakeLockAt = SystemClock.elapsedRealtime();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Безопасно перейти в foreground (тип LOCATION на Android 10+).
     * Возвращает true если получилось; исключение ловим и возвращаем false.
     */
    private boolean startForegroundSafely() {
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID,
                    buildNotification("Запись GPS трека..."),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                            : 0);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "startForeground failed: " + e);
            return false;
        }
    }

    private void stopForegroundAndSelf() {
        try {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        } catch (Exception ignored) {}
        stopSelf();
    }

    /**
     * Пользователь СВАЙПНУЛ приложение из «Недавних». Если запись идёт и есть права
     * на фоновый старт — планируем перезапуск сервиса (action RESTART) через
     * AlarmManager.setExactAndAllowWhileIdle.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (isRunning && canRestartFromBackground()) {
            try {
                Intent restart = new Intent(getApplicationContext(), GpsTrackingService.class);
                restart.setAction("RESTART");
                // One-shot and immutable. A fixed request code with the same intent yields the
                // same PendingIntent, so rescheduling replaces the pending alarm.
                int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
                // On API 26+ a foreground-service PendingIntent is used. onStartCommand calls
                // startForeground before anything else, as such a start requires.
                PendingIntent pi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? PendingIntent.getForegroundService(getApplicationContext(), 7100, restart, flags)
                        : PendingIntent.getService(getApplicationContext(), 7100, restart, flags);
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // через 1 с
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + 1000L, pi);
            } catch (Exception ignored) {}
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unlike canStartNow there is no foreground fallback, because the restart fires after the task
     * is gone.
     */
    private boolean canRestartFromBackground() {
        if (!hasLocationPermission(this)) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true;
        return hasBackgroundLocation(this);
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a start arriving during teardown does not take the "already running"
        // branch.
        isRunning = false;
        if (locationManager != null) {
            try { locationManager.removeUpdates(this); } catch (Exception ignored) {}
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            try { wakeLock.release(); } catch (Exception ignored) {}
        }
        try { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE); }
        catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) return;

        // АНТИ-«спойлер» (см. поля класса): GPS-точки берём всегда и запоминаем
        // время последнего GPS-фикса.
        long nowRt = SystemClock.elapsedRealtime();
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            lastGpsFixAt = nowRt;
        } else {
            // НЕ GPS (network): отбрасываем, пока GPS-фикс свеж, а также точки
            // без accuracy или с accuracy хуже NETWORK_MAX_ACCURACY_M.
            boolean gpsAlive = (lastGpsFixAt != 0) && nowRt - lastGpsFixAt < GPS_SILENCE_MS;
            if (gpsAlive || !location.hasAccuracy()
                    || location.getAccuracy() > NETWORK_MAX_ACCURACY_M) return;
        }
        // продлеваем wakeLock раз в час (не на каждой точке)
        if (nowRt - wakeLockAt > WAKELOCK_RENEW_MS) renewWakeLock();

        // This is the same static lock as readAndClearPoints and clearPointsFile, so a line is
        // never appended halfway through a drain or a truncate.
        fileLock.lock();
        try {
            JSONObject point = new JSONObject();
            point.put("lat", location.getLatitude());
            point.put("lng", location.getLongitude());
            point.put("alt", location.hasAltitude() ? location.getAltitude() : JSONObject.NULL);
            point.put("speed", location.hasSpeed() ? location.getSpeed() : JSONObject.NULL);
            point.put("heading", location.hasBearing() ? location.getBearing() : JSONObject.NULL);
            // Written even without hasAccuracy; Location then reports 0.0. Network points reach
            // here only with accuracy set.
            point.put("accuracy", location.getAccuracy());
            point.put("time", location.getTime());

            // Writing to JSONL file
            File file = getPointsFile();
            // Append mode, one JSON object per line. The file is reopened for every point.
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(point.toString() + "\n");
            }
        } catch (Exception ignored) {
        } finally {
            fileLock.unlock();
        }
    }

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Дренаж: прочитать ВСЕ накопленные точки как JSON-массив и СРАЗУ ЖЕ очистить файл.
     * Безопасно от гонок с onLocationChanged (общая fileLock).
     */
    public static String readAndClearPoints(Context ctx) {
        File file = getPointsFile(ctx);
        // A missing file reads as an empty array and takes no lock.
        if (!file.exists()) return "[]";

        fileLock.lock();
        try {
            StringBuilder json = new StringBuilder();
            json.append("[");
            boolean first = true;
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.trim().isEmpty()) {
                        if (!first) json.append(",");
                        // Lines are joined as is, so the result is a valid array only if every
                        // line is a complete JSON object.
                        json.append(line.trim());
                        first = false;
                    }
                }
            } catch (Exception e) {
                // On a read error, "[]" is returned and the file is left untouched. The points
                // stay for the next drain.
                return "[]";
            }
            json.append("]");
            // очистка файла — в ТОМ ЖЕ захвате блокировки, что и чтение
            try { new FileWriter(file, false).close(); } catch (Exception ignored) {}
            return json.toString();
        } finally {
            fileLock.unlock();
        }
    }

    /** Только прочитать, НЕ стирая. */
    public static String peekPoints(Context ctx) {
        File file = getPointsFile(ctx);
        if (!file.exists()) return "[]";
        fileLock.lock();
        try {
            StringBuilder json = new StringBuilder();
            json.append("[");
            boolean first = true;
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.trim().isEmpty()) {
                        if (!first) json.append(",");
                        json.append(line.trim());
                        first = false;
                    }
                }
            } catch (Exception e) {
                return "[]";
            }
            json.append("]");
            return json.toString();
        } finally {
            fileLock.unlock();
        }
    }

    private void clearPointsFile() {
        fileLock.lock();
        try {
            File file = getPointsFile();
            // Opening without append truncates the file to zero length.
            new FileWriter(file, false).close();
        } catch (Exception ignored) {
        } finally {
            fileLock.unlock();
        }
    }

    private File getPointsFile() {
        return getPointsFile(this);
    }

    private static File getPointsFile(Context ctx) {
        return new File(ctx.getFilesDir(), "gps_points.jsonl");
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "GPS Трекер",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Запись GPS трека в фоне");
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification(String text) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Enduro Timing")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }
}
