/*
 * Forwards the first argument, cast to String, and the promise to
 * GdCallBackgroundRuntime.waitForEnd.
 */
package ru.nornenix.calls

import expo.modules.kotlin.Promise

object BackgroundWaitForEndFunction : Function2<Array<Any?>, Promise, Unit> {
  override fun invoke(args: Array<Any?>, promise: Promise) =
    GdCallBackgroundRuntime.waitForEnd(args[0] as String, promise)
}
