package ru.nornenix.messenger.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.facebook.react.bridge.Arguments
import org.json.JSONObject
import ru.nornenix.readnotifications.GdNotificationGroup
import java.util.Locale

/**
 * The reply action of a chat card. A typed reply goes to the app as the headless JS task
 * "GdNotificationReply". Any reply, a blank one too, posts the card again without alerting so the
 * system ends its reply spinner.
 */
class GdNotificationReply : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val chatId = intent.getLongExtra(EXTRA_CHAT_ID, -1L).takeIf { it >= 0 } ?: return
    val text = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(KEY_TEXT)?.toString()?.trim().orEmpty()
    if (text.isNotEmpty()) startAppTask(
      context,
      "GdNotificationReply",
      Arguments.createMap().apply {
        putDouble("chatId", chatId.toDouble())
        putString("text", text)
        putString("applicationUrl", intent.getStringExtra(EXTRA_APP_URL))
        putString("applicationUserId", intent.getStringExtra(EXTRA_APP_USER_ID))
      },
    )
    val tag = GdFirebaseMessagingService.notificationChatTag(chatId)
    val card = context.getSystemService(NotificationManager::class.java)
      ?.activeNotifications?.firstOrNull { it.tag == tag } ?: return
    GdNotificationGroup.publish(
      context,
      tag,
      card.id,
      NotificationCompat.Builder(context, card.notification).setOnlyAlertOnce(true).build(),
    )
  }

  companion object {
    private const val KEY_TEXT = "gd.reply.text"
    private const val EXTRA_CHAT_ID = "gd.reply.chatId"
    private const val EXTRA_APP_URL = "gd.reply.applicationUrl"
    private const val EXTRA_APP_USER_ID = "gd.reply.applicationUserId"

    /** Texts by the locale's language, as the call card's: "self" and "reply", else empty. */
    fun string(context: Context, key: String): String {
      val texts = when (Locale.getDefault().language) {
        "ru" -> mapOf("self" to "Вы", "reply" to "Ответить")
        "fr" -> mapOf("self" to "Vous", "reply" to "Répondre")
        else -> mapOf("self" to "You", "reply" to "Reply")
      }
      return texts[key].orEmpty()
    }

    /** Adds the Reply action for the push data's chat to the card. */
    fun attach(context: Context, builder: NotificationCompat.Builder, data: JSONObject) {
      val chatId = data.optText("chatId").toLongOrNull() ?: return
      val intent = Intent(context, GdNotificationReply::class.java)
        .putExtra(EXTRA_CHAT_ID, chatId)
        .putExtra(EXTRA_APP_URL, data.optText("applicationUrl"))
        .putExtra(EXTRA_APP_USER_ID, data.optText("applicationUserId"))
      // RemoteInput fills the intent in, so it has to stay mutable.
      val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
      val reply = PendingIntent.getBroadcast(
        context,
        "$chatId.reply".hashCode(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or mutable,
      )
      val label = string(context, "reply")
      builder.addAction(
        NotificationCompat.Action.Builder(0, label, reply)
          .addRemoteInput(RemoteInput.Builder(KEY_TEXT).setLabel(label).build())
          .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
          .setShowsUserInterface(false)
          .build(),
      )
    }
  }
}
