/*
 * Stand-in for expo-notifications' ExpoNotificationBuilder: builds the Android notification of a
 * request on the channel its trigger names, with title, text, priority, auto-cancel, the app's
 * icon and a tap that opens the app.
 */
package expo.modules.notifications.notifications.presentation.builders

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import expo.modules.notifications.notifications.model.Notification
import expo.modules.notifications.service.delegates.SharedPreferencesNotificationCategoriesStore

class ExpoNotificationBuilder(
  private val context: Context,
  private val notification: Notification,
  private val store: SharedPreferencesNotificationCategoriesStore,
) {
  suspend fun build(): android.app.Notification {
    val request = notification.notificationRequest
    val content = request.content
    val channel = request.trigger?.getNotificationChannel() ?: FALLBACK_CHANNEL
    val builder = NotificationCompat.Builder(context, channel)
      .setContentTitle(content.title)
      .setContentText(content.text)
      .setPriority(content.priority.nativeValue)
      .setAutoCancel(content.isAutoDismiss)
      .setSmallIcon(context.applicationInfo.icon)
      .setWhen(notification.date.time)
    context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
      builder.setContentIntent(
        PendingIntent.getActivity(context, request.identifier.hashCode(), it, PendingIntent.FLAG_IMMUTABLE),
      )
    }
    return builder.build()
  }

  private companion object {
    const val FALLBACK_CHANNEL = "expo_notifications_fallback_notification_channel"
  }
}
