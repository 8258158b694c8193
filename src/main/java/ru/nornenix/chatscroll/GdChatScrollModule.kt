/*
 * Registers the GdChatScroll view for JS. The watching prop turns layout reporting on or off,
 * onNativeLayout carries the values, and destroying a view removes its listeners.
 */
package ru.nornenix.chatscroll

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

/// Модуль GdChatScroll с нативным контейнером GdChatScrollLayoutView.
class GdChatScrollModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("GdChatScroll")
    View(GdChatScrollLayoutView::class) {
      UseCSSProps()
      Events("onNativeLayout")
      Prop("watching") { view: GdChatScrollLayoutView, value: Boolean ->
        view.setWatching(value)
      }
      OnViewDestroys { view ->
        view.stopWatching()
      }
    }
  }
}
