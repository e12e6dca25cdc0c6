/*
 * Drives MainActivity under Robolectric and checks what its WebView and window do: the start page
 * from bundled assets on a paper-coloured background, deep links of the norteria scheme adding an
 * orderId, which URLs stay in the WebView and which leave it, back handling, the resume hook and
 * JavaScript confirm dialogs.
 */
package vn.norteria.reader

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.webkit.JsResult
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val home = "https://appassets.androidplatform.net/assets/www/index.html?native=1#/home"
  private val paper = Color.rgb(0xD5, 0xD0, 0xC2)

  @Test fun launchOpensHomeOnPaper() {
    val app = launch()
    assertEquals(home, app.loadedUrl)
    assertEquals(paper, app.window.statusBarColor)
    assertEquals(paper, app.window.navigationBarColor)
    assertEquals(paper, shadowOf(app.webView).backgroundColor)
    // Child 1 of the root is the dim overlay, so an alpha of 0 means the page starts undimmed.
    assertEquals(0f, app.root.getChildAt(1).alpha)
  }

  @Test fun assetLoaderServesPageAssetsOnly() {
    val app = launch()
    val response = shadowOf(app.webView).webViewClient.shouldInterceptRequest(app.webView, request(home))!!
    assertEquals("text/html", response.mimeType)
    assertTrue(response.data.reader().readText().contains("<title>"))
    // The loader answers only its own host and only for files it holds, so a foreign host and an
    // unknown path both yield null.
    assertNull(app.served("https://books.example/assets/www/index.html"))
    assertNull(app.served("https://appassets.androidplatform.net/assets/www/missing.html"))
  }

  @Test fun deepLinkAtLaunchCarriesOrderId() {
    // The space in "a b" is percent-encoded, and orderId is placed after native=1 and before the
    // fragment.
    assertEquals(
      "https://appassets.androidplatform.net/assets/www/index.html?native=1&orderId=a%20b#/home",
      launch("norteria://open?orderId=a b").loadedUrl)
    // An orderId that decodes to a blank string, or no orderId at all, leaves the plain home URL.
    assertEquals(home, launch("norteria://open?orderId=%20").loadedUrl)
    assertEquals(home, launch("norteria://open").loadedUrl)
    val app = launch()
    val target = app.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse("norteria://open")), 0)
    assertEquals(MainActivity::class.java.name, target?.activityInfo?.name)
  }

  @Test fun deepLinkWhileRunningReloadsOnlyForNorteria() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val app = controller.get()
    // With singleTask, a later VIEW intent reaches the running instance through newIntent instead
    // of creating a new activity.
    assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.packageManager.getActivityInfo(app.componentName, 0).launchMode)
    // An https link arriving this way is ignored; only the norteria scheme reloads the page.
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/x")))
    assertEquals(home, app.loadedUrl)
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("norteria://open?orderId=7")))
    assertEquals(home.replace("?native=1", "?native=1&orderId=7"), app.loadedUrl)
  }

  @Test fun linkPolicyKeepsAppAndApiPagesInside() {
    val app = launch()
    val client = shadowOf(app.webView).webViewClient
    fun override(url: String) = client.shouldOverrideUrlLoading(app.webView, request(url))
    // Returning true keeps the WebView from loading the link itself; the app loads the home URL
    // with that order instead.
    assertTrue(override("norteria://open?orderId=9"))
    assertEquals(home.replace("?native=1", "?native=1&orderId=9"), app.loadedUrl)
    assertFalse(override("https://appassets.androidplatform.net/assets/www/other.html"))
    // books.example is expected to load inside the WebView, while shop.example goes to another
    // activity with the URL as its data.
    assertFalse(override("https://books.example/pay"))
    assertTrue(override("https://shop.example/pay"))
    assertEquals(Uri.parse("https://shop.example/pay"), shadowOf(app).nextStartedActivity.data)
  }

  @Test fun openExternalTriesCustomTabThenFallsBackInApp() {
    val app = launch()
    val client = shadowOf(app.webView).webViewClient
    client.shouldOverrideUrlLoading(app.webView, request("https://shop.example/a"))
    val tab = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, tab.action)
    assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
    // No activity takes a VIEW intent: a toast, and the page loads in the WebView.
    shadowOf(app.application).checkActivities(true)
    client.shouldOverrideUrlLoading(app.webView, request("https://shop.example/b"))
    assertEquals(1, ShadowToast.shownToastCount())
    assertEquals("https://shop.example/b", app.loadedUrl)
  }

  @Test fun backGoesBackInHistoryElseFinishes() {
    val app = launch()
    shadowOf(app.webView).setCanGoBack(true)
    app.onBackPressedDispatcher.onBackPressed()
    assertEquals(1, shadowOf(app.webView).goBackInvocations)
    assertFalse(app.isFinishing)
    shadowOf(app.webView).setCanGoBack(false)
    app.onBackPressedDispatcher.onBackPressed()
    assertTrue(app.isFinishing)
  }

  @Test fun resumeCallsPageHandler() {
    // The launch runs onResume, which is expected to evaluate this script; the guard makes it do
    // nothing on pages that define no MucNativeResume.
    assertEquals("window.MucNativeResume && window.MucNativeResume();",
      shadowOf(launch().webView).lastEvaluatedJavascript)
  }

  @Test fun jsConfirmResolvesOnEachDialogPath() {
    val app = launch()
    val chrome = shadowOf(app.webView).webChromeClient
    var confirmed = 0
    // Each call makes a JsResult that counts confirms, checks that onJsConfirm takes over the
    // dialog, answers it, then idles the main looper so the button or cancel listener runs.
    fun ask(answer: (AlertDialog) -> Unit) = JsResult { confirmed++ }.also {
      assertTrue(chrome.onJsConfirm(app.webView, "u", "Buy?", it))
      answer(ShadowDialog.getLatestDialog() as AlertDialog)
      shadowOf(Looper.getMainLooper()).idle()
    }
    assertFalse(shadowOf(ask { it.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }).wasCancelled())
    assertEquals(1, confirmed)
    // The negative button and a plain cancel both cancel the result, so the count stays at the
    // single confirm from the positive answer.
    assertTrue(shadowOf(ask { it.getButton(DialogInterface.BUTTON_NEGATIVE).performClick() }).wasCancelled())
    assertTrue(shadowOf(ask { it.cancel() }).wasCancelled())
    assertEquals(1, confirmed)
  }
}
