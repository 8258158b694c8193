/* Stand-in for Expo's view EventDispatcher: the property's name is the event that JS receives. */
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher<T> {
  private var view: ExpoView? = null
  private var name = ""

  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): EventDispatcher<T> {
    view = thisRef
    name = property.name
    return this
  }

  operator fun invoke(arg: T) {
    view?.let { it.appContext.sendEvent(it, name, arg) }
  }
}
