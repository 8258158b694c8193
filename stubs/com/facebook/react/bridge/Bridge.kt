/*
 * Stand-in for React Native's bridge classes (com.facebook.react.bridge): the React context with
 * its lifecycle, listeners and native modules, and the maps handed to JS.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.common.LifecycleState
import com.facebook.react.uimanager.FabricUIManager
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet

interface LifecycleEventListener {
  fun onHostResume()

  fun onHostPause()

  fun onHostDestroy()
}

interface NativeModule {
  fun initialize() {}

  fun invalidate() {}
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  private val listeners = CopyOnWriteArraySet<LifecycleEventListener>()
  private var modules = emptyList<NativeModule>()
  private var activity = WeakReference<Activity>(null)
  private var active = true
  val fabricUIManager = FabricUIManager().also { listeners.add(it) }

  var lifecycleState = LifecycleState.BEFORE_CREATE
    private set

  val currentActivity: Activity?
    get() = activity.get()

  fun initializeModules(nativeModules: List<NativeModule>) {
    modules = nativeModules
    modules.forEach { it.initialize() }
  }

  fun hasActiveReactInstance(): Boolean = active

  fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? =
    modules.firstOrNull(nativeModuleInterface::isInstance)?.let(nativeModuleInterface::cast)

  /** Like React Native, a listener added while resumed hears onHostResume at once. */
  fun addLifecycleEventListener(listener: LifecycleEventListener) {
    listeners.add(listener)
    if (lifecycleState == LifecycleState.RESUMED) listener.onHostResume()
  }

  fun removeLifecycleEventListener(listener: LifecycleEventListener) {
    listeners.remove(listener)
  }

  fun onHostResume(activity: Activity) {
    this.activity = WeakReference(activity)
    lifecycleState = LifecycleState.RESUMED
    listeners.forEach { it.onHostResume() }
  }

  fun onHostPause() {
    lifecycleState = LifecycleState.BEFORE_RESUME
    listeners.forEach { it.onHostPause() }
  }

  fun onHostDestroy() {
    lifecycleState = LifecycleState.BEFORE_CREATE
    activity.clear()
    listeners.forEach { it.onHostDestroy() }
  }

  fun destroyInstance() {
    if (lifecycleState != LifecycleState.BEFORE_CREATE) onHostDestroy()
    modules.forEach { it.invalidate() }
    active = false
  }
}

/**
 * React Native's WritableMap is an interface with many put methods; this stub is a class with only
 * string and double puts.
 */
class WritableMap {
  private val values = linkedMapOf<String, Any?>()

  fun putString(key: String, value: String?) = values.put(key, value).let {}

  fun putDouble(key: String, value: Double) = values.put(key, value).let {}

  fun toHashMap(): HashMap<String, Any?> = HashMap(values)
}

object Arguments {
  fun createMap() = WritableMap()
}
