package pro.greendata.app.messenger

import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.AppContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

val app: MainApplication
  get() = RuntimeEnvironment.getApplication() as MainApplication

val reactContext: ReactContext
  get() = app.reactHost.currentReactContext!!

/** The JS side of the running app. */
fun js(): AppContext = reactContext.getNativeModule(AppContext::class.java)!!

fun startMain(): ActivityController<MainActivity> =
  Robolectric.buildActivity(MainActivity::class.java).setup().also { it.windowFocusChanged(true) }

/** Records the PiP params that the app gives the system. */
@org.robolectric.annotation.Implements(android.app.Activity::class)
class PipShadow : org.robolectric.shadows.ShadowActivity() {
  @org.robolectric.annotation.Implementation
  protected fun setPictureInPictureParams(params: android.app.PictureInPictureParams) {
    lastParams = params
  }

  companion object {
    var lastParams: android.app.PictureInPictureParams? = null
  }
}

fun idleMain(millis: Long = 0) =
  org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))

fun events(name: String) = js().events.filter { it.name == name }.map { it.body }

@Suppress("UNCHECKED_CAST")
fun <T> expo.modules.kotlin.JsPromise.result(): T = value as T
