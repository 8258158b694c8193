/*
 * Holds the one active call's picture-in-picture state and drives an activity's system PiP window
 * from it. update() turns the caller's JSON payload into a Session, starts the foreground
 * background service and pushes PiP params to the owning activity; a null payload tears all of
 * that down. The service callbacks set or clear serviceReady, which gates auto-entry and
 * visibility, and each one reapplies the params. Activity lifecycle hooks and broadcasts from the
 * PiP buttons feed state back in, and emit() passes events to the registered listeners only while
 * a session exists.
 */
package ru.nornenix.calls

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.util.Log
import android.util.Rational
import com.facebook.react.bridge.ReactContext
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONObject

object GdCallPictureInPicture {
  /**
   * One call's parsed payload. The token survives updates that keep the same key and ties PiP
   * button broadcasts to this session.
   */
  data class Session(
    val chatId: Long,
    val key: String,
    val token: String,
    val title: String,
    val micLabel: String,
    val cameraLabel: String?,
    val endLabel: String,
    val openLabel: String,
    val video: Boolean,
    val micEnabled: Boolean,
    val cameraEnabled: Boolean,
    val isGroup: Boolean,
  )

  var session: Session? = null
    private set

  private var serviceReady = false
  private var ownerVisible = false
  /**
   * The activity is held weakly, and every callback checks identity against owner.get() so that
   * events from other activities are ignored.
   */
  private var owner: WeakReference<Activity> = WeakReference(null)
  private var videoKey: String? = null
  /**
   * Reset to 16:9 whenever update() sees a different key than the one the last size was measured
   * for.
   */
  private var videoRatio = Rational(16, 9)
  /**
   * Set by handleAction for a hangup without returnToApp, so that update(null) skips relaunching
   * the app for that session.
   */
  private var backgroundHangupToken: String? = null
  /**
   * Copy-on-write lets a listener remove itself during emit; adding the same lambda instance twice
   * keeps one entry.
   */
  private val listeners = CopyOnWriteArraySet<(Map<String, Any?>) -> Unit>()

  fun addListener(listener: (Map<String, Any?>) -> Unit) {
    listeners.add(listener)
  }

  fun removeListener(listener: (Map<String, Any?>) -> Unit) {
    listeners.remove(listener)
  }

  /**
   * Returns a status string. A null payload stops everything and returns "stopped"; otherwise it
   * returns "no-activity", "not-visible", "started" or "unavailable".
   */
  fun update(context: Context, activity: Activity?, payload: String?): String {
    if (payload == null) {
      val previousActivity = owner.get()
      // A hangup pressed in the PiP window without returning to the app leaves the app in the background.
      val shouldLaunchApp =
        isPipVisible() && session?.let { backgroundHangupToken != it.token } == true
      backgroundHangupToken = null
      // Emitted before session is nulled, since emit drops events once there is no session key.
      emit("state", mapOf("inPip" to false))
      session = null
      serviceReady = false
      GdCallBackgroundRuntime.stop()
      context.stopService(
        Intent(context, GdCallBackgroundService::class.java),
      )
      // With session now null, configure sets params without actions and, on S and later, with
      // auto-enter off. An activity still in PiP is finished unless restoreApp brought the app
      // back to this same activity.
      previousActivity?.let {
        configure(it)
        if (
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
          it.isInPictureInPictureMode &&
          !(shouldLaunchApp && restoreApp(it))
        ) {
          it.finish()
        }
      }
      owner.clear()
      ownerVisible = false
      return "stopped"
    }

    // Parsing happens first, so a malformed payload throws even when there is no usable activity.
    val json = JSONObject(payload)
    if (activity == null || activity.isFinishing || activity.isDestroyed) return "no-activity"
    // An activity without window focus is accepted only when it is already in PiP, which needs O
    // or later.
    if (!activity.hasWindowFocus() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !activity.isInPictureInPictureMode)) return "not-visible"
    val key = json.getString("key")
    if (videoKey != key) videoRatio = Rational(16, 9)

    val previous = session
    if (previous?.key != key) {
      serviceReady = false
      backgroundHangupToken = null
    }
    // Reusing the token for the same key keeps buttons that were already issued valid. A new key
    // gets a fresh UUID, so handleAction rejects the old session's buttons.
    val token = if (previous?.key == key) previous!!.token else UUID.randomUUID().toString()
    session = Session(
      chatId = json.getLong("chatId"),
      key = key,
      token = token,
      title = json.getString("title"),
      micLabel = json.getString("micLabel"),
      cameraLabel = json.optString("cameraLabel").takeIf { it.isNotBlank() },
      endLabel = json.getString("endLabel"),
      openLabel = json.getString("openLabel"),
      video = json.getBoolean("video"),
      micEnabled = json.optBoolean("micEnabled", true),
      cameraEnabled = json.optBoolean("cameraEnabled", false),
      isGroup = json.optBoolean("isGroup", false),
    )
    // A newly adopted activity counts as visible until onActivityVisibilityChanged reports
    // otherwise.
    if (owner.get() !== activity) ownerVisible = true
    owner = WeakReference(activity)
    if (context is ReactContext) GdCallBackgroundRuntime.prepare(context)

    return try {
      val intent = Intent(context, GdCallBackgroundService::class.java)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
      } else {
        @Suppress("DEPRECATION")
        context.startService(intent)
      }
      configure(activity)
      "started"
    } catch (error: RuntimeException) {
      // serviceFailed reapplies the params itself, so configure being skipped on this path leaves
      // no stale state.
      serviceFailed(error.javaClass.simpleName)
      "unavailable"
    }
  }

  /**
   * Does nothing without a session. serviceReady is set before configure so that params can enable
   * auto-enter.
   */
  fun onServiceReady() {
    val current = session ?: return
    GdCallBackgroundRuntime.start(current.key)
    serviceReady = true
    owner.get()?.let(::configure)
    GdCallBackgroundRuntime.refreshPipRendering()
  }

  fun onServiceStopped() {
    serviceReady = false
    GdCallBackgroundRuntime.stop()
    owner.get()?.let(::configure)
  }

  fun updateVideoSize(key: String, width: Double, height: Double) {
    if (!width.isFinite() || !height.isFinite() || width <= 0.0 || height <= 0.0) return
    val current = session
    // Sizes for another key are ignored while a session exists; with no session, any key is
    // stored.
    if (current != null && current.key != key) return
    // The ratio is clamped to 0.42..2.38 and kept in thousandths. For example, 1920x1080 gives
    // 1.777 and so 1777/1000, while 4000x1000 gives 4.0, which is clamped to 2380/1000.
    val ratio = Rational(((width / height).coerceIn(0.42, 2.38) * 1_000).toInt(), 1_000)
    if (videoKey == key && videoRatio == ratio) return
    videoKey = key
    videoRatio = ratio
    owner.get()?.let(::configure)
  }

  fun serviceFailed(reason: String) {
    serviceReady = false
    GdCallBackgroundRuntime.stop()
    owner.get()?.let(::configure)
    emit("error", mapOf("reason" to reason))
  }

  /**
   * Below S this enters PiP by hand. On S and later the system auto-enters through
   * setAutoEnterEnabled, so only the inPip=true event is sent. That event is reversed if entry
   * returns false or throws.
   */
  fun onUserLeaveHint(activity: Activity) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || owner.get() !== activity) return
    if (!eligible(activity)) return
    emit("state", mapOf("inPip" to true))
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      try {
        if (!activity.enterPictureInPictureMode(params(activity))) {
          emit("state", mapOf("inPip" to false))
        }
      } catch (error: RuntimeException) {
        emit("state", mapOf("inPip" to false))
        emit("error", mapOf("reason" to error.javaClass.simpleName))
      }
    }
  }

  fun onModeChanged(activity: Activity, inPip: Boolean) {
    if (owner.get() !== activity) return
    GdCallBackgroundRuntime.refreshPipRendering()
    emit("state", mapOf("inPip" to inPip))
  }

  fun onActivityVisibilityChanged(activity: Activity, visible: Boolean) {
    if (owner.get() !== activity) return
    ownerVisible = visible
    GdCallBackgroundRuntime.refreshPipRendering()
  }

  /**
   * Visible only when every condition holds, including that the service is ready and the owner is
   * marked visible.
   */
  fun isPipVisible(): Boolean {
    val activity = owner.get() ?: return false
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      serviceReady &&
      session != null &&
      ownerVisible &&
      !activity.isFinishing &&
      !activity.isDestroyed &&
      activity.isInPictureInPictureMode
  }

  fun onWindowFocusChanged(hasFocus: Boolean) {
    // Resume events bypass emit, so they are sent even without a session and carry no key.
    if (hasFocus) listeners.forEach { it(mapOf("type" to "resume")) }
  }

  /**
   * PiP is offered only for a video session once the service is ready and the device reports the
   * PiP feature.
   */
  private fun eligible(activity: Activity): Boolean {
    return serviceReady &&
      session?.video == true &&
      activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
  }

  /**
   * Failures from setPictureInPictureParams are reported as error events instead of thrown.
   */
  private fun configure(activity: Activity) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    try {
      activity.setPictureInPictureParams(params(activity))
    } catch (error: RuntimeException) {
      emit("error", mapOf("reason" to error.javaClass.simpleName))
    }
  }

  private fun params(activity: Activity): PictureInPictureParams {
    val builder = PictureInPictureParams.Builder().setAspectRatio(videoRatio)
    val bounds = Rect()
    // The source rect hint is set only when the decor view has a visible area.
    if (activity.window.decorView.getGlobalVisibleRect(bounds)) builder.setSourceRectHint(bounds)
    session?.let {
      // Each button gets its own request code and an icon that reflects the current mic or camera
      // state.
      val actions = mutableListOf(
        RemoteAction(
          Icon.createWithResource(
            activity,
            if (it.micEnabled) R.drawable.gd_call_mic else R.drawable.gd_call_mic_off
          ),
          it.micLabel,
          it.micLabel,
          actionIntent(activity, "mic", 3581),
        ),
      )
      it.cameraLabel?.let { label ->
        actions += RemoteAction(
          Icon.createWithResource(
            activity,
            if (it.cameraEnabled) R.drawable.gd_call_camera else R.drawable.gd_call_camera_off
          ),
          label,
          label,
          actionIntent(activity, "camera", 3584),
        )
      }
      // The end button is always added, with a leave icon for group calls, and its intent is
      // marked returnToApp.
      actions += RemoteAction(
        Icon.createWithResource(
          activity,
          if (it.isGroup) R.drawable.gd_call_leave else R.drawable.gd_call_end
        ),
        it.endLabel,
        it.endLabel,
        actionIntent(activity, "hangup", 3585, returnToApp = true),
      )
      builder.setActions(actions)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      builder.setAutoEnterEnabled(eligible(activity)).setSeamlessResizeEnabled(false)
    }
    return builder.build()
  }

  /**
   * Returns true only if the launch intent started and resolves to this same activity class.
   * Otherwise update() finishes the PiP activity.
   */
  private fun restoreApp(activity: Activity): Boolean {
    val launch = activity.packageManager
      .getLaunchIntentForPackage(activity.packageName)
      ?: return false
    launch.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
    return try {
      activity.startActivity(launch)
      launch.component?.className == activity.javaClass.name
    } catch (error: RuntimeException) {
      Log.w("GdCallPip", "Cannot return from PiP: ${error.javaClass.simpleName}")
      false
    }
  }

  fun actionIntent(
    context: Context,
    action: String,
    requestCode: Int,
    returnToApp: Boolean = false,
  ): PendingIntent {
    // The session token and the action name in the data URI make each intent distinct. The extras
    // are what handleAction checks.
    val intent = Intent(context, GdCallPipAction::class.java).apply {
      setAction("${context.packageName}.call.$action")
      val branch = if (returnToApp) "pip/" else ""
      data = Uri.parse(
        "gd-call-pip://${context.packageName}/${session?.token}/$branch$action",
      )
      putExtra("token", session?.token)
      putExtra("key", session?.key)
      putExtra("action", action)
      putExtra("returnToApp", returnToApp)
    }
    return PendingIntent.getBroadcast(
      context,
      requestCode,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  /**
   * Broadcasts whose token or key differ from the current session are dropped, so buttons from an
   * earlier session do nothing. Only mic, camera and hangup are passed on.
   */
  fun handleAction(intent: Intent) {
    val current = session ?: return
    if (intent.getStringExtra("token") != current.token ||
      intent.getStringExtra("key") != current.key) return
    val action = intent.getStringExtra("action") ?: return
    if (action !in setOf("mic", "camera", "hangup")) return
    if (action == "hangup" && !intent.getBooleanExtra("returnToApp", false)) {
      backgroundHangupToken = current.token
    }
    emit("action", mapOf("action" to action))
  }

  /**
   * Events are dropped without a session. Every delivered map carries type and key merged with the
   * extras.
   */
  private fun emit(type: String, extra: Map<String, Any>) {
    val key = session?.key ?: return
    listeners.forEach { it(mapOf("type" to type, "key" to key) + extra) }
  }
}
