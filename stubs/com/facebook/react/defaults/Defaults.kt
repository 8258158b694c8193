/* Stand-in for React Native's com.facebook.react.defaults entry points. */
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  /**
   * Fixed at true here; React Native sets it when loading.
   */
  val fabricEnabled = true

  @Deprecated("Set by the app before loading React Native")
  var releaseLevel = ReleaseLevel.STABLE
}

open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String?,
  val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
