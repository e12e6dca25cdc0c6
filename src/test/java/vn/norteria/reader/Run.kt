package vn.norteria.reader

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's Run command (not part of the default test run): starts the app in Robolectric, its
 * host here, from a plain launch or from -Dlink=..., and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class Run {
  @Test fun run() {
    val app = launch(System.getProperty("link")?.takeIf { it.isNotEmpty() })
    val url = app.loadedUrl
    val title = url?.let { app.served(it) }?.substringAfter("<title>")?.substringBefore("</title>")
    println("WebView loaded: $url")
    println("Page title: $title")
    println("E-ink control: ${if (app.bridge.isEink()) "on" else "off"}")
  }
}
