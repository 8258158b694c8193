/*
 * Casts the given view to GdLocalVideoView and calls its release method.
 */
package ru.nornenix.calls

import android.view.View

object GdLocalVideoReleaser : Function1<View, Unit> {
  override fun invoke(view: View) {
    (view as GdLocalVideoView).release()
  }
}
