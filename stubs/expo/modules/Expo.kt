/*
 * Stand-in for Expo's app-level Android classes (expo.modules), which exist only as npm sources.
 * ExpoModulesPackage plays autolinking: it registers the modules that expo-module.config.json
 * names, in one AppContext per React context.
 */
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactHostImpl
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import org.json.JSONObject

class ExpoModulesPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactContext): List<NativeModule> {
    val config = javaClass.classLoader!!.getResourceAsStream(CONFIG)!!.bufferedReader().use { it.readText() }
    val names = JSONObject(config).getJSONObject("android").getJSONArray("modules")
    val modules = (0 until names.length()).map { Class.forName(names.getString(it)).asSubclass(Module::class.java) }
    return listOf(AppContext(reactContext, modules))
  }

  private companion object {
    const val CONFIG = "expo-module.config.json"
  }
}

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ReactHostImpl(context, packageList)
}

object ApplicationLifecycleDispatcher {
  var application: Application? = null
    private set

  fun onApplicationCreate(application: Application) {
    this.application = application
  }

  /**
   * Does nothing here, while Expo's dispatcher hands the new configuration to each installed
   * package's application lifecycle listeners.
   */
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}

/**
 * Only forwards callbacks to the wrapped delegate; Expo's wrapper also calls installed packages'
 * activity lifecycle listeners.
 */
class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onDestroy() = delegate.onDestroy()

  override fun onBackPressed() = delegate.onBackPressed()
}
