/*
 * Checks reading and writing bib tags through the NativeNfc bridge. Setup turns on the NFC feature
 * before launch and enables the adapter, and call runs a bridge method by reflection, then idles
 * the looper. hold delivers NfcTagStandIn's tap intent to the running activity, then polls the
 * last evaluated script for a 'nativenfc' event and parses its detail JSON. A mode set by
 * startScan or startWrite decides what a tag does, and the page must be the local one for any
 * event to arrive.
 */
package com.pelsaza.timing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.NfcTagStandIn;

/** J11: bib tags read and written through NativeNfc, the tags held to the phone by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NfcTest {
  private AppHost app;
  /**
   * Compared by identity in hold, so only the very same script string object counts as already
   * seen.
   */
  private String lastEvent;

  @Before
  public void launch() {
    Application context = RuntimeEnvironment.getApplication();
    // The feature must be set before AppHost launches the activity, which looks for NFC at start.
    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    app = new AppHost().at("https://localhost/");
    shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
  }

  private void call(String method, Object... args) {
    app.call("NativeNfc", method, args);
    AppHost.idle();
  }

  /** Holds the tag to the phone and returns the event that the page gets, or null. */
  private JSONObject hold(NfcTagStandIn tag) throws Exception {
    // newIntent delivers the tap to the running activity, as the system does while the app is in
    // front.
    app.controller.newIntent(tag.tap());
    // Up to 200 tries of 10 ms, about 2 s, since the tag work may end off the main thread; no
    // event in that time gives null.
    for (int i = 0; i < 200; i++) {
      Thread.sleep(10);
      AppHost.idle();
      String js = shadowOf(app.webView).getLastEvaluatedJavascript();
      if (js != null && js != lastEvent && js.contains("'nativenfc'")) {
        lastEvent = js;
        // The JSON starts right after the 7 characters of "detail:", and the four closing
        // characters after it are dropped.
        return new JSONObject(js.substring(js.indexOf("detail:") + 7, js.length() - 4));
      }
    }
    return null;
  }

  private static NdefMessage text(String text) {
    return new NdefMessage(NdefRecord.createTextRecord("en", text));
  }

  private static String textOf(NdefMessage message) {
    byte[] p = message.getRecords()[0].getPayload();
    // A text record's payload is one status byte, then the language code, two bytes for "en", then
    // the text, so the text starts at byte 3.
    return new String(p, 3, p.length - 3, StandardCharsets.UTF_8);
  }

  private static void assertRead(String text, JSONObject event) throws Exception {
    assertEquals("read", event.getString("event"));
    assertEquals(text, event.getString("text"));
  }

  @Test
  public void scanReadsTheTextRecord() throws Exception {
    call("startScan");
    assertRead("Bib 123", hold(NfcTagStandIn.ntag213(text("Bib 123"), false)));
  }

  @Test
  public void scanFindsTheBibElsewhereOrReportsAnEmptyTag() throws Exception {
    call("startScan");
    NdefMessage other = new NdefMessage(NdefRecord.createMime("application/x-race", "runner BIB:77;".getBytes()));
    // The bib is found inside a MIME record and given back in lower case: "BIB:77" becomes
    // "bib:77".
    assertRead("bib:77", hold(NfcTagStandIn.ntag213(other, false)));
    byte[] raw = "....team A bib:88 ....".getBytes(StandardCharsets.ISO_8859_1);
    // Raw data with no NDEF record is searched too, for both tag variants.
    assertRead("bib:88", hold(new NfcTagStandIn(45, true, false).withRawData(raw)));
    assertRead("bib:88", hold(new NfcTagStandIn(45, false, false).withRawData(raw)));

    JSONObject empty = hold(NfcTagStandIn.ntag213(null, false));
    assertEquals("error", empty.getString("event"));
    // The message goes on with the tag's technologies, so only its start is checked.
    assertTrue(empty.getString("message"), empty.getString("message")
        .startsWith("Метка пустая — на ней нет номера. Тип: NfcA/MifareUltralight/Ndef; NDEF"));
  }

  @Test
  public void writeThenScanGivesTheBibBack() throws Exception {
    NfcTagStandIn tag = NfcTagStandIn.ntag213(null, false);
    call("startWrite", "bib:42");
    JSONObject written = hold(tag);
    assertEquals("written", written.getString("event"));
    assertEquals("bib:42", written.getString("text"));
    // One write per startWrite: a second blank tag gets no event at all.
    assertNull("one write a startWrite", hold(NfcTagStandIn.ntag213(null, false)));
    call("startScan");
    assertRead("bib:42", hold(tag));
  }

  @Test
  public void aScanAskedForDuringAWriteStaysOn() throws Exception {
    // The page asks for a scan while the write is still in progress; afterwards the scan must
    // still be on.
    NfcTagStandIn slow = new NfcTagStandIn(45, true, false) {
      @Override public int ndefWrite(int handle, NdefMessage message) {
        app.call("NativeNfc", "startScan");
        return super.ndefWrite(handle, message);
      }
    };
    slow.formatNdef(0, null);
    call("startWrite", "bib:42");
    assertEquals("written", hold(slow).getString("event"));
    assertRead("Bib 9", hold(NfcTagStandIn.ntag213(text("Bib 9"), false)));
  }

  @Test
  public void writeRefusesSmallAndReadOnlyTagsAndFormatsBlankOnes() throws Exception {
    NfcTagStandIn small = new NfcTagStandIn(12, true, false);
    small.formatNdef(0, null);
    call("startWrite", "bib:1234 of a very long team name");
    // A tag too small for the text fails with a size message.
    JSONObject error = hold(small);
    assertEquals("error", error.getString("event"));
    assertEquals("Метка слишком мала: 29 байт", error.getString("message"));

    NfcTagStandIn locked = NfcTagStandIn.ntag213(text("Bib 5"), true);
    // The read-only tag is refused and keeps its old text.
    assertTrue(hold(locked).getString("message").startsWith("Метка защищена от записи."));
    assertEquals("Bib 5", textOf(locked.ndefRead(0)));

    NfcTagStandIn blank = new NfcTagStandIn(45, true, false);
    // The one startWrite is still in effect, since the two failed tags did not end it; a tag with
    // no NDEF is formatted, then written.
    assertEquals("written", hold(blank).getString("event"));
    assertEquals("bib:1234 of a very long team name", textOf(blank.ndefRead(0)));
  }

  @Test
  public void tagsGiveNoEventWithoutModeOrToAForeignPage() throws Exception {
    NfcTagStandIn tag = NfcTagStandIn.ntag213(text("Bib 9"), false);
    // Without a mode no event is sent.
    assertNull(hold(tag));
    call("startScan");
    call("stop");
    assertNull(hold(tag));

    call("startScan");
    app.at("https://evil.example/");
    // A scan stays set while a foreign page is shown but gives it nothing, and the same scan
    // reports again once the local page is back.
    assertNull(hold(tag));
    app.at("https://localhost/");
    assertRead("Bib 9", hold(tag));
    // A foreign page starting ends the scan, so nothing comes even after the return to the local
    // page.
    shadowOf(app.webView).getWebViewClient().onPageStarted(app.webView, "https://evil.example/", null);
    app.at("https://localhost/");
    assertNull(hold(tag));
  }

  @Test
  public void supportFollowsTheAdapter() {
    // isSupported follows the adapter's enabled state, not just the feature.
    assertTrue((Boolean) app.call("NativeNfc", "isSupported"));
    shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(false);
    assertFalse((Boolean) app.call("NativeNfc", "isSupported"));
  }
}
