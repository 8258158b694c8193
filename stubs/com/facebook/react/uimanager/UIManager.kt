/*
 * Stand-in for React Native's UI manager lookup (com.facebook.react.uimanager): the Fabric UI
 * manager renders while its host is resumed and stops when paused.
 */
package com.facebook.react.uimanager

import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.common.UIManagerType

interface UIManager

class FabricUIManager : UIManager, LifecycleEventListener {
  var isRendering = false
    private set

  override fun onHostResume() {
    isRendering = true
  }

  override fun onHostPause() {
    isRendering = false
  }

  override fun onHostDestroy() {
    isRendering = false
  }
}

object UIManagerHelper {
  fun getUIManager(context: ReactContext, uiManagerType: Int): UIManager? =
    if (uiManagerType == UIManagerType.FABRIC && context.hasActiveReactInstance()) context.fabricUIManager else null
}
