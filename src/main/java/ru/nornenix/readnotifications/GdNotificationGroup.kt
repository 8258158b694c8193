/*
 * Re-posts every chat card with the shared group key. After each publish or cancel it rebuilds the
 * summary from the cards the NotificationManager still reports, or removes the summary when none
 * remain. Every entry point synchronizes on the object, so batch holds the lock while its block
 * runs. Nested batches update the summary only when the outermost one ends, even if the block
 * throws.
 */
package ru.nornenix.readnotifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import pro.greendata.app.messenger.R
import ru.nornenix.messenger.push.GdFirebaseMessagingService

/**
 * Keeps the chat cards in one notification group. The summary shows while at least one card of
 * the group does and is cancelled with the last one; inside [batch] it is updated once, at the end.
 */
object GdNotificationGroup {
  private const val GROUP = "gd.chats"
  private const val SUMMARY_TAG = "gd.chats.summary"
  private const val SUMMARY_ID = 0

  private var batchDepth = 0

  @Synchronized
  fun publish(context: Context, tag: String?, id: Int, notification: Notification) {
    // The caller's notification may lack the group, so it is rebuilt with the group before
    // posting.
    val grouped = Notification.Builder.recoverBuilder(context, notification).setGroup(GROUP).build()
    NotificationManagerCompat.from(context).notify(tag, id, grouped)
    updateSummary(context)
  }

  @Synchronized
  fun cancel(context: Context, tag: String?, id: Int) {
    NotificationManagerCompat.from(context).cancel(tag, id)
    updateSummary(context)
  }

  @Synchronized
  fun <T> batch(context: Context, block: () -> T): T {
    batchDepth += 1
    try {
      return block()
    } finally {
      batchDepth -= 1
      updateSummary(context)
    }
  }

  private fun updateSummary(context: Context) {
    if (batchDepth > 0) return
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    // The summary carries the group too, so it is excluded by its tag; three cards give the
    // summary a number of 3.
    val cards = manager.activeNotifications.count { it.notification.group == GROUP && it.tag != SUMMARY_TAG }
    if (cards == 0) {
      manager.cancel(SUMMARY_TAG, SUMMARY_ID)
      return
    }
    val summary = NotificationCompat.Builder(context, GdFirebaseMessagingService.MESSAGES_CHANNEL)
      .setSmallIcon(R.drawable.ic_notification)
      .setGroup(GROUP)
      .setGroupSummary(true)
      .setNumber(cards)
      .setOnlyAlertOnce(true)
      .setAutoCancel(true)
      .build()
    NotificationManagerCompat.from(context).notify(SUMMARY_TAG, SUMMARY_ID, summary)
  }
}
