/*
 * Starts the app the way the tests do and prints the main component plus one answer from each of
 * the GdCalls, GdChatScroll and GdSystemBars modules. It asserts nothing, so it fails only when a
 * call or a cast throws.
 */
package pro.greendata.app.messenger

import com.facebook.react.ReactRootView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start: launches MainApplication and MainActivity under Robolectric and prints what came up. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    val activity = startMain().get()
    val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ReactRootView
    println("${app.javaClass.simpleName} started; ${activity.javaClass.simpleName} shows component \"${root.moduleName}\"")
    println("GdCalls: isVideoBackgroundSupported = ${js().callFunction("GdCalls", "isVideoBackgroundSupported")}")
    println("GdChatScroll: view ${js().createView("GdChatScroll").javaClass.simpleName}")
    // setLightSystemBars answers through a JsPromise, so its settled value is what gets printed.
    println("GdSystemBars: setLightSystemBars(true) = ${(js().callFunction("GdSystemBars", "setLightSystemBars", true) as expo.modules.kotlin.JsPromise).value}")
  }
}
