/*
 * Hosts the React Native root component "main" through an Expo-wrapped delegate and passes
 * visibility, focus, leave-hint and picture-in-picture events on to GdCallPictureInPicture. On
 * Android 13 up to, but not including, BAKLAVA, a back callback added in onCreate sends BACK
 * through onBackPressed. When React Native falls back to the default action,
 * invokeDefaultOnBackPressed switches that callback off for the call so the press cannot loop. On
 * Android 11 and older, the default back action moves the task to the back instead of finishing
 * the activity.
 */
package pro.greendata.app.messenger

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import ru.nornenix.calls.GdCallPictureInPicture

class MainActivity : ReactActivity() {
  /**
   * Starts enabled. While it calls onBackPressed it switches itself off, because
   * ComponentActivity.onBackPressed sends the press through onBackPressedDispatcher, which would
   * pick this enabled callback again and recurse. The finally block turns it back on even if
   * onBackPressed throws.
   */
  private val gdBackBridge =
    object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        isEnabled = false
        try {
          this@MainActivity.onBackPressed()
        } finally {
          isEnabled = true
        }
      }
    }

  override fun onStart() {
    super.onStart()
    // Paired with the false call in onStop, so GdCallPictureInPicture sees true only between start
    // and stop.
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

  override fun onCreate(savedInstanceState: Bundle?) {
    SplashScreenManager.registerOnActivity(this)
    // Passing null instead of savedInstanceState discards any saved state, so the activity always
    // builds fresh after being recreated.
    super.onCreate(null)
    // On Android 13 to 15, route BACK through this callback so it stays
    // inside the React Native tree.
    if (Build.VERSION.SDK_INT in Build.VERSION_CODES.TIRAMISU..<Build.VERSION_CODES.BAKLAVA) {
      // Bound to this activity as lifecycle owner, so the dispatcher drops the callback when the
      // activity is destroyed.
      onBackPressedDispatcher.addCallback(this, gdBackBridge)
    }
  }

  override fun onUserLeaveHint() {
    super.onUserLeaveHint()
    GdCallPictureInPicture.onUserLeaveHint(this)
  }

  override fun onPictureInPictureModeChanged(
    isInPictureInPictureMode: Boolean,
    newConfig: Configuration,
  ) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    GdCallPictureInPicture.onModeChanged(this, isInPictureInPictureMode)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate] which
   * allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(
        this,
        mainComponentName,
        DefaultNewArchitectureEntryPoint.fabricEnabled,
      ) {},
    )

  /**
   * Runs the default back behaviour with the back bridge disabled, so the
   * dispatcher does not route the press back into it.
   */
  override fun invokeDefaultOnBackPressed() {
    gdBackBridge.isEnabled = false
    try {
      gdInvokeDefaultOnBackPressed()
    } finally {
      // Re-enabled in finally so later presses reach the bridge again even if the default action
      // throws.
      gdBackBridge.isEnabled = true
    }
  }

  /**
   * On Android 11 and older, move the task to the back instead of finishing
   * the root activity; fall back to the default when that is not possible.
   */
  private fun gdInvokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // With false, moveTaskToBack only succeeds when this activity is the task root. A false
      // result means it is not the root, so the normal default runs.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
    } else {
      super.invokeDefaultOnBackPressed()
    }
  }
}
