/*
 * Stand-in for Expo's module API (expo.modules.kotlin.modules): Module and the ModuleDefinition
 * DSL that the app's modules use. JS values are converted to the declared argument types as Expo
 * does (a JS number, always a Double, becomes an Int or Long where one is declared).
 */
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext
  private val name by lazy { definition().name }

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.sendEvent(this.name, name, body)
}

/** Converts a JS value to [type], or throws as Expo does when it cannot. */
fun convertJsValue(value: Any?, type: KType): Any? {
  if (value == null) {
    require(type.isMarkedNullable) { "Cannot pass null as $type" }
    return null
  }
  return when (type.classifier) {
    Int::class -> (value as Number).toInt()
    Long::class -> (value as Number).toLong()
    Double::class -> (value as Number).toDouble()
    else -> (type.classifier as KClass<*>).javaObjectType.cast(value)
  }
}

class JsFunction(
  val async: Boolean,
  private val types: List<KType>,
  private val body: (Array<Any?>) -> Any?,
) {
  var queue = Queues.DEFAULT
    private set
  val takesPromise = types.lastOrNull()?.classifier == Promise::class

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }

  fun call(args: Array<out Any?>, promise: Promise?): Any? {
    val count = if (takesPromise) types.size - 1 else types.size
    // Demands exactly the declared count; Expo also accepts a call that leaves out trailing
    // arguments whose types are nullable, passing null for them.
    require(args.size == count) { "Expected $count arguments, got ${args.size}" }
    val converted = Array(types.size) { if (it < count) convertJsValue(args[it], types[it]) else promise }
    return body(converted)
  }
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, JsFunction>,
  val view: ViewDefinitionBuilder<*>?,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  val onActivityEntersBackground: (() -> Unit)?,
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = linkedMapOf<String, JsFunction>()
  private var view: ViewDefinitionBuilder<*>? = null
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null
  private var onActivityEntersBackground: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  /**
   * Ignores the names here, whereas Expo records them as the events the module can send to JS.
   */
  fun Events(vararg names: String) {}

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun OnActivityEntersBackground(body: () -> Unit) {
    onActivityEntersBackground = body
  }

  fun add(name: String, function: JsFunction) = function.also { functions[name] = it }

  @JvmName("FunctionWithoutArgs")
  inline fun Function(name: String, crossinline body: () -> Any?) =
    add(name, JsFunction(false, emptyList()) { body() })

  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    add(name, JsFunction(false, listOf(typeOf<P0>())) { body(it[0] as P0) })

  inline fun <reified R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
    add(name, JsFunction(false, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) })

  @JvmName("AsyncFunctionWithoutArgs")
  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) =
    add(name, JsFunction(true, emptyList()) { body() })

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, JsFunction(true, listOf(typeOf<P0>())) { body(it[0] as P0) })

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, JsFunction(true, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) })

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = add(name, JsFunction(true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2)
  })

  fun <T : View> View(viewClass: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass).apply(block)
  }

  fun build() = ModuleDefinitionData(name, functions, view, onCreate, onDestroy, onActivityEntersBackground)
}

class ViewDefinitionBuilder<T : View>(val viewClass: KClass<T>) {
  val props = linkedMapOf<String, (View, Any?) -> Unit>()
  var onViewDestroys: ((View) -> Unit)? = null
    private set

  fun Events(vararg names: String) {}

  inline fun <reified P> Prop(name: String, noinline body: (T, P) -> Unit) {
    val type = typeOf<P>()
    props[name] = { view, value -> body(view as T, convertJsValue(value, type) as P) }
  }

  fun OnViewDestroys(body: (T) -> Unit) {
    onViewDestroys = { body(it as T) }
  }
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
