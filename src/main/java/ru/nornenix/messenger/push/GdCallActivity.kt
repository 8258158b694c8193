package ru.nornenix.messenger.push

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import ru.nornenix.calls.GdCallPictureInPicture

/**
 * Incoming-call Activity that shows over the lock screen and turns the screen on. It runs the
 * `main` React component and forwards picture-in-picture and visibility events to
 * [GdCallPictureInPicture].
 */
class GdCallActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // Runs on the launching intent before React starts, so the call card is silenced as soon as an
    // accept link opens the activity.
    silenceAnswer(intent)
    // setShowWhenLocked and setTurnScreenOn exist from API 27; older releases need the deprecated
    // window flags instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
      )
    }
    // Saved state is discarded so the activity always starts fresh.
    super.onCreate(null)
  }

  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled) {},
    )

  override fun onNewIntent(intent: Intent) {
    silenceAnswer(intent)
    // Stored before super so later reads of intent see this deep link rather than the one that
    // first created the activity.
    setIntent(intent)
    super.onNewIntent(intent)
  }

  /**
   * Back finishes the call activity instead of falling back to the default behaviour.
   */
  override fun invokeDefaultOnBackPressed() {
    // Closes the call screen directly, whatever React did not handle.
    finish()
  }

  override fun onUserLeaveHint() {
    super.onUserLeaveHint()
    // Forwarded after super so the picture-in-picture helper can act when the user leaves the call
    // screen.
    GdCallPictureInPicture.onUserLeaveHint(this)
  }

  override fun onStart() {
    super.onStart()
    GdCallPictureInPicture.onActivityVisibilityChanged(this, true)
  }

  override fun onStop() {
    super.onStop()
    GdCallPictureInPicture.onActivityVisibilityChanged(this, false)
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    GdCallPictureInPicture.onWindowFocusChanged(hasFocus)
  }

  override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    GdCallPictureInPicture.onModeChanged(this, isInPictureInPictureMode)
  }

  /**
   * On `action=accept`, silence the call card for the deep link's `chatId` and `token`.
   */
  private fun silenceAnswer(started: Intent) {
    val url = started.data ?: return
    // Any other action, or a missing or non-numeric chatId, or a missing token, leaves the card
    // untouched.
    if (url.getQueryParameter("action") != "accept") return
    val chatId = url.getQueryParameter("chatId")?.toLongOrNull() ?: return
    val token = url.getQueryParameter("token") ?: return
    GdCallCard(this).silenceForAnswer(chatId, token)
  }

}
