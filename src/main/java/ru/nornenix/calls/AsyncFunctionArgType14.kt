/*
 * Returns the reflected Kotlin type of non-null String whenever invoked.
 */
package ru.nornenix.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionArgType14 : Function0<KType> {
  override fun invoke() = typeOf<String>()
}
