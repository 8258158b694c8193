/*
 * Runs one delayed callback per id on the main looper and reports the id through emit when it
 * fires. Scheduling an id again replaces its earlier timer, cancel drops one, and dispose removes
 * all and makes later scheduling a no-op. The methods and the posted runnable all lock the same
 * instance.
 */
package ru.nornenix.calls

import android.os.Handler
import android.os.Looper

class GdCallTimers(private val emit: (Int) -> Unit) {
  private val handler = Handler(Looper.getMainLooper())
  private val pending = linkedMapOf<Int, Runnable>()
  private var disposed = false

  @Synchronized
  fun schedule(id: Int, delay: Double) {
    if (disposed) return
    require(delay.isFinite()) { "Invalid call timer delay" }

    cancel(id)
    // Emits only if the timer is still pending and the timers are not disposed.
    val runnable = Runnable {
      synchronized(this) {
        if (disposed || pending.remove(id) == null) return@Runnable
        emit(id)
      }
    }
    pending[id] = runnable
    // Fractions are truncated and anything under 1 ms, such as 0.4 or -5.0, waits 1 ms.
    handler.postDelayed(runnable, delay.toLong().coerceAtLeast(1))
  }

  @Synchronized
  fun cancel(id: Int) {
    pending.remove(id)?.let(handler::removeCallbacks)
  }

  @Synchronized
  fun dispose() {
    disposed = true
    pending.values.forEach(handler::removeCallbacks)
    pending.clear()
  }
}
