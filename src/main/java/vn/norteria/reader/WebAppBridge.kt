package vn.norteria.reader

import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

/**
 * The JS bridge: methods annotated @JavascriptInterface are callable from the WebView
 * page as window.MucNative.<method>().
 */
class WebAppBridge(
  private val activity: MainActivity,
  private val webView: WebView,
  private val eink: EinkController
) {

  /**
   * This must name the same host MainActivity uses as apiHost. Otherwise checkout pages on this
   * base open outside the app.
   */
  @JavascriptInterface fun getApiBase(): String = "https://books.example"

  // --- Auth -----------------------------------------------------------------

  @JavascriptInterface
  fun getDeviceId(): String = activity.deviceId()

  // --- E-ink controls --------------------------------------------------------

  @JavascriptInterface fun isEink(): Boolean = eink.isOnyx

  /** Report a page turn to the e-ink controller. */
  @JavascriptInterface fun onPageTurn() { eink.onPageTurn(webView) }

  /** Report a chapter change to the e-ink controller. */
  @JavascriptInterface fun onChapterChange() { eink.onChapterChange(webView) }

  /**
   * The mode string is passed through unchecked.
   */
  @JavascriptInterface fun refresh(mode: String) { eink.refresh(webView, mode) }

  // --- Reader system control -------------------------------------------------
  //
  // These push the reader's device state to the OS — brightness, a whole-window
  // dimming overlay, and the light sensor.

  /** Set the window brightness (clamped to 0.02–1.0). */
  @JavascriptInterface fun setScreenBrightness(value: Double) = activity.setScreenBrightness(value)

  /** Dim the whole window with an opaque overlay (0 = none … 0.92 = near-black),
      without touching system brightness. */
  @JavascriptInterface fun setDimOverlay(value: Double) = activity.setDimOverlay(value)

  /** Ambient illuminance in lux, -1 if no sensor or no reading yet. */
  @JavascriptInterface fun getAmbientLux(): Float = activity.ambientLuxValue()

  /** Tint the status + navigation bars to a colour the page reports
   *  (see [MainActivity.setBarTint]). */
  @JavascriptInterface fun setBarTint(r: Int, g: Int, b: Int) = activity.setBarTint(r, g, b)

  /**
   * Bridge methods run on a WebView background thread, not the UI thread. Anything touching views
   * must post to the UI thread, as openCheckout and toast do.
   */
  @JavascriptInterface
  fun openCheckout(url: String) = activity.openCheckout(url)

  @JavascriptInterface
  fun toast(message: String) {
    activity.runOnUiThread { Toast.makeText(activity, message, Toast.LENGTH_SHORT).show() }
  }
}
