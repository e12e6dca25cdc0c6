/*
 * Checks which e-ink calls the app makes by reading the maps and flag that EpdController records,
 * each keyed by the launched activity's WebView. After a page finishes the WebView gets contrast
 * optimisation and REGAL as its default mode; bridge refresh calls switch between GU and REGAL or
 * invalidate with GC; the application fast mode follows setFastMode.
 */
package vn.norteria.reader

import com.onyx.android.sdk.api.device.epd.EpdController
import com.onyx.android.sdk.api.device.epd.UpdateMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EinkControllerTest {
  @Test fun pageFinishedOptimizesWebView() {
    val app = launch()
    shadowOf(app.webView).webViewClient.onPageFinished(app.webView, app.loadedUrl)
    assertEquals(true, EpdController.contrastOptimized[app.webView])
    assertEquals(UpdateMode.REGAL, EpdController.defaultModes[app.webView])
  }

  @Test fun bridgeSetsUpdateModes() {
    val app = launch()
    val web = app.webView
    val bridge = app.bridge
    assertTrue(bridge.isEink())
    bridge.refresh("fast")
    assertEquals(UpdateMode.GU, EpdController.defaultModes[web])
    bridge.onPageTurn()
    assertEquals(UpdateMode.REGAL, EpdController.defaultModes[web])
    bridge.refresh("fast")
    // After fast sets GU, this unrecognised name still leaves REGAL as the default and triggers no
    // invalidate.
    bridge.refresh("other")
    assertEquals(UpdateMode.REGAL, EpdController.defaultModes[web])
    assertNull(EpdController.invalidated[web])
    bridge.refresh("full")
    assertEquals(UpdateMode.GC, EpdController.invalidated[web])
    // Clearing the map means the next GC entry can only come from onChapterChange, not from the
    // earlier full refresh.
    EpdController.invalidated.clear()
    bridge.refresh("fast")
    bridge.onChapterChange()
    assertEquals(UpdateMode.REGAL, EpdController.defaultModes[web])
    assertEquals(UpdateMode.GC, EpdController.invalidated[web])
  }

  @Test fun fastModeReachesSdk() {
    val eink = EinkController(launch().application)
    eink.setFastMode(true)
    assertTrue(EpdController.fastMode)
    eink.setFastMode(false)
    assertFalse(EpdController.fastMode)
  }
}
