package com.pelsaza.timing;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Планирует геозапись после ПЕРЕЗАГРУЗКИ телефона ИЛИ ОБНОВЛЕНИЯ/переустановки
 * (BOOT_COMPLETED/QUICKBOOT_POWERON/MY_PACKAGE_REPLACED).
 *
 * Два пути:
 *  1) возобновление САМОЙ ЗАПИСИ, если флаг «идёт запись» сохранён —
 *     через 5 с будильник с mode=resume.
 *  2) старт по времени ещё впереди — заново взводим будильник на сохранённое startAt.
 *
 * Всё обёрнуто в try/catch — onReceive не имеет права упасть и стать причиной краша.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
            String action = intent != null ? intent.getAction() : null;
            if (action == null) return;
            // Only these three actions pass; QUICKBOOT_POWERON is a non-standard boot action sent
            // by some devices.
            if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                    && !"android.intent.action.QUICKBOOT_POWERON".equals(action)
                    && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

            // (1) флаг «идёт запись» пережил ребут → возобновить запись
            if (GpsTrackingService.isRecordingPersisted(ctx)) {
                Intent resume = new Intent(ctx, AlarmReceiver.class);
                resume.putExtra(AlarmReceiver.EXTRA_MODE, AlarmReceiver.MODE_RESUME);
                // Request code 7002 differs from the timed start's 7001, so the two alarms never
                // replace each other. Re-arming with the same code replaces the earlier alarm.
                PendingIntent pendingResume = PendingIntent.getBroadcast(ctx, 7002, resume,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                long resumeAt = System.currentTimeMillis() + 5_000L; // небольшая задержка после загрузки
                // From API 31, an exact alarm without the permission throws SecurityException, so
                // an inexact alarm is used instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms())
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, resumeAt, pendingResume);
                else
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, resumeAt, pendingResume);
            }

            // (2) взвести старт по времени
            long startAt = ctx.getSharedPreferences("enduro_start", Context.MODE_PRIVATE)
                    .getLong("startAt", 0);
            // A startAt of 0 (never saved), a past value, or one under a second away skips the
            // timed start. The resume alarm above is already set by this point.
            if (startAt <= System.currentTimeMillis() + 1000) return; // окна нет (или просрочилось)
            // No extras are sent, so AlarmReceiver takes the timed-start path.
            PendingIntent start = PendingIntent.getBroadcast(ctx, 7001,
                    new Intent(ctx, AlarmReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startAt, start);
                return;
            }
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startAt, start);
        } catch (Exception ignored) {
        }
    }
}
