/*
 * Returns the reflected Kotlin type of non-null Double whenever invoked.
 */
package ru.nornenix.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FunctionArgType2 : Function0<KType> {
  override fun invoke() = typeOf<Double>()
}
