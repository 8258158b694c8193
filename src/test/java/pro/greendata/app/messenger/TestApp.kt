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
