package vn.norteria.reader

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.view.WindowCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat
import java.util.UUID

class MainActivity : AppCompatActivity() {

  /**
   * WebViewAssetLoader serves this host, and its "/assets/" handler maps the path onto the APK's
   * assets, so this loads assets/www/index.html.
   */
  private val appBase: String get() = "https://appassets.androidplatform.net/assets/www/index.html"

  /**
   * Host compared against page and checkout URLs. If it is null, no URL counts as an API URL, so
   * those URLs open externally.
   */
  private val apiHost: String? get() =
    try { Uri.parse("https://books.example").host } catch (_: Throwable) { null }

  private lateinit var webView: WebView
  private lateinit var eink: EinkController

  // Set once the page starts tinting the bars itself; the dim overlay then stops retinting them.
  private var jsBarTint = false

  companion object {
    // Surface colour shared by the window background, the system bars and the WebView.
    private val PAPER = Color.rgb(0xD5, 0xD0, 0xC2)

    // Fraction of the dimmed paper level used for the bar tint, so the bars end up
    // slightly darker than the dimmed page rather than lighter.
    private const val BAR_MATCH = 0.94f
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The window stays inside the system bars; the bars themselves get the paper colour.
    WindowCompat.setDecorFitsSystemWindows(window, true)
    window.statusBarColor = PAPER
    window.navigationBarColor = PAPER
    WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
    // Native e-ink controller (see EinkController).
    eink = EinkController(application)

    // A plain FrameLayout the WebView fills, with an opaque black dim overlay stacked
    // on top. setDimOverlay fades this overlay's alpha to darken the whole window
    // without touching the system brightness; 0 = fully transparent.
    val root = FrameLayout(this)
    root.setBackgroundColor(PAPER)
    webView = WebView(this)
    root.addView(webView, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
    ))
    // This is added after the WebView, so it is drawn above it. Because it is not clickable or
    // focusable, touches still reach the page.
    dimOverlay = View(this).apply {
      setBackgroundColor(Color.BLACK)
      alpha = 0f
      isClickable = false
      isFocusable = false
      importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    root.addView(dimOverlay, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
    ))
    setContentView(root)

    configureWebView()
    startAmbientSensor()

    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        if (webView.canGoBack()) webView.goBack() else finish()
      }
    })

    val data = intent?.data
    if (data != null && data.scheme == "norteria") {
      handleDeepLink(data)
    } else {
      loadApp(orderId = null)
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Without setIntent, getIntent would keep returning the launch intent. Intents with another
    // scheme leave the current page as it is.
    setIntent(intent)
    val data = intent.data
    if (data != null && data.scheme == "norteria") handleDeepLink(data)
  }

  override fun onResume() {
    super.onResume()
    // Tell the page the activity has resumed, if it registered a handler.
    webView.post {
      webView.evaluateJavascript("window.MucNativeResume && window.MucNativeResume();", null)
    }
  }

  override fun onDestroy() {
    // The listener object holds the activity, so it is unregistered before teardown.
    stopAmbientSensor()
    webView.destroy()
    super.onDestroy()
  }

  /** A stable device id: stored once, taken from ANDROID_ID or else a random UUID. */
  fun deviceId(): String {
    val prefs = getSharedPreferences("norteria", MODE_PRIVATE)
    var id = prefs.getString("device_id", null)
    // A blank stored value is treated like a missing one. ANDROID_ID is tried first, and a random
    // UUID is used if it is absent or throws.
    if (id.isNullOrBlank()) {
      val androidId = try {
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
      } catch (_: Throwable) { null }
      id = if (!androidId.isNullOrBlank()) androidId else UUID.randomUUID().toString()
      prefs.edit().putString("device_id", id).apply()
    }
    return id
  }

  /**
   * Open a checkout URL on the UI thread: deep links are handled in-app, pages on the
   * API host load in the WebView, anything else opens externally.
   */
  fun openCheckout(url: String) {
    runOnUiThread {
      // This return leaves only the lambda. An unparsable URL is dropped silently.
      val uri = try { Uri.parse(url) } catch (_: Throwable) { return@runOnUiThread }
      when {
        uri.scheme == "norteria" -> handleDeepLink(uri)
        uri.host != null && uri.host == apiHost -> webView.loadUrl(url)
        else -> openExternal(uri)
      }
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun configureWebView() {
    WebView.setWebContentsDebuggingEnabled(false)
    webView.setBackgroundColor(PAPER)

    // Clears the disk cache too, so every launch starts without cached pages or responses.
    try { webView.clearCache(true) } catch (_: Throwable) {}
    webView.overScrollMode = View.OVER_SCROLL_NEVER
    webView.isVerticalScrollBarEnabled = false
    webView.isHorizontalScrollBarEnabled = false

    val s = webView.settings
    s.javaScriptEnabled = true
    s.domStorageEnabled = true
    s.databaseEnabled = true
    s.allowFileAccess = false
    s.allowContentAccess = false
    s.setSupportZoom(false)
    s.builtInZoomControls = false
    s.displayZoomControls = false
    // Pins the text scale at 100% so the page layout does not follow the system font scale.
    s.textZoom = 100
    s.mediaPlaybackRequiresUserGesture = true
    s.javaScriptCanOpenWindowsAutomatically = false
    s.setSupportMultipleWindows(false)
    s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

    s.cacheMode = WebSettings.LOAD_DEFAULT
    s.userAgentString = s.userAgentString + " MucReader/0.1"

    webView.addJavascriptInterface(WebAppBridge(this, webView, eink), "MucNative")

    webView.webViewClient = object : WebViewClientCompat() {
      // Returns null for anything outside the asset loader's host and path, and the WebView then
      // loads that request normally.
      override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        assetLoader.shouldInterceptRequest(request.url)

      // Returning false keeps the navigation in the WebView. Only app assets and the API host stay
      // in-app, and every other URL is handed off.
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        when {
          uri.scheme == "norteria" -> { handleDeepLink(uri); return true }
          uri.host == "appassets.androidplatform.net" -> return false
          uri.host != null && uri.host == apiHost -> return false
          else -> { openExternal(uri); return true }
        }
      }

      override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        eink.optimizeWebView(view)
      }
    }

    webView.webChromeClient = object : WebChromeClient() {
      override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        if (view == null || result == null) return false
        // Returning true makes this code own the result. The OK, Cancel and back-dismiss paths
        // each resolve it, so the page's confirm() always returns.
        AlertDialog.Builder(this@MainActivity)
          .setMessage(message)
          .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
          .setNegativeButton(android.R.string.cancel) { _, _ -> result.cancel() }
          .setOnCancelListener { result.cancel() }
          .show()
        return true
      }
    }
  }

  private val assetLoader: WebViewAssetLoader by lazy {
    WebViewAssetLoader.Builder()
      .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
      .build()
  }

  private fun loadApp(orderId: String?) {
    val base = "${appBase}?native=1"
    // The order id is URL-encoded before the #/home route. For example, "a b" gives
    // ...?native=1&orderId=a%20b#/home.
    val full = if (!orderId.isNullOrBlank()) {
      "${base}&orderId=${Uri.encode(orderId)}#/home"
    } else "${base}#/home"
    webView.loadUrl(full)
  }

  private fun handleDeepLink(uri: Uri) {
    loadApp(uri.getQueryParameter("orderId"))
  }

  private fun openExternal(uri: Uri) {
    try {
      // Tries a Custom Tab first, then any ACTION_VIEW handler, and loads the URL in the WebView
      // only when both fail.
      CustomTabsIntent.Builder().setShowTitle(true).setUrlBarHidingEnabled(true)
        .build().launchUrl(this, uri)
    } catch (_: Throwable) {
      try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: Throwable) {
        Toast.makeText(this, "无法切换外部支付页面，已尝试在应用内打开", Toast.LENGTH_SHORT).show()
        webView.loadUrl(uri.toString())
      }
    }
  }

  // ----- Reader system bridge ----------------------------------------------

  /** Opaque black layer stacked on top of the WebView (see onCreate); its alpha
   * (0 … 0.92) darkens the whole window without touching the system brightness. */
  private lateinit var dimOverlay: View

  /** Set the window brightness, clamped to 0.02 … 1.0. */
  fun setScreenBrightness(value: Double) {
    runOnUiThread {
      val attrs = window.attributes
      // A negative value would hand brightness back to the system setting. The floor keeps the
      // override positive and the screen readable.
      attrs.screenBrightness = value.coerceIn(0.02, 1.0).toFloat()
      window.attributes = attrs
    }
  }

  /** Dim the whole window by [value] (0 = none … 0.92 = near-black). */
  fun setDimOverlay(value: Double) {
    runOnUiThread {
      // Capped at 0.92 so the page never goes fully black.
      val a = value.coerceIn(0.0, 0.92).toFloat()
      dimOverlay.alpha = a
      // Keep the status + navigation bars one tone with the dimmed page, unless the
      // page has taken over the bar tint via setBarTint.
      if (!jsBarTint) {
        // With a dim of 0.5, PAPER (213,208,194) scaled by 0.5*0.94 becomes (100,98,91).
        applyBarTint(dimmed(PAPER, 1f - a))
      }
    }
  }

  /** Tint the status + navigation bars to a colour reported by the page; from then on
   *  the page owns the bar colour. */
  fun setBarTint(r: Int, g: Int, b: Int) {
    // Set before posting and never cleared, so any later setDimOverlay leaves the bars alone.
    jsBarTint = true
    runOnUiThread {
      applyBarTint(Color.rgb(r.coerceIn(0, 255), g.coerceIn(0, 255), b.coerceIn(0, 255)))
    }
  }

  /** [base] scaled by [k] (times BAR_MATCH), per channel, rounded. */
  private fun dimmed(base: Int, k: Float): Int {
    // With k=1, f=0.94 and PAPER becomes (200,196,182). Adding 0.5 before truncating rounds to the
    // nearest value.
    val f = (k * BAR_MATCH).coerceIn(0f, 1f)
    return Color.rgb(
      (Color.red(base) * f + 0.5f).toInt(),
      (Color.green(base) * f + 0.5f).toInt(),
      (Color.blue(base) * f + 0.5f).toInt()
    )
  }

  /** Paint the status + navigation bars with [color] and pick matching icon contrast. */
  private fun applyBarTint(color: Int) {
    window.statusBarColor = color
    window.navigationBarColor = color
    // isNavigationBarContrastEnforced exists only from API 29.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Keep the system from drawing its own contrast scrim over the navigation bar.
      window.isNavigationBarContrastEnforced = false
    }
    // Light bars get dark icons, dark bars get light icons.
    val lightSys = (0.2126 * Color.red(color) + 0.7152 * Color.green(color) + 0.0722 * Color.blue(color)) / 255.0 > 0.4
    val ctl = WindowCompat.getInsetsController(window, window.decorView)
    ctl.isAppearanceLightStatusBars = lightSys
    ctl.isAppearanceLightNavigationBars = lightSys
  }

  private var sensorManager: SensorManager? = null
  private var ambientLux: Float = -1f
  private val ambientListener = object : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
      // For TYPE_LIGHT, values[0] is illuminance in lux.
      if (event.values.isNotEmpty()) ambientLux = event.values[0]
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
  }

  private fun startAmbientSensor() {
    try {
      val sm = getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
      val light = sm.getDefaultSensor(Sensor.TYPE_LIGHT) ?: return
      // Stored only after a sensor is found, so stopAmbientSensor does nothing when none was
      // registered.
      sensorManager = sm
      sm.registerListener(ambientListener, light, SensorManager.SENSOR_DELAY_UI)
    } catch (_: Throwable) {}
  }

  private fun stopAmbientSensor() {
    try { sensorManager?.unregisterListener(ambientListener) } catch (_: Throwable) {}
  }

  /** Ambient illuminance in lux, or -1 if no light sensor / not yet reported. */
  fun ambientLuxValue(): Float = ambientLux
}
