/*
 * Stand-in for React Native's ReactScrollViewHelper: the process-wide listeners that React Native's
 * scroll views report layout and scroll changes to.
 */
package com.facebook.react.views.scroll

import android.view.ViewGroup
import java.util.concurrent.CopyOnWriteArraySet

enum class ScrollEventType { SCROLL }

object ReactScrollViewHelper {
  interface ScrollListener {
    fun onScroll(scrollView: ViewGroup?, scrollEventType: ScrollEventType?, xVelocity: Float, yVelocity: Float)

    fun onLayout(scrollView: ViewGroup?)
  }

  interface LayoutChangeListener {
    fun onLayoutChange(scrollView: ViewGroup)
  }

  /**
   * Nothing here calls these listeners, unlike React Native, whose scroll views notify them.
   */
  private val scrollListeners = CopyOnWriteArraySet<ScrollListener>()
  private val layoutChangeListeners = CopyOnWriteArraySet<LayoutChangeListener>()

  fun addScrollListener(listener: ScrollListener) = scrollListeners.add(listener).let {}

  fun removeScrollListener(listener: ScrollListener) = scrollListeners.remove(listener).let {}

  fun addLayoutChangeListener(listener: LayoutChangeListener) = layoutChangeListeners.add(listener).let {}

  fun removeLayoutChangeListener(listener: LayoutChangeListener) = layoutChangeListeners.remove(listener).let {}
}
