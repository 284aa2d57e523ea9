/*
 * Runs HostsServer on port 443 with a TLS keystore and three files it reads: accepted session
 * tokens, the bootstrap reply and a folder of update files. Update tests build real APKs with aapt
 * into that folder, start installUpdate through GpsBridge and poll its status until it leaves
 * downloading and installing. They then check either the installer intent or an error with no file
 * left. Offline tests sign in through race-site cookies and call NativeOffline's refresh and
 * getCache to see the snapshot saved, kept, replaced or dropped as the server's files change.
 */
package com.pelsaza.timing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.CookieManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standins.HostsServer;

/** J7 in-app update, J8 file download and J12 offline cache, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
  private static final String UPDATES = "https://app-updates.example/";
  /**
   * Each test gets fresh files, so one test's session, bootstrap or updates cannot reach the next.
   */
  @Rule public final TemporaryFolder dir = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  private Path sessions, bootstrap, updates;
  private HostsServer server;
  private AppHost host;
  private GpsBridge page;

  @Before
  public void start() throws Exception {
    sessions = dir.newFile("sessions").toPath();
    // Only a path here, not a file, so a test can leave the bootstrap reply out or delete it
    // later.
    bootstrap = dir.getRoot().toPath().resolve("bootstrap.json");
    updates = dir.newFolder("updates").toPath();
    server = new HostsServer(Path.of("target/stub-tls/server.p12"), "changeit", sessions, bootstrap, updates, 443);
    // CookieManager is a singleton, so a sign-in from an earlier test is cleared before launch.
    CookieManager.getInstance().removeAllCookies(null);
    host = new AppHost().at("https://localhost/");
    page = host.gps();
  }

  @After
  public void stop() {
    server.stop();
  }

  /**
   * Up to 1000 tries of 10 ms, about 10 s, idling the main looper each time so posted callbacks
   * run.
   */
  private static void await(BooleanSupplier done) throws Exception {
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  /** An APK made by aapt, served by the update host under this name. */
  private void apk(String name, String pkg, int versionCode, int assetBytes) throws Exception {
    File work = dir.newFolder();
    Path manifest = work.toPath().resolve("AndroidManifest.xml");
    // versionName is the versionCode plus ".0", so code 2 gives "2.0".
    Files.writeString(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
        + pkg + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionCode + ".0\"/>");
    Path assets = Files.createDirectory(work.toPath().resolve("assets"));
    byte[] data = new byte[assetBytes];
    // Seeding by versionCode gives the same asset bytes for the same version, and assetBytes sets
    // the package's size.
    new Random(versionCode).nextBytes(data);
    Files.write(assets.resolve("track.bin"), data);
    // aapt must be on the path and the framework resources at this location; a non-zero exit fails
    // the test.
    Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(), "-A", assets.toString(),
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", updates.resolve(name).toString())
        .inheritIO().start();
    assertEquals(0, aapt.waitFor());
  }

  private JSONObject update(String url) throws Exception {
    page.installUpdate(url);
    // Neither downloading nor installing means the update has ended, in success or error.
    await(() -> !page.getUpdateStatus().contains("\"downloading\"") && !page.getUpdateStatus().contains("\"installing\""));
    return new JSONObject(page.getUpdateStatus());
  }

  private boolean updateFileLeft() {
    File dir = new File(app.getFilesDir(), "updates");
    // The .part name covers a download stopped before it was finished.
    return new File(dir, "update.apk").exists() || new File(dir, "update.apk.part").exists();
  }

  @Test
  public void updateIsDownloadedCheckedAndInstalled() throws Exception {
    apk("update.apk", "com.pelsaza.timing", 2, 1_200_000);
    // With install permission granted, the installer opens and the status goes back to idle.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    assertEquals("idle", update(UPDATES + "update.apk").getString("status"));
    Intent installer = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    // The APK is handed over as a content URI through the app's file provider, under updates/.
    assertEquals("content://com.pelsaza.timing.fileprovider/updates/update.apk", installer.getDataString());
    assertEquals("application/vnd.android.package-archive", installer.getType());
  }

  @Test
  public void updateWaitsForTheInstallPermission() throws Exception {
    apk("update.apk", "com.pelsaza.timing", 2, 1_200_000);
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    JSONObject status = update(UPDATES + "update.apk");
    assertEquals("error", status.getString("status"));
    assertTrue(status.getString("error").startsWith("Разрешите установку обновлений"));
    // Without the permission the update stops with an error and opens the unknown-sources settings
    // screen.
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
  }

  private void assertRefused(String url, String message) throws Exception {
    JSONObject status = update(url);
    assertEquals(url, "error", status.getString("status"));
    assertTrue(status.getString("error"), status.getString("error").startsWith(message));
    assertFalse(url, updateFileLeft());
  }

  @Test
  public void refusedDownloadsEndInErrorWithNoFileLeft() throws Exception {
    apk("small.apk", "com.pelsaza.timing", 3, 100_000);
    // Large enough but all zeros, so not a ZIP; it is refused just like the too-small package.
    Files.write(updates.resolve("notzip.apk"), new byte[1_200_000]);
    Files.writeString(updates.resolve("update.html"), "<html>maintenance</html>");
    // Any host other than app-updates.example is refused before downloading.
    assertRefused("https://racesite.example/update.apk", "Обновление разрешено только с app-updates.example");
    assertRefused(UPDATES + "update.html", "Вместо пакета пришла веб-страница");
    assertRefused(UPDATES + "missing.apk", "Сервер ответил 404");
    assertRefused(UPDATES + "small.apk", "Скачанный файл не похож на пакет приложения");
    assertRefused(UPDATES + "notzip.apk", "Скачанный файл не похож на пакет приложения");
  }

  // The host keeps a parsed package by its path, so each test below parses one download only.
  @Test
  public void packageOfAnotherAppIsRefused() throws Exception {
    apk("other.apk", "com.example.other", 4, 1_200_000);
    assertRefused(UPDATES + "other.apk", "Скачанный пакет — другое приложение (com.example.other)");
  }

  @Test
  public void versionNotHigherIsRefused() throws Exception {
    apk("same.apk", "com.pelsaza.timing", 1, 1_200_000);
    // Version 1 equals the installed versionCode 1, and an equal version counts as not newer.
    assertRefused(UPDATES + "same.apk", "Скачанная версия (1) не новее установленной (1)");
  }

  @Test
  public void fileDownloadOnlyFromTheUpdateHost() {
    DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    page.downloadFile("https://racesite.example/app.apk", "app.apk");
    // A race-site URL gives no DownloadManager request.
    assertEquals(0, shadowOf(dm).getRequestCount());
    page.downloadFile(UPDATES + "app.apk", "../x/app.apk");
    assertEquals(1, shadowOf(dm).getRequestCount());
    // Path parts are flattened in the title: "../x/app.apk" becomes "_x_app.apk", with no
    // directory left.
    assertEquals("_x_app.apk", shadowOf(shadowOf(dm).getRequest(0)).getTitle().toString());
  }

  private void signIn(String token) {
    CookieManager.getInstance().setCookie("https://racesite.example", "auth_token=" + token);
    // The snapshot keeps both cookie values, the token and the signature.
    CookieManager.getInstance().setCookie("https://racesite.example", "auth_sig=sig-1");
  }

  private Object offline(String method) {
    return host.call("NativeOffline", method);
  }

  private String cache() {
    return (String) offline("getCache");
  }

  private void refresh(int requestsBefore) throws Exception {
    offline("refresh");
    // The count rises when the request arrives, so the 300 ms sleep gives the reply time to be
    // stored.
    await(() -> server.bootstrapRequests() > requestsBefore);
    Thread.sleep(300);
  }

  @Test
  public void resumeTickSavesTheOfflineSnapshot() throws Exception {
    Files.writeString(sessions, "tok-1\n");
    Files.writeString(bootstrap, "{\"events\":[{\"id\":7}]}");
    signIn("tok-1");
    // Three seconds of looper time let the resume tick run without a refresh call.
    ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    await(() -> !cache().isEmpty());
    JSONObject saved = new JSONObject(cache());
    assertEquals("tok-1", saved.getString("token"));
    assertEquals("sig-1", saved.getString("sig"));
    assertEquals(7, saved.getJSONObject("data").getJSONArray("events").getJSONObject(0).getInt("id"));
    // savedAt is a stored timestamp, so it is only checked to be set.
    assertTrue(saved.getLong("savedAt") > 0);
    host.at("https://racesite.example/");
    // From the race-site page getCache gives an empty string, so the snapshot is read only from
    // the local page.
    assertEquals("", cache());
  }

  @Test
  public void offlineSnapshotKeptReplacedOrDropped() throws Exception {
    Files.writeString(sessions, "tok-1\n");
    Files.writeString(bootstrap, "{\"events\":[1]}");
    signIn("tok-1");
    refresh(0);
    await(() -> !cache().isEmpty());
    String first = cache();
    assertTrue(first.contains("\"data\":{\"events\":[1]}"));

    // A second tick within a minute asks nothing.
    ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    // Pausing and resuming gives the second tick; the server count below shows it made no request.
    host.controller.pause().resume();
    ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    Thread.sleep(300);
    assertEquals(1, server.bootstrapRequests());

    Files.writeString(bootstrap, "{\"races\":[]}");
    refresh(1);
    // A reply without events does not replace the stored snapshot.
    assertEquals(first, cache());
    Files.delete(bootstrap);
    refresh(2);
    // A failing reply, with the file gone, also keeps it.
    assertEquals(first, cache());

    Files.writeString(sessions, "tok-2\n");
    refresh(3);
    // The server no longer accepts tok-1, so the stored snapshot is dropped.
    await(() -> cache().isEmpty());

    Files.writeString(sessions, "tok-1\n");
    Files.writeString(bootstrap, "{\"events\":[2]}");
    refresh(4);
    await(() -> cache().contains("\"events\":[2]"));
    CookieManager.getInstance().removeAllCookies(null);
    offline("refresh");
    // With no cookies the refresh clears the snapshot; there is no server count to wait on, since
    // no request may be made.
    await(() -> cache().isEmpty());
  }
}
