/*
 * Exposes an Expo native module named GdCalls that links the JavaScript call UI to Android: a
 * local video view, call timers, picture-in-picture state, call notifications and a separate call
 * screen activity. OnCreate registers the picture-in-picture listener and keeps the React context,
 * and OnDestroy disposes the timers, removes that listener and releases that context. Several
 * functions reach the presenter only through explicit broadcasts addressed by class name inside
 * this app's package. The call screen is tracked through a weak reference that
 * rememberCallActivity fills and finishCallActivity clears.
 */
package ru.nornenix.calls

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.WindowManager

import com.facebook.react.bridge.ReactContext

import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.lang.ref.WeakReference

class GdCallsModule : Module() {
  /**
   * Set only by rememberCallActivity, and only when the current activity is the call screen whose
   * intent data equals the call id.
   */
  private var callActivity = WeakReference<Activity?>(null)
  private var moduleContext = WeakReference<ReactContext?>(null)
  /**
   * Kept in a field so the same function instance goes to both addListener and removeListener.
   */
  private val pipListener: (Map<String, Any?>) -> Unit = { this@GdCallsModule.sendEvent("onPictureInPicture", it) }
  /**
   * Each fired timer emits onCallTimer carrying only its id.
   */
  private val callTimers = GdCallTimers { this@GdCallsModule.sendEvent("onCallTimer", mapOf("id" to it)) }

  override fun definition() = ModuleDefinition {
    Name("GdCalls")

    Events("onPictureInPicture", "onCallTimer")

    View(GdLocalVideoView::class) {
      Prop("trackId") { view: GdLocalVideoView, trackId: String? ->
        view.setTrackId(trackId)
      }
      Prop("mirror") { view: GdLocalVideoView, mirror: Boolean? ->
        view.setMirror(mirror == true)
      }
      OnViewDestroys { view ->
        view.release()
      }
    }

    // JavaScript passes seconds, and the timer receives milliseconds: 1.5 becomes 1500.0.
    Function("scheduleCallTimer") { id: Int, delaySeconds: Double ->
      callTimers.schedule(id, delaySeconds * 1_000)
    }

    Function("cancelCallTimer") { id: Int ->
      callTimers.cancel(id)
    }

    AsyncFunction("holdBackgroundCall") { key: String, promise: Promise ->
      GdCallBackgroundRuntime.waitForEnd(key, promise)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("setBackgroundCall") { payload: String? ->
      val context = appContext.reactContext ?: return@AsyncFunction "no-context"
      GdCallPictureInPicture.update(context, appContext.currentActivity, payload)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("setPictureInPictureSize") { key: String, width: Double, height: Double ->
      appContext.reactContext ?: return@AsyncFunction
      GdCallPictureInPicture.updateVideoSize(key, width, height)
    }.runOnQueue(Queues.MAIN)

    Function("isInPictureInPicture") {
      val activity = appContext.currentActivity
      // Picture-in-picture mode is checked only on API 26 and later. Below that, or with no
      // current activity, the result is false.
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity?.isInPictureInPictureMode == true
    }

    // Undoes OnCreate. The saved context is read before the reference is cleared.
    OnDestroy {
      callTimers.dispose()
      GdCallPictureInPicture.removeListener(pipListener)
      GdCallBackgroundRuntime.releaseContext(moduleContext.get())
      moduleContext.clear()
    }

    Function("isCallActivity") {
      val activity = appContext.currentActivity
      activity?.javaClass?.name == CALL_ACTIVITY
    }

    Function("rememberCallActivity") { callId: String ->
      val activity = appContext.currentActivity
      // If the current activity is not that call screen, the answer depends only on whether the
      // remembered activity still shows this call, and the reference is left unchanged.
      if (activity?.javaClass?.name == CALL_ACTIVITY && activity.intent?.dataString == callId) {
        callActivity = WeakReference(activity)
        true
      } else {
        callActivity.get()?.intent?.dataString == callId
      }
    }

    // A call is pending while its notification (tagged by chat, carrying the call token) is shown
    Function("isCallPending") { chatId: Double, token: String ->
      val context = appContext.reactContext ?: return@Function false
      val manager = context.getSystemService(NotificationManager::class.java)
      // Matches the tag made from the chat id, so 42.0 gives "call.42". It also requires the
      // notification extras to carry the same token.
      manager?.activeNotifications?.any {
        it.tag == "call.${chatId.toLong()}" && it.notification.extras.getString("gd.call.token") == token
      } ?: false
    }

    AsyncFunction("stopRinging") { chatId: Double ->
      val context = appContext.reactContext ?: return@AsyncFunction "no-context"
      context.getSystemService(NotificationManager::class.java)
        ?.cancel("call.${chatId.toLong()}", 1)
      context.sendBroadcast(Intent().apply {
        setClassName(context.packageName, PRESENTER)
        putExtra(EXTRA_STOP_RINGING, chatId.toLong())
      })
      "stopped"
    }

    Function("canUseFullScreenIntent") {
      // Before Android 14 there is nothing to check, so the answer is true.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        return@Function true
      }
      val context = appContext.reactContext ?: return@Function false
      context.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() ?: false
    }

    AsyncFunction("openFullScreenIntentSettings") {
      // The activity check runs first, so "no-activity" can be returned even on versions older
      // than Android 14.
      val activity = appContext.currentActivity ?: return@AsyncFunction "no-activity"
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        return@AsyncFunction "not-required"
      }
      activity.startActivity(Intent(
        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
        Uri.parse("package:${activity.packageName}")
      ))
      "opened"
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("finishCallActivity") { callId: String ->
      val activity = callActivity.get() ?: return@AsyncFunction "no-call-activity"
      // A destroyed activity, or one showing another call, is left alone, and the reference is
      // kept.
      if (activity.isDestroyed || activity.intent?.dataString != callId) {
        return@AsyncFunction "stale-call-activity"
      }
      activity.finish()
      callActivity.clear()
      "finished"
    }.runOnQueue(Queues.MAIN)

    OnCreate {
      GdCallPictureInPicture.addListener(pipListener)
      // Saved so that OnDestroy releases this same context, whatever appContext holds by then.
      moduleContext = WeakReference(appContext.reactContext as? ReactContext)
      appContext.reactContext?.let(GdVideoBackground::register)
    }

    Function("isVideoBackgroundSupported") {
      GdVideoBackground.isSupported()
    }

    AsyncFunction("handleCallEvent") { payload: String, appUserId: Double? ->
      val context = appContext.reactContext ?: return@AsyncFunction "no-context"
      context.sendBroadcast(Intent().apply {
        setClassName(context.packageName, PRESENTER)
        putExtra(EXTRA_CALL, payload)
        // A missing user id is sent as -1. setActiveCall encodes a missing chat id the same way.
        putExtra(EXTRA_APP_USER_ID, appUserId?.toLong() ?: -1L)
      })
      "sent"
    }

    AsyncFunction("setActiveCall") { chatId: Double? ->
      val context = appContext.reactContext ?: return@AsyncFunction "no-context"
      context.sendBroadcast(Intent().apply {
        setClassName(context.packageName, PRESENTER)
        putExtra(EXTRA_ACTIVE_CHAT, chatId?.toLong() ?: -1L)
      })
      "sent"
    }

    AsyncFunction("setShowWhenLocked") { enabled: Boolean ->
      val activity = appContext.currentActivity ?: return@AsyncFunction "no-activity"
      // Comparing class names avoids depending on the activity class itself.
      val isCallActivity = activity.javaClass.name == CALL_ACTIVITY
      // Applied on the call screen alone, as GdCallActivity.onCreate applies it.
      if (isCallActivity) {
        // API 27 and later use the activity method. Older versions toggle the deprecated window
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
          activity.setShowWhenLocked(enabled)
        } else {
          @Suppress("DEPRECATION")
          val flag = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          if (enabled) activity.window.addFlags(flag) else activity.window.clearFlags(flag)
        }
      }
      "call-only=$isCallActivity,requested=$enabled"
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("moveToBackground") {
      val activity = appContext.currentActivity ?: return@AsyncFunction "no-activity"
      // With true, the task moves back even when this activity is not the task's root.
      if (activity.moveTaskToBack(true)) "moved" else "not-moved"
    }.runOnQueue(Queues.MAIN)
  }

  /**
   * The presenter and the call screen are named by string, so renaming either class would make
   * broadcasts and call-screen checks stop matching without any error.
   */
  private companion object {
    const val PRESENTER = "ru.nornenix.messenger.push.GdCallPresenter"
    const val CALL_ACTIVITY = "ru.nornenix.messenger.push.GdCallActivity"
    const val EXTRA_CALL = "gd.call.payload"
    const val EXTRA_APP_USER_ID = "gd.call.appUserId"
    const val EXTRA_ACTIVE_CHAT = "gd.call.activeChat"
    const val EXTRA_STOP_RINGING = "gd.call.stopRinging"
  }
}
