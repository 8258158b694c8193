/*
 * Stand-in for Expo's AppContext and Promise (expo.modules.kotlin). Besides what the modules read,
 * it holds the JS side: calling a module's functions by name with JS values (numbers as Double),
 * creating a module's view, setting its props and destroying it, and [events], what the modules
 * and views sent to JS.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.CopyOnWriteArrayList

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

/** A promise as JS holds it. */
class JsPromise : Promise {
  @Volatile var isSettled = false
    private set
  @Volatile var value: Any? = null
    private set
  @Volatile var rejection: String? = null
    private set

  override fun resolve(value: Any?) {
    if (isSettled) return
    this.value = value
    isSettled = true
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    if (isSettled) return
    rejection = "$code: $message"
    isSettled = true
  }
}

/** What a module ([sender] its name) or a view ([sender] the view) sent to JS. */
data class JsEvent(val sender: Any, val name: String, val body: Any?)

class AppContext(
  val reactContext: Context?,
  moduleClasses: List<Class<out Module>>,
) : NativeModule, LifecycleEventListener {
  private val modules = moduleClasses.map { it.getDeclaredConstructor().newInstance() }
  private val definitions = linkedMapOf<String, ModuleDefinitionData>()
  private val views = mutableMapOf<View, ModuleDefinitionData>()
  val events = CopyOnWriteArrayList<JsEvent>()

  val currentActivity: Activity?
    get() = (reactContext as? ReactContext)?.currentActivity

  override fun initialize() {
    modules.forEach { module ->
      module.appContext = this
      val definition = module.definition()
      definitions[definition.name] = definition
    }
    (reactContext as? ReactContext)?.addLifecycleEventListener(this)
    definitions.values.forEach { it.onCreate?.invoke() }
  }

  override fun invalidate() {
    (reactContext as? ReactContext)?.removeLifecycleEventListener(this)
    definitions.values.forEach { it.onDestroy?.invoke() }
  }

  override fun onHostResume() {}

  override fun onHostPause() = definitions.values.forEach { it.onActivityEntersBackground?.invoke() }

  override fun onHostDestroy() {}

  fun sendEvent(sender: Any, name: String, body: Any?) {
    events += JsEvent(sender, name, body)
  }

  /** Calls a module function as JS does: a Function gives its result, an AsyncFunction a [JsPromise]. */
  fun callFunction(moduleName: String, functionName: String, vararg args: Any?): Any? {
    val function = definitions.getValue(moduleName).functions.getValue(functionName)
    if (!function.async) return function.call(args, null)
    val promise = JsPromise()
    val run = Runnable {
      try {
        val result = function.call(args, promise)
        if (!function.takesPromise) promise.resolve(result)
      } catch (error: Exception) {
        promise.reject("ERR_FUNCTION_CALL", error.message, error)
      }
    }
    if (function.queue == Queues.MAIN && Looper.myLooper() != Looper.getMainLooper()) {
      Handler(Looper.getMainLooper()).post(run)
    } else {
      run.run()
    }
    return promise
  }

  fun createView(moduleName: String): View {
    val definition = definitions.getValue(moduleName)
    val viewClass = definition.view!!.viewClass.java
    val context = currentActivity ?: reactContext!!
    return viewClass.getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(context, this)
      .also { views[it] = definition }
  }

  fun setViewProp(view: View, name: String, value: Any?) {
    views.getValue(view).view!!.props.getValue(name)(view, value)
  }

  fun destroyView(view: View) {
    views.remove(view)?.view?.onViewDestroys?.invoke(view)
  }
}
