package com.pelsaza.timing;

import android.Manifest;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends BridgeActivity {
  private static final int PERMISSION_REQUEST = 1001;

  // ── NFC ──────────────────────────────────────────────────────
  // Поток NFC: страница ставит режим (startScan/startWrite), ОС при
  // поднесении метки отдаёт Tag в onNewIntent, а мы отвечаем в WebView
  // через evaluateJavascript('nativenfc' event).
  private static final String REMOTE = "https://racesite.example";
  // Офлайн-кеш: снимок /api/offline/bootstrap во внутреннем хранилище
  // приложения. Страница забирает его через NativeOffline.getCache().
  private static final String OFFLINE_FILE = "offline_bootstrap.json";
  // Как часто обновлять кеш, пока приложение открыто.
  private static final long OFFLINE_EVERY_MS = 5 * 60 * 1000L;
  // Повтор закачки — не чаще раза в минуту (кроме принудительного обновления).
  private static final long OFFLINE_MIN_GAP_MS = 60 * 1000L;
  // Задержка перед проверкой страницы после ошибки главного кадра.
  private static final long ERROR_CHECK_MS = 2500;
  private String nfcMode = null;      // "scan" | "write" | null (пауза)
  private String nfcWriteText = null; // текст для записи в режиме write
  // Запись на физическую метку занимает секунды: вторую операцию, пришедшую
  // до завершения первой, пропускаем, а не ставим в очередь.
  private final AtomicBoolean nfcWriting = new AtomicBoolean(false);
  // Все обращения к Tag — из этого потока.
  private final ExecutorService nfcIo = Executors.newSingleThreadExecutor();
  // Фоновое скачивание кеша — строго вне UI-потока.
  private final ExecutorService offlineIo = Executors.newSingleThreadExecutor();
  private final Handler offlineTimer = new Handler(Looper.getMainLooper());
  // Время последней попытки закачки: даёт дросселировать повторы.
  private volatile long offlineLastTry = 0;
  private final Runnable offlineTick = new Runnable() {
    @Override public void run() {
      refreshOfflineCache(false);
      // The chain re-posts itself after each run; it stops only when onPause or onDestroy removes
      // the callback.
      offlineTimer.postDelayed(this, OFFLINE_EVERY_MS);
    }
  };
  // Последний известный URL страницы — запасной ответ currentUrl(), если
  // спросить WebView не удалось.
  private volatile String lastKnownUrl = null;

  // Отложенная проверка после ошибки главного кадра: если страница так и не
  // собралась, показываем error.html с причиной и адресом в hash.
  private final Handler errorCheck =
    new Handler(Looper.getMainLooper());

  /**
   * This client handles errors from our own hosts after a delay and recovers from a renderer
   * crash. Every other case goes to BridgeWebViewClient.
   */
  private class SafeWebViewClient extends BridgeWebViewClient {
    private final Bridge bridge;

    SafeWebViewClient(Bridge bridge) {
      super(bridge);
      this.bridge = bridge;
    }
    // URL главного кадра, для которого ждёт проверка.
    private String pendingFailedUrl = null;

    @Override
    public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      lastKnownUrl = url;
      // Началась другая страница — проверку прежней ошибки отменяем.
      if (pendingFailedUrl != null && (url == null || !url.equals(pendingFailedUrl))) {
        errorCheck.removeCallbacksAndMessages(null);
        pendingFailedUrl = null;
      }
      // Навигация на недоверенный адрес сбрасывает режим NFC ещё до
      // отрисовки чужой страницы.
      if (url != null && !isTrustedUrl(url)) {
        // This runs at page start, before the foreign page can call the bridge.
        nfcMode = null;
        nfcWriteText = null;
      }
    }

    // Процесс рендерера умер: снимаем WebView из иерархии и пересоздаём Activity.
    @Override
    public boolean onRenderProcessGone(WebView view,
                                       android.webkit.RenderProcessGoneDetail detail) {
      // didCrash exists only from API 26; older devices log false.
      Log.e("EnduroWebView", "render process gone, crashed="
        + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail != null && detail.didCrash()));
      errorCheck.removeCallbacksAndMessages(null);
      pendingFailedUrl = null;
      try {
        // The dead WebView can no longer be used, so it is detached before recreate builds a new
        // one.
        if (view.getParent() instanceof android.view.ViewGroup) {
          ((android.view.ViewGroup) view.getParent()).removeView(view);
        }
      } catch (Throwable ignored) { }
      try {
        runOnUiThread(() -> MainActivity.this.recreate());
      } catch (Throwable t) {
        Log.e("EnduroWebView", "recreate failed: " + t);
      }
      // Returning true reports the crash as handled, so the app process is not killed along with
      // the renderer.
      return true;
    }

    // Сами обрабатываем только ошибки главного кадра наших доменов;
    // всё остальное уходит в super.
    private boolean isRemote(WebResourceRequest req) {
      // Subresource and iframe errors, and errors from other hosts, keep the default handling.
      if (req == null || !req.isForMainFrame()) return false;
      String host = req.getUrl() != null ? req.getUrl().getHost() : null;
      return host != null
        && (host.equals("racesite.example") || host.equals("app.racehost.example")
            || host.endsWith(".racehost.example"));
    }

    private void checkLater(WebView view, String failedUrl, String reason) {
      Log.w("EnduroOffline", "main frame error " + reason + " " + failedUrl);
      // One check at a time: a new error drops every callback queued on errorCheck, including
      // earlier retries.
      errorCheck.removeCallbacksAndMessages(null);
      pendingFailedUrl = failedUrl;
      scheduleCheck(view, failedUrl, reason, 1);
    }

    // tries — номер попытки; до ERROR_CHECK_MAX_TRIES ждём, пока страница
    // догрузится, с шагом ERROR_CHECK_MS.
    private static final int ERROR_CHECK_MAX_TRIES = 3;

    private void scheduleCheck(WebView view, String failedUrl, String reason, int tries) {
      errorCheck.postDelayed(() -> {
        try {
          // pendingFailedUrl is only read and written on the main thread. A newer error or page
          // start replaces or clears it, which cancels this check.
          if (!failedUrl.equals(pendingFailedUrl)) return; // проверка устарела
          String url = view.getUrl();
          // This checks at 2.5, 5 and 7.5 s after the error. If the WebView is still on another
          // URL or not fully loaded after the third try, the current page is left as it is.
          if (!failedUrl.equals(url) || view.getProgress() < 100) {
            if (tries < ERROR_CHECK_MAX_TRIES) {
              scheduleCheck(view, failedUrl, reason, tries + 1);
              return;
            }
            Log.i("EnduroOffline", "error check gave up: url=" + url
              + " progress=" + view.getProgress());
            pendingFailedUrl = null;
            return;
          }
          // Признаки собранной страницы: __next_f, #__next или собственная
          // страница «Нет интернета».
          view.evaluateJavascript(
            "(function(){try{return (typeof self.__next_f!=='undefined'||!!document.getElementById('__next')||document.title==='Нет интернета')?'ok':'bad'}catch(e){return 'bad'}})()",
            value -> {
              if (!failedUrl.equals(pendingFailedUrl)) return;
              pendingFailedUrl = null;
              // evaluateJavascript hands back a JSON-encoded result, so the string 'ok' arrives
              // with its quotes.
              if ("\"ok\"".equals(value)) {
                Log.i("EnduroOffline", "page served despite error, keep it");
                return;
              }
              String err = bridge.getErrorUrl();
              if (err != null) {
                // The reason and the failed URL travel in the hash, each URI-encoded, so "&" or
                // "#" inside them cannot split the fields.
                view.loadUrl(err + "#err=" + Uri.encode(reason)
                  + "&u=" + Uri.encode(failedUrl));
              }
            });
        } catch (Throwable t) {
          // If anything in the check throws, this falls back to the bare error page with no hash.
          pendingFailedUrl = null;
          String err = bridge.getErrorUrl();
          if (err != null) view.loadUrl(err);
        }
      }, ERROR_CHECK_MS);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
      if (!isRemote(req)) { super.onReceivedError(view, req, error); return; }
      // The reason is the error code followed by its description, or "?" when no error object is
      // given.
      String reason = error != null ? (error.getErrorCode() + " " + error.getDescription()) : "?";
      checkLater(view, req.getUrl().toString(), reason);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse resp) {
      if (!isRemote(req)) { super.onReceivedHttpError(view, req, resp); return; }
      // For example "HTTP 503", or "HTTP ?" without a response.
      String reason = "HTTP " + (resp != null ? resp.getStatusCode() : "?");
      checkLater(view, req.getUrl().toString(), reason);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Разрешения просим сразу при старте приложения.
    requestAllPermissions();

    WebView webView = getBridge().getWebView();
    webView.getSettings().setGeolocationEnabled(true);
    // Мосты для страницы: GPS, NFC и офлайн-кеш.
    webView.addJavascriptInterface(new GpsBridge(this), "NativeGps");
    webView.addJavascriptInterface(new NfcBridge(), "NativeNfc");
    webView.addJavascriptInterface(new OfflineBridge(), "NativeOffline");

    // Свой клиент: отложенная проверка ошибок и восстановление после
    // падения рендерера.
    getBridge().setWebViewClient(new SafeWebViewClient(getBridge()));

    nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    // SINGLE_TOP sends tags to onNewIntent of this instance instead of a new Activity. On Android
    // 12+ the intent must be mutable so the system can add the tag extras.
    nfcPendingIntent = PendingIntent.getActivity(this, 0,
      new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        : PendingIntent.FLAG_UPDATE_CURRENT);

    webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
      try {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);

        // Если сервер не передал MIME-тип, ставим универсальный
        if (mimeType == null || mimeType.isEmpty()) {
          mimeType = "application/octet-stream";
        }

        // Прокидываем cookies для авторизации
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null && !cookies.isEmpty()) {
          request.addRequestHeader("Cookie", cookies);
        }
        // Прокидываем User-Agent
        if (userAgent != null && !userAgent.isEmpty()) {
          request.addRequestHeader("User-Agent", userAgent);
        }

        // Настройка уведомления
        request.setTitle(fileName);
        request.setDescription("Скачивание файла...");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // Настройка места сохранения (делегируем хелперу для прохождения API 29+ Scoped Storage)
        setDownloadDestination(this, request, fileName);
        request.setMimeType(mimeType);

        // Разрешаем медиасканеру проиндексировать файл, если это аудио/видео/картинка
        request.allowScanningByMediaScanner();

        // Запускаем загрузку
        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(request);

        Toast.makeText(MainActivity.this, "Скачивание началось...", Toast.LENGTH_SHORT).show();
      } catch (Exception e) {
        Toast.makeText(MainActivity.this, "Ошибка скачивания: " + e.getMessage(), Toast.LENGTH_LONG).show();
      }
    });
  }

  // Вспомогательный метод для задания пути сохранения с учетом версии Android
  static void setDownloadDestination(Context context, DownloadManager.Request request, String fileName) {
    // Android 10+ saves to the shared Downloads folder. Older versions save to the app's own
    // external Downloads directory.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Для Android 10 и выше (Scoped Storage)
      // Сохранит файл в общую папку: /storage/emulated/0/Download/
      request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
    } else {
      // Для Android 9 и ниже
      request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    enableNfcDispatch();
    // Кеш держим свежим, пока приложение на экране, — чтобы при потере
    // сети немедленно был актуальный снимок.
    offlineTimer.removeCallbacks(offlineTick);
    // The first refresh runs 3 s after resume and then every 5 minutes. Removing the callbacks
    // first keeps repeated resumes from starting a second chain.
    offlineTimer.postDelayed(offlineTick, 3000);
  }

  @Override
  public void onPause() {
    super.onPause();
    offlineTimer.removeCallbacks(offlineTick);
    if (nfcAdapter != null) {
      try { nfcAdapter.disableForegroundDispatch(this); } catch (Exception ignored) {}
    }
  }

  // ════════════════════════════════════════════════════════════
  //  NFC
  // ════════════════════════════════════════════════════════════

  private NfcAdapter nfcAdapter;
  private PendingIntent nfcPendingIntent;

  private void enableNfcDispatch() {
    if (nfcAdapter == null) return;
    try {
      // With null filters and tech lists, every tag is delivered while the Activity is in the
      // foreground.
      nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
    } catch (Exception ignored) {}
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Сбой в super.onNewIntent не должен помешать обработке метки.
    try { super.onNewIntent(intent); } catch (Throwable t) { }
    // setIntent makes getIntent return the tag intent instead of the launch intent.
    setIntent(intent);
    handleNfcIntent(intent);
  }

  private void handleNfcIntent(Intent intent) {
    // Without a mode set by the page, tags are ignored and no event is sent.
    if (intent == null || nfcMode == null) return;
    String action = intent.getAction();
    if (action == null) return;
    if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
        && !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
        && !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) return;
    Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    if (tag == null) { emit("error", null, "Метка не прочитана"); return; }
    // Снимок режима и текста на момент диспатча — дальше JS может их сменить,
    // а операция должна отработать по адресованному ей запросу.
    String mode = nfcMode;
    String writeText = nfcWriteText;
    // Запись уже идёт — новую пропускаем.
    if ("write".equals(mode) && !nfcWriting.compareAndSet(false, true)) {
      return;
    }
    nfcIo.execute(() -> {
      try {
        if ("write".equals(mode)) {
          writeTag(tag, writeText);
        } else if ("scan".equals(mode)) {
          readTag(intent, tag);
        }
      } catch (Throwable t) {
        emit("error", null, "Ошибка NFC: " + t);
      } finally {
        // This releases the flag only for write, because only write mode acquired it.
        if ("write".equals(mode)) nfcWriting.set(false);
      }
    });
  }

  @Override
  public void onDestroy() {
    // shutdownNow interrupts a tag operation or download that is still running.
    nfcIo.shutdownNow();
    offlineTimer.removeCallbacks(offlineTick);
    errorCheck.removeCallbacksAndMessages(null);
    offlineIo.shutdownNow();
    super.onDestroy();
  }

  private static void closeQuietly(TagTechnology tech) {
    if (tech == null) return;
    try { tech.close(); } catch (Exception ignored) {}
  }

  private void writeDone(String requested, String text) {
    // A successful write clears the mode, so each startWrite writes at most one tag. Scan mode
    // stays on after a read until stop or an untrusted navigation. A startScan or startWrite made
    // while the tag was written is a newer request (another String, even for the same text) and
    // stays.
    if ("write".equals(nfcMode) && nfcWriteText == requested) {
      nfcMode = null;
      nfcWriteText = null;
    }
    emit("written", text, null);
  }

  // Одна попытка записи NDEF-сообщения через Ndef.
  private void writeNdefOnce(Tag tag, NdefMessage msg) throws Exception {
    Ndef ndef = Ndef.get(tag);
    if (ndef == null) throw new Exception("NDEF недоступен");
    try {
      ndef.connect();
      ndef.writeNdefMessage(msg);
    } finally {
      closeQuietly(ndef);
    }
  }

  private void writeTag(Tag tag, String text) {
    String requested = text;
    // A null text writes an empty text record instead of failing.
    if (text == null) text = "";
    try {
      // The language code is fixed at "en", so firstText skips two bytes after the status byte
      // when reading these records back.
      NdefRecord rec = NdefRecord.createTextRecord("en", text);
      NdefMessage msg = new NdefMessage(new NdefRecord[]{rec});

      Ndef ndef = Ndef.get(tag);
      if (ndef != null) {
        int max = ndef.getMaxSize();
        // This rejects an oversized message before connecting, so the tag is left untouched.
        if (max < msg.toByteArray().length) {
          emit("error", null, "Метка слишком мала: " + max + " байт");
          return;
        }
        try {
          writeNdefOnce(tag, msg);
          writeDone(requested, text);
        } catch (Exception ndefErr) {
          // A second attempt is made only when the tag reports itself writable. A read-only tag
          // fails at once.
          if (!ndefWritable(tag)) {
            emit("error", null, "Метка защищена от записи. " + tagDiagnostics(tag));
          } else {
            // Метка доступна для записи — вторая попытка.
            try {
              writeNdefOnce(tag, msg);
              writeDone(requested, text);
            } catch (Exception retryErr) {
              emit("error", null, "Не удалось записать: " + ndefErr.getMessage() + ". " + tagDiagnostics(tag));
            }
          }
        }
        // Once Ndef is available, formatting is never tried, even if both attempts fail.
        return;
      }

      // An unformatted tag gets the message written as part of formatting. Failures here reach the
      // outer catch.
      NdefFormatable fmt = NdefFormatable.get(tag);
      if (fmt != null) {
        try {
          fmt.connect();
          fmt.format(msg);
        } finally {
          closeQuietly(fmt);
        }
        writeDone(requested, text);
        return;
      }

      emit("error", null, "Несовместимая метка. " + tagDiagnostics(tag));
    } catch (Exception e) {
      emit("error", null, "Ошибка записи: " + e.getMessage());
    }
  }

  // Номер ищем по очереди: NDEF из интента, свежее чтение NDEF, bib:NNN в
  // записях, сырые страницы метки. Не нашли — ошибка с диагностикой.
  private void readTag(Intent intent, Tag tag) {
    NdefMessage msg = null;
    try {
      Parcelable[] raw = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
      // Only the first NDEF message from the intent is considered.
      if (raw != null && raw.length > 0) msg = (NdefMessage) raw[0];
    } catch (Exception ignored) {}
    String text = null;
    try { text = firstText(msg); } catch (Exception ignored) {}
    if (text == null) {
      NdefMessage fresh = readNdef(tag);
      if (fresh != null) {
        try { text = firstText(fresh); } catch (Exception ignored) {}
        // The freshly read message replaces the intent's one, so bibFromRecords searches the newer
        // data.
        msg = fresh;
      }
    }
    // Text from the first text record is returned as-is without any bib check. The bib pattern is
    // only searched when no text record was found.
    if (text == null) text = bibFromRecords(msg);
    if (text == null) { try { text = rawBibFromTag(tag); } catch (Exception ignored) {} }
    if (text == null) { emit("error", null, "Метка пустая — на ней нет номера. " + tagDiagnostics(tag)); return; }
    emit("read", text, null);
  }

  private NdefMessage readNdef(Tag tag) {
    Ndef ndef = null;
    try {
      ndef = Ndef.get(tag);
      if (ndef == null) return null;
      ndef.connect();
      return ndef.getNdefMessage();
    } catch (Exception e) {
      return null;
    } finally {
      closeQuietly(ndef);
    }
  }

  private boolean ndefWritable(Tag tag) {
    try {
      Ndef ndef = Ndef.get(tag);
      if (ndef == null) return false;
      boolean writable = ndef.isWritable();
      closeQuietly(ndef);
      return writable;
    } catch (Exception e) {
      return false;
    }
  }

  // Номер в виде bib:NNN в payload любой записи.
  private String bibFromRecords(NdefMessage msg) {
    if (msg == null) return null;
    try {
      for (NdefRecord rec : msg.getRecords()) {
        String bib = bibFromBytes(rec.getPayload());
        if (bib != null) return bib;
      }
    } catch (Exception ignored) {}
    return null;
  }

  /**
   * Поиск bib:NNN в сырых страницах 4..39: сначала через MifareUltralight,
   * затем командой READ (0x30) через NfcA. Чтение обрывается на первой
   * недоступной странице, прочитанное до неё всё равно разбирается.
   */
  private String rawBibFromTag(Tag tag) {
    MifareUltralight ul = null;
    try {
      ul = MifareUltralight.get(tag);
      if (ul != null) {
        ul.connect();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Each readPages call returns four pages (16 bytes), so reads at pages 4, 8, ..., 36 cover
        // pages 4..39 in at most nine calls, or 144 bytes.
        for (int page = 4; page <= 36; page += 4) {
          try {
            bos.write(ul.readPages(page));
          } catch (Exception e) {
            break;
          }
        }
        String bib = bibFromBytes(bos.toByteArray());
        if (bib != null) return bib;
      }
    } catch (Exception ignored) {
    } finally {
      closeQuietly(ul);
    }
    NfcA nfcA = null;
    try {
      nfcA = NfcA.get(tag);
      if (nfcA == null) return null;
      nfcA.connect();
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      for (int page = 4; page <= 36; page += 4) {
        try {
          // READ (0x30) with a start page also returns four pages, so this loop reads the same
          // 144-byte window as the MifareUltralight loop above.
          bos.write(nfcA.transceive(new byte[]{0x30, (byte) page}));
        } catch (Exception e) {
          break;
        }
      }
      return bibFromBytes(bos.toByteArray());
    } catch (Exception e) {
      return null;
    } finally {
      closeQuietly(nfcA);
    }
  }

  // Первое вхождение bib:NNN без учёта регистра.
  private String bibFromBytes(byte[] raw) {
    if (raw == null || raw.length == 0) return null;
    // ISO-8859-1 maps every byte to exactly one char, so no byte can fail to decode and the ASCII
    // text "bib:" matches wherever it sits among binary bytes.
    String s = new String(raw, StandardCharsets.ISO_8859_1);
    // This takes the first match and at most six digits: "BIB:1234567" yields "bib:123456". The
    // prefix is always returned in lower case.
    Matcher m = Pattern.compile("bib:(\\d{1,6})", Pattern.CASE_INSENSITIVE).matcher(s);
    if (m.find()) return "bib:" + m.group(1);
    return null;
  }

  private String tagDiagnostics(Tag tag) {
    StringBuilder out = new StringBuilder();
    try {
      out.append("Тип: ");
      String[] tech = tag.getTechList();
      for (int i = 0; i < tech.length; i++) {
        String name = tech[i];
        // This keeps only the simple class name, for example "android.nfc.tech.NfcA" becomes
        // "NfcA".
        out.append(name.substring(name.lastIndexOf('.') + 1));
        if (i < tech.length - 1) out.append("/");
      }
      Ndef ndef = Ndef.get(tag);
      if (ndef == null) {
        out.append("; NDEF не поддерживается");
      } else {
        out.append("; NDEF ").append(ndef.getType())
          .append(", ёмкость ").append(ndef.getMaxSize()).append(" Б")
          .append(ndef.isWritable() ? ", пишется" : ", только чтение");
        try {
          // Connecting performs tag I/O; every caller runs on nfcIo.
          ndef.connect();
          NdefMessage msg = ndef.getNdefMessage();
          out.append(msg == null ? ", записей нет" : ", записей " + msg.getRecords().length);
        } catch (Exception e) {
          out.append(", прочитать не удалось");
        } finally {
          closeQuietly(ndef);
        }
      }
    } catch (Exception e) {
      out.append("не распознана");
    }
    return out.toString();
  }

  private String firstText(NdefMessage msg) {
    if (msg == null) return null;
    for (NdefRecord rec : msg.getRecords()) {
      if (rec.getTnf() == NdefRecord.TNF_WELL_KNOWN
          && Arrays.equals(rec.getType(), NdefRecord.RTD_TEXT)) {
        byte[] p = rec.getPayload();
        if (p.length == 0) continue;
        // The first payload byte is the text-record status byte: its low six bits give the length
        // of the language code and bit 7 selects UTF-16. For example, payload 02 'e' 'n' 'H' 'i'
        // gives langLen 2, so the text starts at offset 3 with length 5-1-2 = 2, which is "Hi".
        int langLen = p[0] & 0x3F;
        boolean utf16 = (p[0] & 0x80) != 0;
        try {
          return new String(p, 1 + langLen, p.length - 1 - langLen,
            utf16 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
        } catch (Exception e) {
          return null;
        }
      }
    }
    return null;
  }

  // event: "read" / "written" / "error"; text — прочитанный или записанный
  // текст; message — причина ошибки.
  private void emit(String event, String text, String message) {
    String detail = "{\"event\":" + jsStr(event)
      + ",\"text\":" + jsStr(text)
      + ",\"message\":" + jsStr(message) + "}";
    runOnUiThread(() -> {
      try {
        WebView wv = getBridge().getWebView();
        // События NFC уходят только на доверенную страницу.
        if (!isTrustedUrl(wv.getUrl())) return;
        wv.evaluateJavascript(
          "window.dispatchEvent(new CustomEvent('nativenfc',{detail:" + detail + "}));", null);
      } catch (Exception ignored) {
      }
    });
  }

  /**
   * This builds a quoted JSON/JS string literal. A null input gives the bare literal null.
   */
  private static String jsStr(String s) {
    if (s == null) return "null";
    StringBuilder b = new StringBuilder("\"");
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      switch (ch) {
        case '\\': b.append("\\\\"); break;
        case '"': b.append("\\\""); break;
        case '\n': b.append("\\n"); break;
        case '\r': b.append("\\r"); break;
        case '\t': b.append("\\t"); break;
        default:
          if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
          else b.append(ch);
      }
    }
    return b.append('"').toString();
  }

  // ════════════════════════════════════════════════════════════
  //  Офлайн-кеш (канал NativeOffline)
  // ════════════════════════════════════════════════════════════

  // Значение cookie сайта из CookieManager WebView.
  private static String siteCookie(String name) {
    try {
      String all = CookieManager.getInstance().getCookie(REMOTE);
      if (all == null) return null;
      // Matching on name + "=" keeps "auth_token" from matching a cookie such as "auth_token2".
      // Values are URL-decoded, so "a%3Db" becomes "a=b".
      for (String part : all.split(";")) {
        String p = part.trim();
        if (p.startsWith(name + "=")) {
          return java.net.URLDecoder.decode(p.substring(name.length() + 1), "UTF-8");
        }
      }
    } catch (Throwable ignored) { }
    return null;
  }

  // Снимок bootstrap в файл. Вызывается по таймеру, пока приложение открыто,
  // и по запросу страницы. Авторизация — cookie сайта auth_token и auth_sig.
  private void refreshOfflineCache(boolean force) {
    long now = System.currentTimeMillis();
    // The time is recorded before the download runs, so a failed attempt also blocks retries for a
    // minute. Example: after a tick at 0 s, a non-forced call at 30 s is skipped, but refresh()
    // still runs.
    if (!force && now - offlineLastTry < OFFLINE_MIN_GAP_MS) return;
    offlineLastTry = now;
    // After onDestroy the executor rejects new tasks; the outer catch swallows that.
    try {
      offlineIo.execute(() -> {
        HttpURLConnection http = null;
        try {
          String token = siteCookie("auth_token");
          if (token == null || token.isEmpty()) {
            // Без сессии сайта старый снимок удаляем.
            dropOfflineCache();
            Log.i("EnduroOffline", "нет сессии сайта — пропуск");
            return;
          }
          String sig = siteCookie("auth_sig");
          http = (HttpURLConnection) new URL(
                  REMOTE + "/api/offline/bootstrap").openConnection();
          http.setConnectTimeout(15000);
          http.setReadTimeout(30000);
          http.setUseCaches(false);
          http.setRequestProperty("x-auth-token", token);
          if (sig != null) http.setRequestProperty("x-auth-sig", sig);
          int code = http.getResponseCode();
          // Only 401 deletes the snapshot. Other non-200 codes and network errors keep the
          // previous copy.
          if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // Сессия сайта отозвана — копию удаляем.
            dropOfflineCache();
            Log.w("EnduroOffline", "bootstrap 401 — копия удалена");
            return;
          }
          if (code != HttpURLConnection.HTTP_OK) {
            Log.w("EnduroOffline", "bootstrap HTTP " + code);
            return;
          }
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          try (java.io.InputStream in = http.getInputStream()) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
          }
          String data = bos.toString("UTF-8");
          // Минимальная проверка целостности: тело должно выглядеть как
          // bootstrap, иначе кеш не перезаписывается.
          if (!data.startsWith("{") || !data.contains("\"events\"")) {
            return;
          }
          // data is inserted without escaping, so the check above is all that keeps the wrapper
          // parseable as JSON.
          String wrapped = "{\"savedAt\":" + System.currentTimeMillis()
            + ",\"token\":" + jsStr(token)
            + ",\"sig\":" + jsStr(sig)
            + ",\"data\":" + data + "}";
          // Запись через временный файл и переименование.
          java.io.File dir = getFilesDir();
          java.io.File tmp = new java.io.File(dir, OFFLINE_FILE + ".tmp");
          try (java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
            out.write(wrapped.getBytes(StandardCharsets.UTF_8));
          }
          // Writing to a temporary file first means readers see either the old file or the
          // complete new one. If the rename fails, the old snapshot stays and the temporary file
          // is removed.
          if (!tmp.renameTo(new java.io.File(dir, OFFLINE_FILE))) {
            tmp.delete();
          }
          Log.i("EnduroOffline", "гонки скачаны, байт: " + data.length());
        } catch (Throwable err) {
          Log.w("EnduroOffline", "закачка не удалась: " + err);
        } finally {
          if (http != null) http.disconnect();
        }
      });
    } catch (Throwable ignored) { }
  }

  // Удаляет офлайн-копию.
  private void dropOfflineCache() {
    try { new java.io.File(getFilesDir(), OFFLINE_FILE).delete(); } catch (Throwable ignored) { }
  }

  // URL текущей страницы. Вне главного потока спрашиваем WebView через
  // UI-поток с таймаутом 2 с; нет ответа — отдаём последний известный URL.
  private String currentUrl() {
    // JavascriptInterface methods run off the main thread, so they take the latch path below. The
    // main thread reads the WebView directly.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      try { return lastKnownUrl = getBridge().getWebView().getUrl(); }
      catch (Throwable t) { return lastKnownUrl; }
    }
    // A one-element array carries the result out of the lambda.
    String[] box = {null};
    java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
    runOnUiThread(() -> {
      try { box[0] = getBridge().getWebView().getUrl(); }
      catch (Throwable ignored) { }
      done.countDown();
    });
    boolean ok = false;
    try { ok = done.await(2, java.util.concurrent.TimeUnit.SECONDS); }
    catch (InterruptedException ignored) { }
    // On timeout or interrupt, the answer is the last URL seen, which may be stale.
    if (!ok) return lastKnownUrl;
    lastKnownUrl = box[0];
    return box[0];
  }

  // Доверяем только https на своих доменах и на localhost.
  static boolean isTrustedUrl(String url) {
    if (url == null) return false;
    try {
      Uri u = Uri.parse(url);
      String host = u.getHost();
      // Only an exact host match over https is trusted. Subdomains of racehost.example are not,
      // even though isRemote handles their errors.
      return "https".equals(u.getScheme())
        && ("racesite.example".equals(host) || "app.racehost.example".equals(host)
            || "localhost".equals(host));
    } catch (Throwable t) {
      return false;
    }
  }

  // Вызовы мостов с недоверенных страниц отклоняются.
  boolean bridgeCallAllowed() {
    boolean ok = isTrustedUrl(currentUrl());
    if (!ok) Log.w("EnduroBridge", "вызов моста с чужой страницы отклонён");
    return ok;
  }

  // Офлайн-кеш отдаётся только локальной странице (localhost).
  private boolean fromLocalPage() {
    String url = currentUrl();
    if (url == null) return false;
    Uri u = Uri.parse(url);
    return "localhost".equals(u.getHost());
  }

  // ── Офлайн-мост NativeOffline ──
  private class OfflineBridge {
    @JavascriptInterface
    public String getCache() {
      // Только для локальной страницы; нет файла или ошибка — пустая строка.
      if (!fromLocalPage()) return "";
      try {
        java.io.File f = new java.io.File(getFilesDir(), OFFLINE_FILE);
        if (!f.exists()) return "";
        // The whole file is read into one array sized from its length. A short read ends the loop
        // early.
        byte[] b = new byte[(int) f.length()];
        java.io.FileInputStream in = new java.io.FileInputStream(f);
        try {
          int done = 0, n;
          while (done < b.length && (n = in.read(b, done, b.length - done)) > 0) done += n;
        } finally { in.close(); }
        return new String(b, StandardCharsets.UTF_8);
      } catch (Throwable t) {
        return "";
      }
    }

    @JavascriptInterface
    public void refresh() {
      // Принудительная закачка — только с доверенной страницы.
      if (!bridgeCallAllowed()) return;
      refreshOfflineCache(true);
    }
  }

  private class NfcBridge {
    @JavascriptInterface
    public boolean isSupported() {
      if (!bridgeCallAllowed()) return false;
      return nfcAdapter != null && nfcAdapter.isEnabled();
    }
    @JavascriptInterface
    public void startScan() {
      if (!bridgeCallAllowed()) return;
      nfcMode = "scan";
      nfcWriteText = null;
      // enableForegroundDispatch must run on the main thread, while bridge methods are called off
      // it.
      runOnUiThread(MainActivity.this::enableNfcDispatch);
    }
    @JavascriptInterface
    public void startWrite(String text) {
      if (!bridgeCallAllowed()) return;
      nfcMode = "write";
      nfcWriteText = text;
      runOnUiThread(MainActivity.this::enableNfcDispatch);
    }
    @JavascriptInterface
    public void stop() {
      if (!bridgeCallAllowed()) return;
      // Dispatch stays enabled; later tags still arrive but are dropped because nfcMode is null.
      nfcMode = null;
      nfcWriteText = null;
    }
  }

  private void requestAllPermissions() {
    List<String> perms = new ArrayList<>();

    // FINE + COARSE запрашиваются вместе.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
      perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
      perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
              != PackageManager.PERMISSION_GRANTED) {
      perms.add(Manifest.permission.POST_NOTIFICATIONS);
    }

    if (!perms.isEmpty()) {
      // Only this request code leads on to the background-location step. The result for 1002 is
      // ignored.
      ActivityCompat.requestPermissions(this, perms.toArray(new String[0]), PERMISSION_REQUEST);
    } else {
      // Foreground-геолокация уже выдана — можно сразу запросить "Allow all time".
      requestBackgroundLocationIfNeeded();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Фоновую геолокацию запрашиваем только после ответа на основной запрос.
    if (requestCode == PERMISSION_REQUEST) {
      requestBackgroundLocationIfNeeded();
    }
  }

  private void requestBackgroundLocationIfNeeded() {
    // Background location is requested only on Android 10+ and only after fine location is
    // granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
              == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
              != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this,
              new String[]{ Manifest.permission.ACCESS_BACKGROUND_LOCATION }, 1002);
    }
  }
}
