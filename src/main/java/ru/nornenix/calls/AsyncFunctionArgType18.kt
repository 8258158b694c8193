/*
 * Returns the reflected Kotlin type of nullable Double whenever invoked.
 */
package ru.nornenix.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionArgType18 : Function0<KType> {
  override fun invoke() = typeOf<Double?>()
}
