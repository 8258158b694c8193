package ru.nornenix.messenger.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext

/**
 * Declines a ringing call from the card or the full-screen prompt: stops the ringing, then hands
 * the reject to the app as the headless JS task "GdCallReject", or opens the call screen on the
 * fallback link when the task cannot run.
 */
class GdCallReject : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val chatId = intent.getLongExtra("gd.call.chatId", -1L).takeIf { it >= 0 } ?: return
    GdCallCard(context).dismiss(chatId, "reject")
    val task = Arguments.createMap().apply {
      putDouble("chatId", chatId.toDouble())
      putString("appUrl", intent.getStringExtra("gd.call.appUrl").orEmpty())
      intent.getLongExtra("gd.call.appUserId", -1L).takeIf { it >= 0 }?.let { putDouble("appUserId", it.toDouble()) }
    }
    if (startAppTask(context, "GdCallReject", task)) return
    val fallback = intent.getStringExtra("gd.call.fallback") ?: return
    context.startActivity(
      Intent(context, GdCallActivity::class.java)
        .setData(Uri.parse(fallback))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
  }
}

/** Starts the headless JS task [taskKey], starting the app's React host when it is not running. */
internal fun startAppTask(context: Context, taskKey: String, data: WritableMap): Boolean = try {
  val host = (context.applicationContext as ReactApplication).reactHost
  host.start()
  val reactContext = checkNotNull(host.currentReactContext) { "No React context" }
  HeadlessJsTaskContext.getInstance(reactContext).startTask(HeadlessJsTaskConfig(taskKey, data, 30_000L, true))
  true
} catch (error: RuntimeException) {
  Log.w("GdPush", "[gd] Push: task $taskKey not started: ${error.javaClass.simpleName}")
  false
}
