package vn.norteria.reader

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
    assertEquals(0f, app.root.getChildAt(1).alpha)
  }

  @Test fun assetLoaderServesPageAssetsOnly() {
    val app = launch()
    val response = shadowOf(app.webView).webViewClient.shouldInterceptRequest(app.webView, request(home))!!
    assertEquals("text/html", response.mimeType)
    assertTrue(response.data.reader().readText().contains("<title>"))
    assertNull(app.served("https://books.example/assets/www/index.html"))
    assertNull(app.served("https://appassets.androidplatform.net/assets/www/missing.html"))
  }

  @Test fun deepLinkAtLaunchCarriesOrderId() {
    assertEquals(
      "https://appassets.androidplatform.net/assets/www/index.html?native=1&orderId=a%20b#/home",
      launch("norteria://open?orderId=a b").loadedUrl)
    assertEquals(home, launch("norteria://open?orderId=%20").loadedUrl)
    assertEquals(home, launch("norteria://open").loadedUrl)
  }

  @Test fun deepLinkWhileRunningReloadsOnlyForNorteria() {
    val controller = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
    val app = controller.get()
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/x")))
    assertEquals(home, app.loadedUrl)
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("norteria://open?orderId=7")))
    assertEquals(home.replace("?native=1", "?native=1&orderId=7"), app.loadedUrl)
  }
}
