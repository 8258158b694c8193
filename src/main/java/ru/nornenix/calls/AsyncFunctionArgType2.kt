/*
 * Returns the reflected Kotlin type of nullable String whenever invoked.
 */
package ru.nornenix.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionArgType2 : Function0<KType> {
  override fun invoke() = typeOf<String?>()
}
