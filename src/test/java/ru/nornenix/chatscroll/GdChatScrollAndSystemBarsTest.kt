/*
 * Robolectric tests of two modules. The GdChatScroll view reports scroll geometry to JS as
 * onNativeLayout events. GdSystemBars sets the system bar appearance and reports keyboard and
 * screen state through promises.
 */
package ru.nornenix.chatscroll

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import expo.modules.kotlin.JsPromise
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pro.greendata.app.messenger.app
import pro.greendata.app.messenger.events
import pro.greendata.app.messenger.idleMain
import pro.greendata.app.messenger.js
import pro.greendata.app.messenger.startMain

@RunWith(RobolectricTestRunner::class)
class GdChatScrollAndSystemBarsTest {
  /**
   * xhdpi has a density of 2, so every pixel value is halved in the report: content 900 becomes
   * 450, viewport 600 becomes 300, padding 40 becomes 20 and offset 100 becomes 50.
   */
  @Test
  @Config(qualifiers = "xhdpi")
  fun watchingChatScrollReportsLayoutInDpOncePerChange() {
    val activity = startMain().get()
    val view = js().createView("GdChatScroll")
    val scroll = ScrollView(activity).apply { setPadding(0, 0, 0, 40) }
    val content = View(activity).apply { minimumHeight = 900 }
    scroll.addView(content, ViewGroup.LayoutParams(400, 900))
    (view as ViewGroup).addView(scroll)
    activity.findViewById<ViewGroup>(android.R.id.content).addView(view)
    // React Native places the children; here the test does.
    scroll.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
    scroll.layout(0, 0, 400, 600)
    idleMain()
    // Turning watching on reports the current layout once, right away.
    js().setViewProp(view, "watching", true)
    val report = mapOf("contentHeight" to 450.0, "viewportHeight" to 300.0, "offset" to 0.0, "bottomInset" to 20.0)
    assertEquals(listOf(report), events("onNativeLayout"))
    // A layout pass with nothing changed sends no event.
    view.requestLayout()
    idleMain()
    assertEquals(1, events("onNativeLayout").size)
    scroll.scrollTo(0, 100)
    view.requestLayout()
    idleMain()
    assertEquals(report + ("offset" to 50.0), events("onNativeLayout").last())

    // After destroyView, further scrolling and layout send nothing more.
    js().destroyView(view)
    scroll.scrollTo(0, 200)
    view.requestLayout()
    idleMain()
    assertEquals(2, events("onNativeLayout").size)
  }

  @Test
  fun systemBarsAppearanceAndImeState() {
    val controller = startMain()
    fun call(function: String, vararg args: Any?) = (js().callFunction("GdSystemBars", function, *args) as JsPromise).value
    assertEquals("apr=0x18", call("setLightSystemBars", true))
    assertEquals("apr=0x0", call("setLightSystemBars", false))
    @Suppress("UNCHECKED_CAST")
    val screenOff = { (call("getImeState") as Map<String, Any>)["screenOff"] }
    assertEquals(
      mapOf("visible" to false, "height" to 0.0, "windowFocused" to true, "screenOff" to false),
      call("getImeState"),
    )
    // The broadcast alone turns screenOff to true.
    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
    idleMain()
    assertEquals(true, screenOff())
    // Entering the background recomputes it from the power manager.
    controller.pause()
    // Robolectric's screen is on by default, so pausing resets screenOff to false; once the screen
    // is turned off, the next pause reports true.
    assertEquals(false, screenOff())
    shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).turnScreenOn(false)
    controller.resume().pause()
    assertEquals(true, screenOff())
  }
}
