/*
 * Builds the React Native host lazily from the autolinked package list through Expo's factory. On
 * process start it sets the new-architecture release level, then loads React Native, then notifies
 * Expo modules, in that order. Configuration changes are also passed on to Expo.
 */
package pro.greendata.app.messenger

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access rather than at construction, when applicationContext is not yet
   * available.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Packages that cannot be autolinked yet can be added manually here, for example:
          // add(MyReactNativePackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Explicitly set the React Native host release level to stable.
    @Suppress("DEPRECATION")
    DefaultNewArchitectureEntryPoint.releaseLevel =
      try {
        // "stable".uppercase() gives "STABLE", so valueOf returns the same constant as the catch
        // branch. The catch only matters if the enum has no entry by that name.
        ReleaseLevel.valueOf("stable".uppercase())
      } catch (_: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
