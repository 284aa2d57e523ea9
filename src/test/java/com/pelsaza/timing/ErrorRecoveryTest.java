/*
 * Drives the WebViewClient that MainActivity installed by calling its callbacks directly, as the
 * WebView would. After a main-frame failure the client waits, checks load progress through
 * ShadowLoadingWebView, then evaluates a script, and the test answers that script's callback:
 * "bad" sends the WebView to the local error page with the reason and the failed address in the
 * fragment, and "ok" keeps the page. wait advances the main looper in 2.5-second steps, so each
 * step is one check.
 */
package com.pelsaza.timing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** J13: the WebView reports errors to the client that MainActivity installed. */
@RunWith(RobolectricTestRunner.class)
public class ErrorRecoveryTest {
  /**
   * The query's ? and & must survive inside the u= value, so the expected address encodes them
   * with Uri.encode, e.g. & becomes %26.
   */
  private static final String PAGE = "https://racesite.example/races?id=1&x=2";
  /**
   * JUnit makes a new instance for each test, so every test launches its own activity and client.
   */
  private final AppHost app = new AppHost();
  private final ShadowWebView web = shadowOf(app.webView);
  private final WebViewClient client = web.getWebViewClient();

  @After
  public void loaded() {
    // progress is static, so a value left by one test would carry into the next; this puts it back
    // to fully loaded.
    ShadowLoadingWebView.progress = 100;
  }

  /**
   * Only the address and the main-frame flag vary; the other answers are fixed GET defaults.
   */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * The WebView is moved to the failing address first, so its current address matches the one the
   * error names.
   */
  private void failMainFrame(String url) {
    app.at(url);
    client.onReceivedError(app.webView, request(url, true), new WebResourceError() {
      @Override public int getErrorCode() { return -2; }
      @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    });
  }

  /**
   * One step is 2500 ms of looper time, so wait(3) runs 7.5 s and passes three checks.
   */
  private static void wait(int times) {
    ShadowLooper.idleMainLooper(2500L * times, TimeUnit.MILLISECONDS);
  }

  @Test
  public void failedPageIsReplacedByTheErrorPage() {
    failMainFrame(PAGE);
    wait(1);
    // evaluateJavascript hands back JSON, so a string result arrives in quotes.
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"bad\"");
    // Worked reason: "-2 net::ERR_NAME_NOT_RESOLVED" encodes to
    // -2%20net%3A%3AERR_NAME_NOT_RESOLVED, space as %20 and colon as %3A.
    assertEquals("https://localhost/error.html#err=-2%20net%3A%3AERR_NAME_NOT_RESOLVED&u="
        + Uri.encode(PAGE), web.getLastLoadedUrl());
  }

  @Test
  public void builtPageIsKept() {
    failMainFrame(PAGE);
    wait(1);
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"ok\"");
    assertEquals(PAGE, web.getLastLoadedUrl());
  }

  @Test
  public void pageStillLoadingIsCheckedThreeTimesThenLeft() {
    // At 60 the page is still loading, so a check waits again instead of running the script.
    ShadowLoadingWebView.progress = 60;
    failMainFrame(PAGE);
    wait(3);
    ShadowLoadingWebView.progress = 100;
    wait(1);
    // Three checks at 60 used up the retries, so the fourth step at 100 runs nothing and the page
    // stays.
    assertNull(web.getLastEvaluatedJavascriptCallback());
    assertEquals(PAGE, web.getLastLoadedUrl());

    ShadowLoadingWebView.progress = 60;
    failMainFrame(PAGE);
    wait(2);
    ShadowLoadingWebView.progress = 100;
    wait(1);
    // Here only two checks saw 60, so the third sees 100 and runs the script.
    assertNotNull(web.getLastEvaluatedJavascriptCallback());
  }

  @Test
  public void httpErrorGivesItsStatusAsReason() {
    app.at(PAGE);
    // An HTTP error on the main frame gives "HTTP 503" as the reason, encoded below as HTTP%20503.
    client.onReceivedHttpError(app.webView, request(PAGE, true),
        new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", Map.of(), null));
    wait(1);
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"bad\"");
    assertEquals("https://localhost/error.html#err=HTTP%20503&u=" + Uri.encode(PAGE), web.getLastLoadedUrl());
  }

  @Test
  public void otherErrorsGoToCapacitorsClientAndANewPageCancelsTheCheck() {
    failMainFrame(PAGE);
    // A new page starting before the delay ends drops the pending check.
    client.onPageStarted(app.webView, "https://racesite.example/other", null);
    wait(1);
    assertNull(web.getLastEvaluatedJavascriptCallback());

    app.at(PAGE);
    // A failed sub-resource, with a null error, starts no check.
    client.onReceivedError(app.webView, request(PAGE + "/logo.png", false), null);
    wait(1);
    assertNull(web.getLastEvaluatedJavascriptCallback());
    failMainFrame("https://elsewhere.example/");
    // For this host the test expects the plain error page at once, with no delayed check and no
    // fragment.
    assertEquals("https://localhost/error.html", web.getLastLoadedUrl());
  }

  @Test
  public void rendererCrashRecreatesTheActivity() {
    MainActivity before = app.activity;
    client.onRenderProcessGone(app.webView, new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    });
    // Recreating the activity is posted, so the looper must run before the controller holds the
    // new one.
    ShadowLooper.idleMainLooper();
    assertNotSame(before, app.controller.get());
  }
}
