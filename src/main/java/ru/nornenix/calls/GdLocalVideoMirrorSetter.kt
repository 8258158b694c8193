/*
 * Calls setMirror with true only when the value is true; null counts as false.
 */
package ru.nornenix.calls

object GdLocalVideoMirrorSetter : (GdLocalVideoView, Boolean?) -> Unit {
  override fun invoke(view: GdLocalVideoView, value: Boolean?) {
    view.setMirror(value == true)
  }
}
