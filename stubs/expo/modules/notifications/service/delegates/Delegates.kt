/*
 * Stand-in for expo-notifications' delegates. runTaskManagerTasks hands a push to the JS task
 * manager: it starts the app's React host when needed and sends the bundle to the JS side.
 */
package expo.modules.notifications.service.delegates

import android.content.Context
import android.os.Bundle
import com.facebook.react.ReactApplication
import expo.modules.kotlin.AppContext

class FirebaseMessagingDelegate {
  companion object {
    fun runTaskManagerTasks(context: Context, bundle: Bundle) {
      val host = (context.applicationContext as? ReactApplication)?.reactHost ?: return
      host.start()
      host.currentReactContext?.getNativeModule(AppContext::class.java)
        ?.sendEvent("ExpoTaskManager", "executeTask", bundle)
    }
  }
}

/** Keeps the notification categories (action buttons) that JS defined; this app defines none. */
class SharedPreferencesNotificationCategoriesStore(context: Context)
