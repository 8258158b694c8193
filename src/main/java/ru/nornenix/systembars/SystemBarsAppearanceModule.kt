package ru.nornenix.systembars

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.os.Build
import android.os.PowerManager
import android.view.Window
import android.view.WindowInsetsController
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class SystemBarsAppearanceModule : Module() {
  // Whether the screen was off while the app was away. Recomputed from the
  // power manager when the activity enters the background, and set to true by
  // the screen receiver on any SCREEN_OFF/SCREEN_ON broadcast.
  @Volatile
  private var screenOffWhileAway = false

  // SCREEN_OFF/SCREEN_ON cannot be received via a manifest <receiver>, so the
  // receiver is registered at runtime in OnCreate and unregistered in OnDestroy.
  private var screenReceiver: BroadcastReceiver? = null

  override fun definition() =
    ModuleDefinition {
      Name("GdSystemBars")

      OnCreate {
        // Without a context no receiver is registered, and only the background handler updates the
        // flag.
        val ctx = appContext.reactContext ?: return@OnCreate
        val receiver =
          object : BroadcastReceiver() {
            override fun onReceive(
              context: Context?,
              intent: Intent?,
            ) {
              // Any SCREEN_ON also sets the flag, so once set it stays true until the next entry
              // into the background recomputes it.
              screenOffWhileAway = true
            }
          }
        val filter =
          IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
          }
        ContextCompat.registerReceiver(ctx, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        screenReceiver = receiver
      }

      OnDestroy {
        val ctx = appContext.reactContext
        val receiver = screenReceiver
        if (ctx != null && receiver != null) {
          try {
            ctx.unregisterReceiver(receiver)
          } catch (e: IllegalArgumentException) {
            // Receiver was not registered.
          }
        }
        // Cleared even when unregistering failed, so a later destroy does not retry.
        screenReceiver = null
      }

      // Records whether the screen is non-interactive (PowerManager.isInteractive)
      // at the moment the activity goes to the background.
      OnActivityEntersBackground {
        val powerManager = appContext.reactContext?.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // A missing power manager gives false here, never true.
        screenOffWhileAway = powerManager?.isInteractive == false
      }

      AsyncFunction("setLightSystemBars") { light: Boolean ->
        val activity = appContext.currentActivity ?: return@AsyncFunction "no-activity"
        // Window.insetsController exists only from API 30, so older devices return before touching
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
          return@AsyncFunction "skipped-below-api-30"
        }
        applyAppearance(activity.window, light)
      }.runOnQueue(Queues.MAIN)

      // Read-only snapshot of the IME's current state at the moment it's
      // called. Runs on the main queue because it reads the window's root
      // insets.
      AsyncFunction("getImeState") {
        val activity = appContext.currentActivity ?: return@AsyncFunction null
        val rootInsets = ViewCompat.getRootWindowInsets(activity.window.decorView) ?: return@AsyncFunction null
        // Converts pixels to dp using system density, e.g. an 840 px inset at density 2.625
        // reports 320.0.
        val density = Resources.getSystem().displayMetrics.density
        mapOf(
          "visible" to rootInsets.isVisible(WindowInsetsCompat.Type.ime()),
          "height" to (rootInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom / density).toDouble(),
          "windowFocused" to activity.hasWindowFocus(),
          // Same value the background handler and the screen receiver above track.
          "screenOff" to screenOffWhileAway,
        )
      }.runOnQueue(Queues.MAIN)
    }

  private fun applyAppearance(
    window: Window,
    light: Boolean,
  ): String {
    val controller = window.insetsController ?: return "no-controller"
    val flags =
      WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
    // The mask limits the change to the two light-bar bits, so other appearance flags keep their
    // values; passing 0 clears both.
    controller.setSystemBarsAppearance(if (light) flags else 0, flags)
    // Reads back only the masked bits, e.g. both light bits set gives "apr=0x18" (0x8 or 0x10).
    val apr = controller.systemBarsAppearance and flags
    return "apr=0x" + Integer.toHexString(apr)
  }
}
