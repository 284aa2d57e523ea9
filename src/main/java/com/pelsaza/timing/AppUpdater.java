package com.pelsaza.timing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Самообновление через IN-APP DOWNLOAD (без браузера): тап «Обновить» → приложение само
 * качает APK с сервера обновлений в filesDir/updates/ → проверяет пакет → сразу открывает
 * системный установщик по FileProvider.
 */
public class AppUpdater {

    // Единственный проверенный источник обновления.
    private static final String UPDATE_HOST = "app-updates.example";

    /**
     * Разрешён ли этот адрес для скачивания обновления. Принимаем ТОЛЬКО https и ТОЛЬКО
     * хост обновлений (без userinfo) — защита от редиректа на чужой сервер и подмены ссылки
     * на обновление. Проверяем и конечный URL после редиректов HttpURLConnection.
     */
    static boolean isAllowedUrl(String url) {
        if (url == null) return false;
        try {
            Uri u = Uri.parse(url);
            // The host must match exactly, so subdomains and lookalike hosts fail. A URL with
            // userinfo is rejected even when its host matches.
            return "https".equals(u.getScheme())
                    && UPDATE_HOST.equals(u.getHost())
                    && u.getUserInfo() == null;
        } catch (Exception e) { return false; }
    }

    public enum Status { IDLE, DOWNLOADING, INSTALLING, ERROR }

    /**
     * Volatile because the download thread writes these fields while callers read them from other
     * threads.
     */
    private static volatile Status   status    = Status.IDLE;
    private static volatile int      progress  = 0;      // 0..100
    private static volatile String   errorMsg  = "";
    // отметка старта текущей загрузки — чтобы не считать «вечным» скачиванием поток, который
    // умер, не сменив статус: по истечении таймаута startUpdate разрешает новую загрузку.
    private static volatile long     startedAt = 0;
    // The thread of the current download; while it runs, no second one writes the same files.
    private static volatile Thread   worker;
    /**
     * 180 000 ms = 3 minutes.
     */
    private static final long UPDATE_TIMEOUT_MS = 180_000L; // 3 минуты

    public static Status getStatus()  { return status; }
    public static int    getProgress(){ return progress; }
    public static String getError()   { return errorMsg; }

    /**
     * Скачивает APK с url в фоновом потоке и запускает установщик.
     */
    public static void startUpdate(Context ctx, String url) {
        final Context appCtx = ctx.getApplicationContext();
        // Безопасность: обновление — только с хоста обновлений по https. Иначе отказ.
        if (!isAllowedUrl(url)) {
            status = Status.ERROR;
            errorMsg = "Обновление разрешено только с app-updates.example";
            return;
        }
        // A call during a download is ignored while its thread runs, or within UPDATE_TIMEOUT_MS of
        // its start. IDLE, ERROR or INSTALLING always start a fresh download.
        if (status == Status.DOWNLOADING && ((worker != null && worker.isAlive())
                || System.currentTimeMillis() - startedAt < UPDATE_TIMEOUT_MS)) return;
        startedAt = System.currentTimeMillis();
        status   = Status.DOWNLOADING;
        progress = 0;
        errorMsg = "";

        worker = new Thread(() -> {
            File tmpFile = null;
            File finalFile = null;
            HttpURLConnection conn = null;
            try {
                File dir = new File(appCtx.getFilesDir(), "updates");
                if (!dir.exists()) dir.mkdirs();
                finalFile = new File(dir, "update.apk");
                // Partial data lives only under the .part name; update.apk is written only by the
                // rename after every check passes.
                tmpFile = new File(dir, "update.apk.part"); // качаем в .part, установка — уже проверенное APK
                if (tmpFile.exists()) tmpFile.delete();

                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(60000);
                conn.setInstanceFollowRedirects(true);
                // identity: отключаем gzip-сжатие при передаче — иначе getContentLength()
                // отдаёт сжатый размер, а не размер APK, и прогресс/проверка полноты ломаются.
                // Cache-Control: обходим возможный кеш — качаем свежую сборку, а не старую.
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.connect();

                // getResponseCode follows redirects, so getURL below returns the final address.
                // The host check comes before the status check, so a foreign server is refused
                // whatever code it answers with.
                int responseCode = conn.getResponseCode();
                // Защита по КОНЕЧНОМУ адресу после следования редиректам: если финал ушёл не на
                // хост обновлений по https — не качаем и не ставим.
                if (!isAllowedUrl(conn.getURL().toString())) {
                    throw new Exception("Файл обновления отдаёт чужой сервер — установка отменена");
                }
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("Сервер ответил " + responseCode + " вместо файла обновления");
                }
                // Сервер отдал HTML-страницу вместо APK — не путаем её с пакетом.
                String ct = conn.getContentType();
                if (ct != null && ct.toLowerCase().contains("text/html")) {
                    throw new Exception("Вместо пакета пришла веб-страница — попробуйте ещё раз");
                }

                // This is -1 when the length is unknown or above the int range. Then progress
                // stays 0, and the free-space and completeness checks are skipped.
                int totalSize = conn.getContentLength();

                // preflight по свободному месту: дёшево избежать скачивания заведомо-непомещающегося пакета.
                if (totalSize > 0) {
                    long usable = dir.getFreeSpace();
                    long reserve = 16L * 1024 * 1024; // с запасом под APK+запись
                    // Example: a 30 MB package needs 46 MB free.
                    if (usable < totalSize + reserve) {
                        throw new Exception("Не хватает места на телефоне: нужно "
                                + ((totalSize + reserve) / (1024 * 1024)) + " МБ, свободно "
                                + (usable / (1024 * 1024)) + " МБ. Освободите место и повторите.");
                    }
                }

                long downloaded = 0;
                try (InputStream in = conn.getInputStream();
                     FileOutputStream out = new FileOutputStream(tmpFile)) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                        downloaded += len;
                        // downloaded is a long, so downloaded * 100 cannot overflow. Example: 15
                        // MB of 30 MB gives 50.
                        if (totalSize > 0) progress = (int)(downloaded * 100 / totalSize);
                    }
                    out.flush();
                }
                conn.disconnect();

                // полнота: если известен Content-Length, загрузка обязана набрать ровно столько —
                // иначе сеть оборвалась и файл битый.
                if (totalSize > 0 && downloaded != totalSize) {
                    throw new Exception("Файл скачался не полностью (" + downloaded + " из " + totalSize + ")");
                }
                // структура: APK это ZIP, валидный файл не меньше 1 МБ и начинается с "PK\3\4".
                if (!looksLikeApk(tmpFile)) {
                    throw new Exception("Скачанный файл не похож на пакет приложения");
                }

                // ПРОВЕРКА ПАКЕТА до установки: одного размера/сигнатуры мало — если сервер подсунет
                // посторонний APK (другой package или версию ≤ установленной), ловим это здесь.
                checkPackage(appCtx, tmpFile);

                // всё проверено — переносим в целевое имя, дальше ставим оттуда.
                if (finalFile.exists()) finalFile.delete();
                // Both files are in the same directory, so this is a rename and not a copy.
                if (!tmpFile.renameTo(finalFile)) {
                    throw new Exception("Не удалось сохранить файл обновления");
                }

                // INSTALLING is set before the installer launch is posted to the main thread.
                status = Status.INSTALLING;
                progress = 100;

                // Запускаем установщик на главном потоке
                installApk(appCtx, finalFile);

            } catch (IOException e) {
                status = Status.ERROR;
                String msg = e.getMessage() != null ? e.getMessage() : "";
                // понятный текст про место — по сообщению об ошибке
                if (msg.toLowerCase().contains("space")) {
                    msg = "Не хватает места на телефоне — освободите место и повторите";
                } else if (msg.isEmpty()) {
                    msg = "Обрыв связи при скачивании";
                }
                errorMsg = msg;
                // стираем недокачанное — оно ни в каком виде не должно попасть на установку
                if (tmpFile != null && tmpFile.exists()) tmpFile.delete();
                // finalFile is named before any download, so a failure also deletes an update.apk
                // left by an earlier run.
                if (finalFile != null && finalFile.exists()) finalFile.delete();
            } catch (Exception e) {
                // Validation failures thrown above land here, and their messages are shown
                // unchanged.
                status = Status.ERROR;
                errorMsg = e.getMessage() != null ? e.getMessage() : "Неизвестная ошибка";
                if (tmpFile != null && tmpFile.exists()) tmpFile.delete();
                if (finalFile != null && finalFile.exists()) finalFile.delete();
            } finally {
                // A refusal before the body is read releases the connection here too.
                if (conn != null) conn.disconnect();
            }
        });
        worker.start();
    }

    /**
     * APK — это ZIP: валидный файл не меньше 1 МБ и всегда начинается с сигнатуры "PK\3\4".
     * Отсекает обрезанные/битые и явно не-APK загрузки ДО установки (дополняет проверку длины).
     */
    private static boolean looksLikeApk(File f) {
        // Anything under 1 MiB (1 048 576 bytes) is rejected before the header is read.
        if (f == null || !f.exists() || f.length() < 1_048_576L) return false;
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] sig = new byte[4];
            if (in.read(sig) != 4) return false;
            // 'P', 'K', 3, 4 is the ZIP local file header.
            return sig[0] == 'P' && sig[1] == 'K' && sig[2] == 3 && sig[3] == 4;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Проверяет скачанный пакет: тот же package, что сейчас запущен, и versionCode СТРОГО
     * больше установленного. Кидает Exception при несовпадении → на него же упадёт catch в
     * startUpdate и файл удалится.
     */
    private static void checkPackage(Context ctx, File apk) throws Exception {
        PackageManager pm = ctx.getPackageManager();
        // This is null when the file cannot be parsed as a package.
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (archive == null) {
            throw new Exception("Не удалось прочитать скачанный пакет");
        }
        String ourPkg = ctx.getPackageName();
        if (!ourPkg.equals(archive.packageName)) {
            throw new Exception("Скачанный пакет — другое приложение (" + archive.packageName + "), установка отменена");
        }
        PackageInfo installed = pm.getPackageInfo(ourPkg, 0);
        long archiveVer = versionOf(archive);
        long installedVer = versionOf(installed);
        // An equal versionCode is rejected, so re-downloading the installed build fails here.
        if (archiveVer <= installedVer) {
            throw new Exception("Скачанная версия (" + archiveVer + ") не новее установленной ("
                    + installedVer + ")");
        }
    }

    /** versionCode пакета, единообразно до и начиная с API 28. */
    private static long versionOf(PackageInfo pi) {
        // getLongVersionCode exists only from API 28; older systems have only the int versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
    }

    private static void installApk(Context ctx, File apkFile) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // Android 8+ требует явного разрешения "Install unknown apps" для приложения
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Without the permission the user is sent to settings and status becomes
                    // ERROR. The next "Update" downloads again.
                    if (!ctx.getPackageManager().canRequestPackageInstalls()) {
                        status = Status.ERROR;
                        errorMsg = "Разрешите установку обновлений из этого приложения и нажмите «Обновить» ещё раз";
                        Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + ctx.getPackageName()));
                        settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(settings);
                        return;
                    }
                }

                // The authority must match the FileProvider declared for this package, or this
                // throws and is caught below.
                Uri apkUri = FileProvider.getUriForFile(ctx,
                    ctx.getPackageName() + ".fileprovider", apkFile);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                // The installer reads the file through the content URI and needs this grant.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // NEW_TASK is required because ctx is the application context, not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);

                // IDLE as soon as the installer is shown; the outcome of the installation is not
                // tracked.
                status = Status.IDLE;

            } catch (Exception e) {
                status = Status.ERROR;
                errorMsg = e.getMessage() != null ? e.getMessage() : "Install failed";
            }
        });
    }

    /**
     * Clears state without stopping a running download thread, which keeps writing status and
     * progress.
     */
    public static void reset() {
        status   = Status.IDLE;
        progress = 0;
        errorMsg = "";
    }
}
