/*
 * Stand-in for an NFC tag, the device that Android hands to the app: an NFC Forum type 2 tag
 * (NTAG213-like) of four-byte pages, the capability container in page 3 and the NDEF message as a
 * TLV from page 4. It answers the tag service calls that android.nfc.tech (Ndef, NdefFormatable,
 * MifareUltralight, NfcA) make, and tap() presents it as a real android.nfc.Tag, as a phone does
 * each time the tag is held to it.
 */
package standins;

import android.content.Intent;
import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Arrays;

public class NfcTagStandIn extends INfcTag.Default {
  private static final int PAGE = 4;
  private static final int FIRST_DATA_PAGE = 4;

  private final byte[] memory;
  private final boolean ultralight;
  private boolean readOnly;

  /** A blank tag of this many pages: no capability container, so not yet NDEF formatted. */
  public NfcTagStandIn(int pages, boolean ultralight, boolean readOnly) {
    this.memory = new byte[pages * PAGE];
    this.ultralight = ultralight;
    this.readOnly = readOnly;
    memory[0] = 0x04; // NXP
  }

  /** An NTAG213 (45 pages) formatted and holding this message, or an empty one for null. */
  public static NfcTagStandIn ntag213(NdefMessage message, boolean readOnly) {
    NfcTagStandIn tag = new NfcTagStandIn(45, true, false);
    tag.formatNdef(0, null);
    if (message != null) tag.ndefWrite(0, message);
    tag.readOnly = readOnly;
    return tag;
  }

  /** Raw bytes written from page 4 on, as a tag that holds no NDEF. */
  public NfcTagStandIn withRawData(byte[] data) {
    System.arraycopy(data, 0, memory, FIRST_DATA_PAGE * PAGE, data.length);
    return this;
  }

  private int dataSize() {
    return memory.length - FIRST_DATA_PAGE * PAGE;
  }

  private boolean formatted() {
    return (memory[3 * PAGE] & 0xFF) == 0xE1;
  }

  /** The tag as Android delivers it to the foreground activity. */
  public Intent tap() {
    NdefMessage message = formatted() ? ndefRead(0) : null;
    Bundle nfcA = new Bundle();
    nfcA.putShort("sak", (short) (ultralight ? 0x00 : 0x08));
    nfcA.putByteArray("atqa", new byte[] {0x44, 0x00});
    Bundle ul = new Bundle();
    ul.putBoolean("isulc", false);
    Bundle second;
    int secondTech;
    if (formatted()) {
      secondTech = TagTechnology.NDEF;
      second = new Bundle();
      second.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, dataSize() - 3);
      second.putInt(Ndef.EXTRA_NDEF_CARDSTATE, readOnly ? Ndef.NDEF_MODE_READ_ONLY : Ndef.NDEF_MODE_READ_WRITE);
      second.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
      second.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
    } else {
      secondTech = TagTechnology.NDEF_FORMATABLE;
      second = new Bundle();
    }
    int[] techs = ultralight
        ? new int[] {TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT, secondTech}
        : new int[] {TagTechnology.NFC_A, secondTech};
    Bundle[] extras = ultralight ? new Bundle[] {nfcA, ul, second} : new Bundle[] {nfcA, second};
    Tag tag = new Tag(Arrays.copyOf(memory, 7), techs, extras, 1, 1L, this);
    Intent intent = new Intent(message != null ? NfcAdapter.ACTION_NDEF_DISCOVERED : NfcAdapter.ACTION_TECH_DISCOVERED);
    intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
    if (message != null) intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
    return intent;
  }

  @Override public int connect(int handle, int technology) { return ErrorCodes.SUCCESS; }

  @Override public boolean isPresent(int handle) { return true; }

  @Override public boolean isTagUpToDate(long cookie) { return true; }

  @Override public boolean isNdef(int handle) { return formatted(); }

  @Override public boolean ndefIsWritable(int handle) { return formatted() && !readOnly; }

  @Override
  public NdefMessage ndefRead(int handle) {
    int at = FIRST_DATA_PAGE * PAGE;
    if (memory[at] != 0x03 || memory[at + 1] == 0) return null;
    try {
      return new NdefMessage(Arrays.copyOfRange(memory, at + 2, at + 2 + (memory[at + 1] & 0xFF)));
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public int ndefWrite(int handle, NdefMessage message) {
    byte[] bytes = message.toByteArray();
    if (readOnly || !formatted()) return ErrorCodes.ERROR_IO;
    if (bytes.length + 3 > dataSize() || bytes.length > 0xFE) return ErrorCodes.ERROR_IO;
    int at = FIRST_DATA_PAGE * PAGE;
    memory[at] = 0x03;
    memory[at + 1] = (byte) bytes.length;
    System.arraycopy(bytes, 0, memory, at + 2, bytes.length);
    memory[at + 2 + bytes.length] = (byte) 0xFE;
    return ErrorCodes.SUCCESS;
  }

  @Override
  public int formatNdef(int handle, byte[] key) {
    if (readOnly) return ErrorCodes.ERROR_IO;
    byte[] cc = {(byte) 0xE1, 0x10, (byte) (dataSize() / 8), 0x00};
    System.arraycopy(cc, 0, memory, 3 * PAGE, PAGE);
    byte[] empty = {0x03, 0x00, (byte) 0xFE};
    System.arraycopy(empty, 0, memory, FIRST_DATA_PAGE * PAGE, empty.length);
    return ErrorCodes.SUCCESS;
  }

  /** READ (0x30): the four pages from the one asked for. */
  @Override
  public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
    int from = (data.length == 2 && data[0] == 0x30) ? (data[1] & 0xFF) * PAGE : memory.length;
    if (from + 4 * PAGE > memory.length) return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
    return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, Arrays.copyOfRange(memory, from, from + 4 * PAGE));
  }
}
