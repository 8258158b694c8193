/*
 * Returns the reflected Kotlin type of non-null Boolean whenever invoked.
 */
package ru.nornenix.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionArgType21 : Function0<KType> {
  override fun invoke() = typeOf<Boolean>()
}
