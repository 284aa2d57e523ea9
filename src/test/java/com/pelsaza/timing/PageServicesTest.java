/*
 * Calls GpsBridge as the page would for one-shot location, app version, saving a file and handing
 * a WebView download on. Setup grants fine location and enables the GPS provider before launch,
 * and the launch page is already on the local origin, so the bridge answers without navigating.
 * Location fixes come from the shadow LocationManager, saved files go through the shadow
 * ContentResolver, and downloads go through the shadow DownloadManager.
 */
package com.pelsaza.timing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Pair;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;

/** J5 one-shot location, J6 version, J9 saving and J10 WebView downloads, called from the page. */
@RunWith(RobolectricTestRunner.class)
public class PageServicesTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
  private AppHost host;
  private GpsBridge page;

  @Before
  public void launch() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    host = new AppHost();
    page = host.gps();
  }

  /**
   * Longitude and accuracy are fixed, so a fix prints as "lat,37.5,7.0".
   */
  private static Location fix(String provider, double lat, long time) {
    Location l = new Location(provider);
    l.setLatitude(lat);
    l.setLongitude(37.5);
    l.setAccuracy(7f);
    l.setTime(time);
    return l;
  }

  @Test
  public void oneShotLocationReturnsTheFreshFix() throws Exception {
    page.requestLocationUpdate();
    long now = System.currentTimeMillis();
    shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 55.25, now));
    // The fix arrives through a listener, so the test polls up to 200 times, about 2 s, until the
    // new latitude shows.
    for (int i = 0; i < 200 && !page.getLastLocation().startsWith("55.25"); i++) Thread.sleep(10);
    assertEquals("55.25,37.5,7.0", page.getLastLocation());

    // A provider's newer last-known fix wins over it.
    shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
        fix(LocationManager.NETWORK_PROVIDER, 56.5, now + 1000));
    assertEquals("56.5,37.5,7.0", page.getLastLocation());
  }

  @Test
  public void oneShotLocationBranches() {
    assertTrue(page.isGpsEnabled());
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    assertFalse(page.isGpsEnabled());
    page.requestLocationUpdate();
    // With both providers off, requestLocationUpdate registers no listener on either.
    assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    assertTrue(shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());

    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // Losing the permission changes the answer to a JSON error, not a coordinate string.
    assertEquals("{\"error\":\"no_permission\"}", page.getLastLocation());
  }

  @Test
  public void versionComesFromTheManifest() {
    assertEquals(1, page.getAppVersion());
    assertEquals("1.0", page.getAppVersionName());
  }

  @Test
  public void savedFileLandsInDownloads() {
    ShadowContentResolver resolver = shadowOf(app.getContentResolver());
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // The first insert is expected to get row 1, so writes to that row land in this buffer.
    resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), written);
    byte[] bytes = "km,time".getBytes(StandardCharsets.UTF_8);

    // "../a/track.csv" is stored as "_a_track.csv"; the MIME type comes from the .csv name, not
    // from the text/plain passed in.
    assertEquals("ok", page.saveFile("../a/track.csv", "text/plain", Base64.encodeToString(bytes, Base64.NO_WRAP)));
    ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
    assertEquals("_a_track.csv", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals("text/comma-separated-values", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    assertEquals(Environment.DIRECTORY_DOWNLOADS, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertArrayEquals(bytes, written.toByteArray());
    // IS_PENDING is set back to 0 once the bytes are written, which makes the file visible.
    assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
        .getAsInteger(MediaStore.MediaColumns.IS_PENDING));

    // Bad base64 is reported as an "error:" string, and no second row is inserted.
    assertTrue(page.saveFile("x.gpx", null, "not base64!").startsWith("error:"));
    assertEquals(1, resolver.getInsertStatements().size());
  }

  @Test
  public void webViewDownloadIsHandedToDownloadManager() {
    String url = "https://racesite.example/files/results";
    CookieManager.getInstance().setCookie(url, "session=abc");
    // With no MIME type given, the title comes from the filename in Content-Disposition and the
    // type falls back to application/octet-stream.
    shadowOf(host.webView).getDownloadListener().onDownloadStart(url, "TestAgent/1.0",
        "attachment; filename=\"results.pdf\"", null, 2048);
    DownloadManager dm = (DownloadManager) host.activity.getSystemService(Context.DOWNLOAD_SERVICE);
    ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
    assertEquals("results.pdf", request.getTitle().toString());
    assertEquals("application/octet-stream", request.getMimeType().toString());
    // The site's cookie and the page's user agent go with the request.
    assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
    assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent/1.0")));
  }
}
