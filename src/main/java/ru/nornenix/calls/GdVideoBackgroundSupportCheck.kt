/*
 * Ignores its arguments and returns the result of GdVideoBackground.isSupported.
 */
package ru.nornenix.calls

object GdVideoBackgroundSupportCheck : Function1<Array<Any?>, Any?> {
  override fun invoke(it: Array<Any?>) = GdVideoBackground.isSupported()
}
