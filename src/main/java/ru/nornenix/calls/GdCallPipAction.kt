package ru.nornenix.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the mic, camera and hang-up actions of the PiP window and of the ongoing call
 * notification, built by GdCallPictureInPicture.actionIntent.
 */
class GdCallPipAction : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    GdCallPictureInPicture.handleAction(intent)
  }
}
