/*
 * Routes call broadcasts by which extra is present: a stop-ringing chat id dismisses that chat's
 * card, an active-chat id updates GdCallState, and otherwise a JSON call payload is parsed. An
 * `incomingCall` event presents the card, and any other event dismisses it. Card work runs on a
 * background thread.
 */
package ru.nornenix.messenger.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/**
 * Receives call broadcasts: stop ringing for a chat, the currently active chat, and call payloads
 * that present or dismiss the call card.
 */
class GdCallPresenter : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    if (intent.hasExtra(EXTRA_STOP_RINGING)) {
      // A missing or negative id reads as -1 and the broadcast is ignored.
      val chatId = intent.getLongExtra(EXTRA_STOP_RINGING, -1).takeIf { it >= 0 } ?: return
      GdCallCard(context).dismiss(chatId, "stopRinging")
      return
    }

    if (intent.hasExtra(EXTRA_ACTIVE_CHAT)) {
      // A negative value sets the active chat to null.
      GdCallState.setActiveChatId(intent.getLongExtra(EXTRA_ACTIVE_CHAT, -1).takeIf { it >= 0 })
      return
    }

    val raw = intent.getStringExtra(EXTRA_CALL) ?: return
    val appUserId = intent.getLongExtra(EXTRA_APP_USER_ID, -1).takeIf { it >= 0 }
    // A payload that is not valid JSON, or has no numeric chatId, is dropped.
    val call = runCatching { JSONObject(raw) }.getOrNull() ?: return
    val chatId = call.optString("chatId", "").trim().toLongOrNull() ?: return
    val event = call.optString("eventIdentifier", "")

    // goAsync keeps the broadcast open while the thread works. runCatching ensures finish is still
    // reached when the card throws.
    val pending = goAsync()
    Thread {
      runCatching {
        val card = GdCallCard(context)
        if (event == INCOMING_CALL) {
          card.present(call, chatId, appUserId)
        } else {
          card.dismissForEvent(call, chatId, event, appUserId)
        }
      }
      pending.finish()
    }.start()
  }

  companion object {
    private const val INCOMING_CALL = "incomingCall"

    const val EXTRA_CALL = "gd.call.payload"
    const val EXTRA_APP_USER_ID = "gd.call.appUserId"
    const val EXTRA_STOP_RINGING = "gd.call.stopRinging"
    const val EXTRA_ACTIVE_CHAT = "gd.call.activeChat"
  }
}
