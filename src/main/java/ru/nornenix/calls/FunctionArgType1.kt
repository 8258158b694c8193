/*
 * Returns the reflected Kotlin type of non-null Int whenever invoked.
 */
package ru.nornenix.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FunctionArgType1 : Function0<KType> {
  override fun invoke() = typeOf<Int>()
}
