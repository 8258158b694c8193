/*
 * Stand-in for React Native's headless JS tasks (com.facebook.react.jstasks). With no JS engine
 * here, a started task stays running until it is finished; [tasks] is what JS was asked to run.
 */
package com.facebook.react.jstasks

import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.LifecycleState
import java.util.WeakHashMap

class HeadlessJsTaskConfig(
  val taskKey: String,
  val data: WritableMap,
  val timeout: Long,
  val isAllowedInForeground: Boolean,
)

class HeadlessJsTaskContext private constructor(private val reactContext: ReactContext) {
  private val running = linkedMapOf<Int, HeadlessJsTaskConfig>()
  private var lastTaskId = 0

  val tasks: Map<Int, HeadlessJsTaskConfig>
    @Synchronized get() = LinkedHashMap(running)

  @Synchronized
  fun startTask(taskConfig: HeadlessJsTaskConfig): Int {
    check(reactContext.hasActiveReactInstance()) { "No active React instance" }
    check(taskConfig.isAllowedInForeground || reactContext.lifecycleState != LifecycleState.RESUMED) {
      "Tried to start task ${taskConfig.taskKey} while in foreground, but this is not allowed."
    }
    // The timeout is kept but never fires, unlike React Native, which finishes a task when its
    // timeout ends.
    running[++lastTaskId] = taskConfig
    return lastTaskId
  }

  @Synchronized
  fun isTaskRunning(taskId: Int): Boolean = taskId in running

  @Synchronized
  fun finishTask(taskId: Int) {
    running.remove(taskId)
  }

  companion object {
    private val instances = WeakHashMap<ReactContext, HeadlessJsTaskContext>()

    @Synchronized
    fun getInstance(context: ReactContext): HeadlessJsTaskContext =
      instances.getOrPut(context) { HeadlessJsTaskContext(context) }
  }
}
