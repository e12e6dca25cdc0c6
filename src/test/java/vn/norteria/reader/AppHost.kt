package vn.norteria.reader

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as the host does: a plain launch, or a VIEW intent for [link]. */
fun launch(link: String? = null): MainActivity {
  val intent = if (link == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
  return Robolectric.buildActivity(MainActivity::class.java, intent.setClassName("vn.norteria.reader", "vn.norteria.reader.MainActivity"))
    .setup().get()
}

/** The root FrameLayout that MainActivity builds: the WebView, then the dim overlay. */
val MainActivity.root: ViewGroup get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
val MainActivity.webView: WebView get() = root.getChildAt(0) as WebView
val MainActivity.loadedUrl: String? get() = shadowOf(webView).lastLoadedUrl
val MainActivity.bridge: WebAppBridge get() = shadowOf(webView).getJavascriptInterface("MucNative") as WebAppBridge

/** A main-frame GET request for [url], as the WebView hands it to its client. */
fun request(url: String) = object : WebResourceRequest {
  override fun getUrl(): Uri = Uri.parse(url)
  override fun isForMainFrame() = true
  override fun isRedirect() = false
  override fun hasGesture() = true
  override fun getMethod() = "GET"
  override fun getRequestHeaders() = emptyMap<String, String>()
}

/** The body of what the installed WebViewClient serves for [url], or null when it serves nothing. */
fun MainActivity.served(url: String): String? =
  shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request(url))?.data?.reader()?.readText()
