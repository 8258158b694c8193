/* Stand-in for expo-notifications' FirebaseNotificationTrigger: the push that asked for a notification. */
package expo.modules.notifications.notifications.model.triggers

import com.google.firebase.messaging.RemoteMessage

class FirebaseNotificationTrigger(val remoteMessage: RemoteMessage) {
  /** The channel that the push names in its data. */
  fun getNotificationChannel(): String? = remoteMessage.data["channelId"]
}
