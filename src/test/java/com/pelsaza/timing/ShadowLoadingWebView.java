package com.pelsaza.timing;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Host part: Robolectric's WebView reports no load progress; this one reports what the test sets. */
@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView {
  static int progress = 100;

  @Implementation
  protected int getProgress() {
    return progress;
  }
}
