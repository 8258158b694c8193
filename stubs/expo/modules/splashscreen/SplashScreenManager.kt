/* Stand-in for expo-splash-screen: this host draws no splash screen, so there is nothing to hold. */
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {}
}
