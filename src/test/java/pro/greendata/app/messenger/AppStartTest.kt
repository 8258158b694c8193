/*
 * Robolectric tests that start MainActivity through startMain. They check that React Native, the
 * Expo lifecycle dispatcher and the app's native modules are set up, and that the back button
 * finishes the activity.
 */
package pro.greendata.app.messenger

import android.content.Intent
import android.os.Looper
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactRootView
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startLoadsReactNativeAndShowsMainWithTheThreeModules() {
    val activity = startMain().get()
    @Suppress("DEPRECATION")
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(ReactNativeApplicationEntryPoint.isLoaded)
    assertSame(app, ApplicationLifecycleDispatcher.application)
    // The content view's first child must be the React root view rendering the "main" component.
    val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ReactRootView
    assertEquals("main", root.moduleName)
    // The three modules answer JS; GdCalls' and GdSystemBars' OnCreate ran.
    assertEquals(true, js().callFunction("GdCalls", "isVideoBackgroundSupported"))
    assertTrue(js().createView("GdChatScroll") is ru.nornenix.chatscroll.GdChatScrollLayoutView)
    assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF) })
  }

  @Test
  fun backGoesThroughReactAndFinishesWithoutLooping() {
    val activity = startMain().get()
    activity.onBackPressedDispatcher.onBackPressed()
    // Draining the main looper lets any work posted while handling back run before the activity is
    // checked.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(activity.isFinishing)
  }
}
