/*
 * Launches the app through AppHost and checks what a fresh start leaves in place: a start page on
 * the local origin that redirects to the race site, the three bridges and the client, and a
 * two-round permission request. A second test shows that GpsBridge gives only its empty answers to
 * a foreign page and real ones on the local page.
 */
package com.pelsaza.timing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @Test
  public void launchOpensStartPageWithBridgesAndAsksForPermissions() throws Exception {
    AppHost app = new AppHost();
    assertTrue(shadowOf(app.webView).getLastLoadedUrl().startsWith("https://localhost"));
    // The start page is read straight from the local server with a main-frame GET, so the check
    // does not rely on the WebView running the page.
    WebResourceResponse startPage = app.activity.getBridge().getLocalServer()
        .shouldInterceptRequest(ErrorRecoveryTest.request("https://localhost/", true));
    assertTrue(new String(startPage.getData().readAllBytes(), StandardCharsets.UTF_8)
        .contains("location.replace('https://racesite.example/')"));
    assertTrue(app.bridge("NativeGps") instanceof GpsBridge);
    assertEquals("NfcBridge", app.bridge("NativeNfc").getClass().getSimpleName());
    assertEquals("OfflineBridge", app.bridge("NativeOffline").getClass().getSimpleName());
    assertEquals("SafeWebViewClient", shadowOf(app.webView).getWebViewClient().getClass().getSimpleName());

    ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
    // Code 1001 marks the first round; the activity's result handler tells the rounds apart by
    // this code.
    assertEquals(1001, asked.requestCode);
    assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(asked.requestedPermissions));

    // The user allows location: the app goes on to ask for background location.
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    // Notifications are denied here, but location is granted, and that alone is enough for the
    // second round to follow.
    app.activity.onRequestPermissionsResult(1001, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
    asked = shadowOf(app.activity).getLastRequestedPermission();
    // Background location is asked in its own round, code 1002, only after foreground location is
    // held.
    assertEquals(1002, asked.requestCode);
    assertEquals(List.of(Manifest.permission.ACCESS_BACKGROUND_LOCATION), Arrays.asList(asked.requestedPermissions));
  }

  @Test
  public void bridgesAnswerOnlyTrustedPages() throws Exception {
    AppHost app = new AppHost();
    GpsTrackingService.clearRecordingState(app.activity);
    app.at("https://evil.example/page");
    // On a foreign page each getter gives its empty answer: an empty points array, an error status
    // with reason forbidden, and version 0.
    assertEquals("[]", app.gps().getPoints());
    JSONObject status = new JSONObject(app.gps().getUpdateStatus());
    assertEquals("error", status.getString("status"));
    assertEquals("forbidden", status.getString("error"));
    assertEquals(0, app.gps().getAppVersion());

    app.at("https://localhost/");
    // On the local page the status may still be an error, but not a forbidden one, and the version
    // is the manifest's versionCode of 1.
    assertNotEquals("forbidden", new JSONObject(app.gps().getUpdateStatus()).getString("error"));
    assertEquals(1, app.gps().getAppVersion());
  }
}
