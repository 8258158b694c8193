/*
 * Singleton that runs one headless JS task, "GdCallBackground", per room key against a weakly held
 * ReactContext, and lets callers wait for that task to end. prepare binds a context. start
 * launches the task and listens to host lifecycle. stop clears all state, resolves waiters and
 * finishes the task two seconds later if it is still running. While the host is not resumed and
 * the PiP window is visible, it resumes the Fabric UI manager so the call view keeps rendering,
 * and pauses it again when those conditions end.
 */
package ru.nornenix.calls

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.common.UIManagerType
import expo.modules.kotlin.Promise
import java.lang.ref.WeakReference

object GdCallBackgroundRuntime : LifecycleEventListener {
  private const val TAG = "GdCallRuntime"

  private val handler = Handler(Looper.getMainLooper())

  /**
   * Held weakly so a destroyed React context is not kept alive by this singleton.
   */
  private var context = WeakReference<ReactContext?>(null)
  private var key: String? = null
  private var taskId: Int? = null

  private var pipRendering = false
  private val completions = mutableListOf<Promise>()

  private val renderUpdate = Runnable { updatePipRendering() }

  fun prepare(reactContext: ReactContext) {
    // Rebinding the same context keeps any running task. A different context first stops
    // everything tied to the old one.
    if (context.get() === reactContext) return
    stop()
    context = WeakReference(reactContext)
  }

  fun start(roomKey: String) {
    val current = context.get()
      ?: throw IllegalStateException("Call React context unavailable")

    if (!current.hasActiveReactInstance()) {
      throw IllegalStateException("Call React instance unavailable")
    }

    // Starting the same key again while its task exists does nothing.
    if (key == roomKey && taskId != null) {
      return
    }

    if (key != null) {
      // stop clears the context reference, so the current context is bound again before the new
      // key starts.
      stop()
      context = WeakReference(current)
    }

    key = roomKey
    current.addLifecycleEventListener(this)

    try {
      val taskContext = HeadlessJsTaskContext.getInstance(current)
      val payload = Arguments
        .createMap()
        .apply { putString("key", roomKey) }

      // A timeout of 0 means no timeout, and true lets the task run while the app is in the
      // foreground.
      taskId = taskContext.startTask(
        HeadlessJsTaskConfig(
          "GdCallBackground",
          payload,
          0L,
          true,
        ),
      )

      Log.i(TAG, "Call timer task started")
    } catch (error: RuntimeException) {
      // Rolls back the key, the listener and any waiters before rethrowing, so a failed start
      // leaves nothing half-registered.
      stop()
      throw error
    }

    refreshPipRendering()
  }

  fun waitForEnd(roomKey: String, promise: Promise) {
    // A key that is not running resolves at once with null. Otherwise the promise is resolved by
    // the next stop.
    if (key != roomKey) {
      promise.resolve(null)
    } else {
      completions += promise
    }
  }

  fun stop() {
    val current = context.get()
    val staleTaskId = taskId

    key = null
    taskId = null
    handler.removeCallbacks(renderUpdate)
    restorePipRendering(current)
    current?.removeLifecycleEventListener(this)

    // Copied and cleared before resolving, so a waitForEnd call made during resolution sees key
    // null and resolves at once instead of joining this list.
    val pendingCompletions = completions.toList()
    completions.clear()
    pendingCompletions.forEach { it.resolve(null) }

    context.clear()

    if (current != null && staleTaskId != null) {
      val reference = WeakReference(current)

      // Finishes the old task after 2,000 ms, and only if it is still running. The weak reference
      // keeps the delay from holding the context.
      handler.postDelayed(
        {
          val target = reference.get()

          if (target != null) {
            val taskContext = HeadlessJsTaskContext.getInstance(target)

            if (taskContext.isTaskRunning(staleTaskId)) {
              taskContext.finishTask(staleTaskId)
            }
          }
        },
        2_000L,
      )

      Log.i(TAG, "Call timer task released")
    }
  }

  fun refreshPipRendering() {
    // Removing before posting collapses repeated requests into a single pending update.
    handler.removeCallbacks(renderUpdate)
    handler.post(renderUpdate)
  }

  override fun onHostPause() {
    // Clearing the flag lets the next update call onHostResume on the UI manager again if the PiP
    // conditions still hold after the host's own pause or resume.
    pipRendering = false
    refreshPipRendering()
  }

  override fun onHostResume() {
    pipRendering = false
    refreshPipRendering()
  }

  override fun onHostDestroy() {
    refreshPipRendering()
  }

  fun releaseContext(reactContext: ReactContext?) {
    if (reactContext == null) return

    // Re-posts itself to the main looper so the context comparison and stop run on the same thread
    // as the other state changes.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      handler.post { releaseContext(reactContext) }
      return
    }

    val current = context.get()

    if (current === reactContext) {
      stop()
    }
  }

  private fun updatePipRendering() {
    val current = context.get() ?: return

    // A resumed host already renders, so the flag is dropped without pausing anything.
    if (current.lifecycleState == LifecycleState.RESUMED) {
      pipRendering = false
      return
    }

    if (key == null || !GdCallPictureInPicture.isPipVisible()) {
      restorePipRendering(current)
      return
    }

    // Skips the resume when it is already in effect or there is no live instance, so onHostResume
    // is not repeated.
    if (pipRendering || !current.hasActiveReactInstance()) return

    val uiManager = UIManagerHelper
      .getUIManager(current, UIManagerType.FABRIC)
      as? LifecycleEventListener

    if (uiManager == null) return

    uiManager.onHostResume()
    pipRendering = true

    Log.i(TAG, "Visible PiP rendering resumed")
  }

  private fun restorePipRendering(reactContext: ReactContext?) {
    if (!pipRendering) return

    pipRendering = false

    // Pauses only a live, non-resumed host, so restoring never stops rendering for a foreground
    // activity.
    if (
      reactContext != null &&
      reactContext.hasActiveReactInstance() &&
      reactContext.lifecycleState != LifecycleState.RESUMED
    ) {
      (
        UIManagerHelper.getUIManager(
          reactContext,
          UIManagerType.FABRIC,
        ) as? LifecycleEventListener
      )?.onHostPause()
    }

    Log.i(TAG, "PiP rendering override released")
  }
}
