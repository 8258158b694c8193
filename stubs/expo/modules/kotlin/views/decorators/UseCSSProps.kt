/* Stand-in for Expo's UseCSSProps decorator: the view takes the CSS background colour prop. */
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.modules.ViewDefinitionBuilder

fun ViewDefinitionBuilder<*>.UseCSSProps() {
  props["backgroundColor"] = { view, value -> view.setBackgroundColor((value as Number).toInt()) }
}
