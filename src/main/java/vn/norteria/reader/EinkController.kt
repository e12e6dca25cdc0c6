package vn.norteria.reader

import android.app.Application
import android.util.Log
import android.view.View
import android.webkit.WebView

/**
 * Điều khiển optimize e-ink cho WebView đọc sách trên thiết bị Onyx (Boox).
 * Tất cả gọi SDK đều qua reflection + try/catch để KHÔNG crash khi không có SDK
 * Onyx hoặc khi đang chạy trên điện thoại bình thường. Không lỗi EPD nào làm
 * chết app.
 */
class EinkController(private val app: Application) {

    companion object {
        private const val TAG = "MucEink"
    }

    private val epdController: Class<*>? = runCatching {
        Class.forName("com.onyx.android.sdk.api.device.epd.EpdController")
    }.getOrNull()

    private val updateMode: Class<*>? = runCatching {
        Class.forName("com.onyx.android.sdk.api.device.epd.UpdateMode")
    }.getOrNull()

    /**
     * Both classes are required, because every mode lookup needs UpdateMode as well as
     * EpdController.
     */
    val isOnyx: Boolean = epdController != null && updateMode != null

    init {
        if (isOnyx) Log.i(TAG, "Onyx EPD SDK detected; e-ink refresh control enabled")
        else Log.i(TAG, "No Onyx EPD SDK; using normal Android refresh")
    }

    /** Bật contrast tối ưu cho WebView + đặt mode mặc định REGAL. */
    fun optimizeWebView(webView: WebView) {
        if (!isOnyx) return
        // The primitive boolean type is needed because getMethod matches exact parameter types,
        // and the boxed Boolean class would not find this overload.
        invoke("setWebViewContrastOptimize", arrayOf(WebView::class.java, Boolean::class.javaPrimitiveType!!), webView, true)
        setMode(webView, "REGAL")
    }

    /** Lật trang: đặt mode REGAL. */
    fun onPageTurn(webView: WebView) {
        if (!isOnyx) return
        setMode(webView, "REGAL")
    }

    /** Đổi chương: đặt mode REGAL rồi full refresh. */
    fun onChapterChange(webView: WebView) {
        if (!isOnyx) return
        setMode(webView, "REGAL")
        // The default mode is set before the GC invalidate, so later partial updates after the
        // full refresh use REGAL.
        fullRefresh(webView)
    }

    /** Làm mới theo mode: full / fast / còn lại dùng REGAL. */
    fun refresh(webView: WebView, mode: String) {
        if (!isOnyx) return
        when (mode) {
            "full" -> fullRefresh(webView)
            "fast" -> setMode(webView, "GU")
            else -> setMode(webView, "REGAL")
        }
    }

    fun setFastMode(on: Boolean) {
        if (!isOnyx) return
        invoke("applyApplicationFastMode", arrayOf(Application::class.java, Boolean::class.javaPrimitiveType!!, Boolean::class.javaPrimitiveType!!), app, on, true)
    }

    private fun fullRefresh(webView: WebView) {
        val gc = mode("GC") ?: return
        val modeClass = updateMode ?: return
        invoke("invalidate", arrayOf(View::class.java, modeClass), webView, gc)
    }

    private fun setMode(webView: WebView, name: String) {
        val mode = mode(name) ?: return
        val modeClass = updateMode ?: return
        invoke("setViewDefaultUpdateMode", arrayOf(View::class.java, modeClass), webView, mode)
    }

    private fun mode(name: String): Any? {
        val constants = updateMode?.enumConstants ?: return null
        // enumConstants is null for a non-enum class, and an unknown name gives null, so callers
        // skip the SDK call.
        return constants.firstOrNull { (it as Enum<*>).name == name }
    }

    private fun invoke(name: String, types: Array<Class<*>>, vararg args: Any?): Boolean {
        val clazz = epdController ?: return false
        return try {
            // Static call, so the receiver is null. Any Throwable is logged and turned into false,
            // including a missing method, wrong signature or an exception thrown inside the SDK.
            clazz.getMethod(name, *types).invoke(null, *args)
            true
        } catch (error: Throwable) {
            Log.w(TAG, "EpdController.$name failed: ${error.javaClass.simpleName}: ${error.message}")
            false
        }
    }
}
