/*
 * Forwards a String and two numbers, converted to Double, to
 * GdCallPictureInPicture.updateVideoSize.
 */
package ru.nornenix.calls

object PictureInPictureSizeUpdater : Function1<Array<Any?>, Unit> {
  override fun invoke(it: Array<Any?>) : Unit = GdCallPictureInPicture.updateVideoSize(
    it[0] as String,
    (it[1] as Number).toDouble(),
    (it[2] as Number).toDouble()
  )
}
