// Stand-in for the Onyx EPD SDK, a device library that no registry here serves: only the modes
// that EinkController names. Not part of the app; on the test and Run class path only.
package com.onyx.android.sdk.api.device.epd;

public enum UpdateMode {
  GC, GU, REGAL
}
