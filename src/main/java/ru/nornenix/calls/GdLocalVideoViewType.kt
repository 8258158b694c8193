/*
 * Returns the reflected Kotlin type of GdLocalVideoView whenever invoked.
 */
package ru.nornenix.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object GdLocalVideoViewType : Function0<KType> {
  override fun invoke() = typeOf<GdLocalVideoView>()
}
