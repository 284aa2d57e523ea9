package com.pelsaza.timing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * Будильник геозаписи. Один и тот же приёмник обслуживает два
 * сценария — разводит их {@link #EXTRA_MODE}:
 *
 * <ul>
 *   <li><b>старт по времени</b> (mode нет): запускаем геозапись в фоне
 *       с сохранённым raceId.</li>
 *   <li><b>возобновление</b> ({@link #MODE_RESUME}): возобновляем ТОЛЬКО если
 *       сохранён флаг активной геозаписи ({@link
 *       GpsTrackingService#isRecordingPersisted}) — иначе тихо выходим.</li>
 * </ul>
 */
public class AlarmReceiver extends BroadcastReceiver {

    static final String EXTRA_MODE = "mode";
    static final String MODE_RESUME = "resume";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
            // A null intent or a missing or different mode means the timed start; only the exact
            // "resume" extra selects the resume path.
            boolean resume = intent != null
                    && MODE_RESUME.equals(intent.getStringExtra(EXTRA_MODE));

            // Нет разрешения на геопозицию в фоне — ни стартовать, ни возобновлять
            // не можем. Один гейт на оба сценария (старт и resume).
            if (!GpsTrackingService.canStartNow(ctx)) {
                Log.w("EnduroGps", "будильник: нет разрешения на геопозицию в фоне — запись не начата");
                return;
            }

            // The permission gate runs first, so a resume without background location permission
            // logs the warning and does not reach the persisted-flag check.
            if (resume) {
                // возобновляем только сохранённую геозапись
                if (!GpsTrackingService.isRecordingPersisted(ctx)) return;
            }

            // The action tells the service which scenario fired; raceId is attached only for the
            // timed start.
            Intent svc = new Intent(ctx, GpsTrackingService.class);
            if (resume) {
                svc.setAction("RESTART");
            } else {
                svc.setAction("ALARM_START");
                SharedPreferences prefs =
                        ctx.getSharedPreferences("enduro_start", Context.MODE_PRIVATE);
                String rid = prefs.getString("raceId", null);
                // With no saved raceId the service still starts, just without the extra.
                if (rid != null) svc.putExtra("raceId", rid);
            }
            // ContextCompat falls back to startService below API 26.
            ContextCompat.startForegroundService(ctx, svc);
        } catch (Exception e) {
            // запуск не удался — только пишем в лог
            Log.w("EnduroGps", "будильник: запуск записи не удался: " + e);
        }
    }
}
