/*
 * Stand-in for React Native's activity, host and autolinking classes (com.facebook.react), which are
 * not served on Maven Central. There is no JavaScript engine here: the host creates the
 * ReactContext and its native modules, drives their lifecycle from the activities, and answers
 * back presses as a JS tree without a BackHandler would, by handing them back to the activity.
 */
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactContext
import com.gardalor.WebRTCModule.WebRTCModulePackage
import expo.modules.ExpoModulesPackage

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactContext): List<NativeModule>
}

/** Autolinking's output: the packages of the native libraries the app depends on. */
class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(ExpoModulesPackage(), WebRTCModulePackage())
}

object ReactNativeApplicationEntryPoint {
  var isLoaded = false
    private set

  fun loadReactNative(context: Context) {
    isLoaded = true
  }
}

interface ReactHost {
  val currentReactContext: ReactContext?

  fun start()

  fun destroy()

  fun onHostResume(activity: Activity)

  fun onHostPause(activity: Activity)

  fun onHostDestroy(activity: Activity)

  fun onBackPressed(): Boolean
}

class ReactHostImpl(private val context: Context, private val packages: List<ReactPackage>) : ReactHost {
  override var currentReactContext: ReactContext? = null
    private set
  private var backHandler: ReactActivity? = null

  override fun start() {
    if (currentReactContext != null) return
    check(ReactNativeApplicationEntryPoint.isLoaded) { "React Native is not loaded" }
    val reactContext = ReactContext(context.applicationContext)
    currentReactContext = reactContext
    reactContext.initializeModules(packages.flatMap { it.createNativeModules(reactContext) })
  }

  override fun destroy() {
    currentReactContext?.destroyInstance()
    currentReactContext = null
  }

  override fun onHostResume(activity: Activity) {
    backHandler = activity as? ReactActivity
    currentReactContext?.onHostResume(activity)
  }

  override fun onHostPause(activity: Activity) {
    if (currentReactContext?.currentActivity === activity) currentReactContext?.onHostPause()
  }

  override fun onHostDestroy(activity: Activity) {
    if (backHandler === activity) backHandler = null
    if (currentReactContext?.currentActivity === activity) currentReactContext?.onHostDestroy()
  }

  /** The JS tree registers no BackHandler, so React calls the activity's default at once. */
  override fun onBackPressed(): Boolean {
    val handler = backHandler ?: return false
    if (currentReactContext == null) return false
    handler.invokeDefaultOnBackPressed()
    return true
  }
}

/** The surface that shows the root component [moduleName]. */
class ReactRootView(context: Context, val moduleName: String?) : FrameLayout(context)

open class ReactActivityDelegate(private val activity: ReactActivity?, private val mainComponentName: String?) {
  private val reactHost: ReactHost
    get() = (activity!!.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    reactHost.start()
    activity!!.setContentView(ReactRootView(activity, mainComponentName))
  }

  open fun onResume() = reactHost.onHostResume(activity!!)

  open fun onPause() = reactHost.onHostPause(activity!!)

  open fun onDestroy() = reactHost.onHostDestroy(activity!!)

  open fun onBackPressed(): Boolean = reactHost.onBackPressed()
}

abstract class ReactActivity : ComponentActivity() {
  private val reactDelegate by lazy { createReactActivityDelegate() }

  open fun getMainComponentName(): String? = null

  @get:JvmName("mainComponentNameValue")
  val mainComponentName: String?
    get() = getMainComponentName()

  open fun createReactActivityDelegate(): ReactActivityDelegate = ReactActivityDelegate(this, mainComponentName)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    reactDelegate.onCreate(savedInstanceState)
  }

  override fun onResume() {
    super.onResume()
    reactDelegate.onResume()
  }

  override fun onPause() {
    super.onPause()
    reactDelegate.onPause()
  }

  override fun onDestroy() {
    super.onDestroy()
    reactDelegate.onDestroy()
  }

  @Deprecated("Deprecated in Android")
  override fun onBackPressed() {
    if (!reactDelegate.onBackPressed()) super.onBackPressed()
  }

  open fun invokeDefaultOnBackPressed() {
    @Suppress("DEPRECATION")
    super.onBackPressed()
  }
}
