/*
 * Passes the nullable value unchanged to the view's setTrackId method.
 */
package ru.nornenix.calls

object GdLocalVideoTrackIdSetter : (GdLocalVideoView, String?) -> Unit {
  override fun invoke(view: GdLocalVideoView, value: String?) {
    view.setTrackId(value)
  }
}
