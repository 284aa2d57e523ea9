package com.pelsaza.timing;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's shadow, which skips the tag service, so that the real connect and close run. */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowTagTechnology {
}
