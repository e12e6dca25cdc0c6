// Stand-in for the Onyx EPD SDK, a device library that no registry here serves: the static calls
// that EinkController makes, keeping the state that the e-ink panel would hold so that a run or a
// test can read what the app asked for. Not part of the app; on the test and Run class path only.
package com.onyx.android.sdk.api.device.epd;

import android.app.Application;
import android.view.View;
import android.webkit.WebView;
import java.util.Map;
import java.util.WeakHashMap;

public final class EpdController {
  /** Each view's default update mode. */
  public static final Map<View, UpdateMode> defaultModes = new WeakHashMap<>();
  /** The mode of each view's last invalidate. */
  public static final Map<View, UpdateMode> invalidated = new WeakHashMap<>();
  /** Whether contrast optimisation is on for a WebView. */
  public static final Map<WebView, Boolean> contrastOptimized = new WeakHashMap<>();
  /** The application's fast mode. */
  public static boolean fastMode;

  private EpdController() {}

  public static void setWebViewContrastOptimize(WebView view, boolean enabled) {
    contrastOptimized.put(view, enabled);
  }

  public static void setViewDefaultUpdateMode(View view, UpdateMode mode) {
    defaultModes.put(view, mode);
  }

  public static void invalidate(View view, UpdateMode mode) {
    invalidated.put(view, mode);
  }

  public static void applyApplicationFastMode(Application app, boolean enable, boolean clear) {
    fastMode = enable;
  }
}
