/* Stand-in for React Native's UIManagerType constants. */
package com.facebook.react.uimanager.common

object UIManagerType {
  const val FABRIC = 2
}
