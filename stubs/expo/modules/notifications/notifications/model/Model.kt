/* Stand-in for expo-notifications' notification model: content, request and notification. */
package expo.modules.notifications.notifications.model

import expo.modules.notifications.notifications.enums.NotificationPriority
import expo.modules.notifications.notifications.model.triggers.FirebaseNotificationTrigger
import java.util.Date
import org.json.JSONObject

/**
 * Holds only title, text, body, priority and auto-dismiss; expo-notifications' content also
 * carries subtitle, sound, badge, vibration and colour.
 */
class NotificationContent private constructor(
  val title: String?,
  val text: String?,
  val body: JSONObject?,
  val priority: NotificationPriority,
  val isAutoDismiss: Boolean,
) {
  class Builder {
    private var title: String? = null
    private var text: String? = null
    private var body: JSONObject? = null
    private var priority = NotificationPriority.DEFAULT
    private var autoDismiss = true

    fun setTitle(title: String?) = apply { this.title = title }

    fun setText(text: String?) = apply { this.text = text }

    fun setBody(body: JSONObject?) = apply { this.body = body }

    fun setPriority(priority: NotificationPriority) = apply { this.priority = priority }

    fun setAutoDismiss(autoDismiss: Boolean) = apply { this.autoDismiss = autoDismiss }

    fun build() = NotificationContent(title, text, body, priority, autoDismiss)
  }
}

class NotificationRequest(
  val identifier: String,
  val content: NotificationContent,
  val trigger: FirebaseNotificationTrigger?,
)

class Notification(val notificationRequest: NotificationRequest, val date: Date)
