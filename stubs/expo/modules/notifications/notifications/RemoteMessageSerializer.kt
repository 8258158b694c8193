/* Stand-in for expo-notifications' RemoteMessageSerializer: a push as the bundle JS receives. */
package expo.modules.notifications.notifications

import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage

object RemoteMessageSerializer {
  fun toBundle(message: RemoteMessage): Bundle = Bundle().apply {
    putString("messageId", message.messageId)
    putString("to", message.to)
    putLong("sentTime", message.sentTime)
    putBundle("data", Bundle().apply { message.data.forEach { (key, value) -> putString(key, value) } })
  }
}
