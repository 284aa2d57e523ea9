package com.pelsaza.timing;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The Android side of the tests: launches the app as Android does and lets a page call its bridges. */
class AppHost {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView webView;

  AppHost() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.6099.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
  }

  /** The WebView now shows this address, as after a navigation. */
  AppHost at(String url) {
    webView.loadUrl(url);
    return this;
  }

  @SuppressWarnings("unchecked")
  <T> T bridge(String name) {
    return (T) shadowOf(webView).getJavascriptInterface(name);
  }

  /** The page calls a bridge method by name, as the WebView does. */
  Object call(String bridge, String method, Object... args) {
    Object target = bridge(bridge);
    for (java.lang.reflect.Method m : target.getClass().getMethods()) {
      if (m.getName().equals(method) && m.getParameterCount() == args.length) {
        try {
          m.setAccessible(true);
          return m.invoke(target, args);
        } catch (ReflectiveOperationException e) {
          throw new AssertionError(e);
        }
      }
    }
    throw new AssertionError(bridge + "." + method);
  }

  GpsBridge gps() {
    return bridge("NativeGps");
  }

  static void idle() {
    ShadowLooper.idleMainLooper();
  }
}
