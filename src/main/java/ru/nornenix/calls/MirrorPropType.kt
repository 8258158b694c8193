/*
 * Returns the reflected Kotlin type of nullable Boolean whenever invoked.
 */
package ru.nornenix.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object MirrorPropType : Function0<KType> {
  override fun invoke() = typeOf<Boolean?>()
}
