/*
 * Returns the reflected Kotlin type of nullable String whenever invoked.
 */
package ru.nornenix.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object TrackIdPropType : Function0<KType> {
  override fun invoke() = typeOf<String?>()
}
