/*
 * Stand-in for Firebase Cloud Messaging's client (com.google.firebase.messaging): the service turns
 * a MESSAGING_EVENT intent's extras into a RemoteMessage, as Firebase delivers a push.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

class RemoteMessage(private val bundle: Bundle) {
  val data: Map<String, String>
    get() = bundle.keySet()
      .filterNot { key -> key.startsWith("google.") || key.startsWith("gcm.") || key in RESERVED }
      .associateWith { bundle.get(it).toString() }

  val messageId: String?
    get() = bundle.getString(MESSAGE_ID)

  val to: String?
    get() = bundle.getString(TO)

  val sentTime: Long
    get() = bundle.get(SENT_TIME)?.toString()?.toLongOrNull() ?: 0L

  class Builder(to: String) {
    private val bundle = Bundle().apply { putString(TO, to) }

    fun setMessageId(messageId: String) = apply { bundle.putString(MESSAGE_ID, messageId) }

    fun setData(data: Map<String, String>) = apply {
      RemoteMessage(bundle).data.keys.forEach(bundle::remove)
      data.forEach { (key, value) -> bundle.putString(key, value) }
    }

    fun build() = RemoteMessage(Bundle(bundle))
  }

  private companion object {
    const val MESSAGE_ID = "google.message_id"
    const val SENT_TIME = "google.sent_time"
    const val TO = "google.to"
    val RESERVED = setOf("from", "collapse_key", "message_type")
  }
}

abstract class FirebaseMessagingService : Service() {
  open fun onMessageReceived(remoteMessage: RemoteMessage) {}

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Runs onMessageReceived synchronously on the thread that calls onStartCommand, which is
    // normally the main thread, whereas Firebase calls it on a background thread; other actions
    // are dropped here.
    if (intent?.action == ACTION_MESSAGING_EVENT) onMessageReceived(RemoteMessage(intent.extras ?: Bundle()))
    stopSelf(startId)
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
  }
}
