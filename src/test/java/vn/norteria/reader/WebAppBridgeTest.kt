/*
 * Calls the MucNative bridge of a launched MainActivity directly and checks the results in the
 * window, the link policy, shared preferences, the light sensor and toasts. Several tests make
 * calls in sequence, so later assertions depend on state left by earlier ones, such as a bar tint
 * that outlasts a dim change.
 */
package vn.norteria.reader

import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.provider.Settings
import androidx.core.view.WindowCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class WebAppBridgeTest {
  /**
   * True when the status bar is set up for a light background, which makes its icons dark.
   */
  private fun MainActivity.lightBars() = WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars

  @Test fun apiBaseHostStaysInApp() {
    val app = launch()
    val checkout = app.bridge.getApiBase() + "/checkout"
    // A URL on the bridge's API base must not be overridden, so it stays in the WebView.
    assertFalse(shadowOf(app.webView).webViewClient.shouldOverrideUrlLoading(app.webView, request(checkout)))
  }

  @Test fun deviceIdFromAndroidIdElseStableUuid() {
    val app = launch()
    val prefs = app.getSharedPreferences("norteria", 0)
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-1")
    assertEquals("android-1", app.bridge.getDeviceId())
    // The id is cached under device_id, which is why it survives ANDROID_ID becoming null below.
    assertEquals("android-1", prefs.getString("device_id", null))
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, null)
    assertEquals("android-1", app.bridge.getDeviceId())
    // Once both the cache and ANDROID_ID are gone, the id is a UUID string, checked by the round
    // trip through UUID.fromString, and the next call returns the same one.
    prefs.edit().clear().commit()
    val id = app.bridge.getDeviceId()
    assertEquals(id, UUID.fromString(id).toString())
    assertEquals(id, app.bridge.getDeviceId())
  }

  @Test fun screenBrightnessIsClamped() {
    val app = launch()
    // Brightness is clamped to 0.02..1.0: 5.0 becomes 1.0 and 0.0 becomes 0.02 instead of 0, while
    // 0.5 is kept.
    app.bridge.setScreenBrightness(5.0)
    assertEquals(1.0f, app.window.attributes.screenBrightness)
    app.bridge.setScreenBrightness(0.0)
    assertEquals(0.02f, app.window.attributes.screenBrightness)
    app.bridge.setScreenBrightness(0.5)
    assertEquals(0.5f, app.window.attributes.screenBrightness)
  }

  @Test fun dimOverlayDimsPageAndBars() {
    val app = launch()
    app.bridge.setDimOverlay(0.5)
    assertEquals(0.5f, app.root.getChildAt(1).alpha)
    assertEquals(Color.rgb(100, 98, 91), app.window.statusBarColor)
    assertEquals(Color.rgb(100, 98, 91), app.window.navigationBarColor)
    // At a dim of 0.5 the darker bars also lose their light appearance.
    assertFalse(app.lightBars())
    // Overlay alpha is clamped to 0..0.92, so 2.0 gives 0.92 and -1.0 gives 0.
    app.bridge.setDimOverlay(2.0)
    assertEquals(0.92f, app.root.getChildAt(1).alpha)
    app.bridge.setDimOverlay(-1.0)
    assertEquals(0f, app.root.getChildAt(1).alpha)
    // With no dimming the bars take this colour, not the paper colour set at launch, and their
    // light appearance returns.
    assertEquals(Color.rgb(200, 196, 182), app.window.statusBarColor)
    assertTrue(app.lightBars())
  }

  @Test fun barTintIsClampedAndKeptFromDim() {
    val app = launch()
    // Each channel is clamped to 0..255, so 300 becomes 255 and -5 becomes 0.
    app.bridge.setBarTint(300, -5, 20)
    assertEquals(Color.rgb(255, 0, 20), app.window.statusBarColor)
    app.bridge.setDimOverlay(0.5)
    assertEquals(0.5f, app.root.getChildAt(1).alpha)
    // A tint that has been set wins over the dimmed bar colour.
    assertEquals(Color.rgb(255, 0, 20), app.window.navigationBarColor)
  }

  @Test fun ambientLuxFollowsLightSensor() {
    // -1 is reported both when there is no light sensor and when one exists but has sent no
    // reading.
    assertEquals(-1f, launch().bridge.getAmbientLux())
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val sensors = controller.get().getSystemService(SensorManager::class.java)
    val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
    // The sensor is added before setup() so that it is already present when the activity is
    // created.
    shadowOf(sensors).addSensor(light)
    val app = controller.setup().get()
    assertEquals(-1f, app.bridge.getAmbientLux())
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, floatArrayOf(42f)).build())
    assertEquals(42f, app.bridge.getAmbientLux())
  }

  @Test fun openCheckoutRoutesByUrl() {
    val app = launch()
    // A norteria link loads home with its order, books.example loads in the WebView, and
    // shop.example starts another activity without changing the loaded URL.
    app.bridge.openCheckout("norteria://open?orderId=5")
    assertEquals("https://appassets.androidplatform.net/assets/www/index.html?native=1&orderId=5#/home", app.loadedUrl)
    app.bridge.openCheckout("https://books.example/pay")
    assertEquals("https://books.example/pay", app.loadedUrl)
    app.bridge.openCheckout("https://shop.example/pay")
    assertEquals("https://shop.example/pay", shadowOf(app).nextStartedActivity.dataString)
    assertEquals("https://books.example/pay", app.loadedUrl)
  }

  @Test fun toastShowsMessage() {
    launch().bridge.toast("Đã lưu")
    assertEquals("Đã lưu", ShadowToast.getTextOfLatestToast())
  }
}
