/*
 * Replaces ServiceWorkerController.getInstance, so that every call returns one shared controller.
 * That controller gives null settings and ignores any client set on it, which lets Capacitor's
 * WebView setup run under Robolectric.
 */
package com.pelsaza.timing;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host part: Robolectric has no WebView provider, so Capacitor gets a controller that keeps nothing. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
    @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
    @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
  };

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return CONTROLLER;
  }
}
