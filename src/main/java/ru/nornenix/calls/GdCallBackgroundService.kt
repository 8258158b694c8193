/*
 * Foreground service that runs only while GdCallPictureInPicture.session is set. It posts an
 * ongoing low-importance call notification with microphone and hang-up actions and a tap target
 * that opens the app. It promotes itself to the foreground with types that match the granted
 * permissions and holds a partial wake lock. Success or failure is reported to
 * GdCallPictureInPicture, and onDestroy reports the stop before releasing the lock and removing
 * the notification.
 */
package ru.nornenix.calls

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

class GdCallBackgroundService : Service() {
  private var wakeLock: PowerManager.WakeLock? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Without a session there is nothing to show, so the service stops and asks not to be
    // restarted.
    val session = GdCallPictureInPicture.session
      ?: run {
        stopSelf()
        return START_NOT_STICKY
      }

    val manager = getSystemService(NotificationManager::class.java)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
        CHANNEL,
        session.openLabel,
        NotificationManager.IMPORTANCE_LOW,
      )

      // Sound and vibration are turned off on the channel, so updates to the ongoing call
      // notification stay silent.
      channel.setSound(null, null)
      channel.enableVibration(false)
      manager.createNotificationChannel(channel)
    }

    // getIdentifier returns 0 when no such drawable exists, in which case the app's own icon is
    // used.
    val icon =
      resources
        .getIdentifier(
          "notification_icon",
          "drawable",
          packageName,
        )
        .takeIf { it != 0 }
        ?: applicationInfo.icon
    val open =
      packageManager.getLaunchIntentForPackage(packageName)

    val notification =
      (
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          Notification.Builder(this, CHANNEL)
        } else {
          Notification.Builder(this)
        }
      )
        .setSmallIcon(icon)
        .setContentTitle(session.title)
        .setContentText(session.openLabel)
        .setCategory(Notification.CATEGORY_CALL)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .addAction(
          Notification.Action.Builder(
            android.R.drawable.ic_btn_speak_now,
            session.micLabel,
            GdCallPictureInPicture.actionIntent(
              this,
              "mic",
              3581,
            ),
          ).build(),
        )
        .addAction(
          Notification.Action.Builder(
            android.R.drawable.ic_menu_close_clear_cancel,
            session.endLabel,
            GdCallPictureInPicture.actionIntent(
              this,
              "hangup",
              3582,
            ),
          ).build(),
        )
        .apply {
          if (open != null) {
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // request code. FLAG_IMMUTABLE is required on Android 12 and newer.
            setContentIntent(
              PendingIntent.getActivity(
                this@GdCallBackgroundService,
                3583,
                open,
                PendingIntent.FLAG_IMMUTABLE or
                  PendingIntent.FLAG_UPDATE_CURRENT,
              ),
            )
          }
        }
        .build()

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Media playback is always declared. Microphone and camera are added only on Android 11
        // and newer when permission is granted, because declaring a type without its permission
        // makes startForeground throw. With both granted, type is MEDIA_PLAYBACK or MICROPHONE or
        // CAMERA.
        var type =
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK

        if (
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
          checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
          PackageManager.PERMISSION_GRANTED
        ) {
          type = type or
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }

        if (
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
          checkSelfPermission(Manifest.permission.CAMERA) ==
          PackageManager.PERMISSION_GRANTED
        ) {
          type = type or
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        }

        startForeground(ID, notification, type)
      } else {
        startForeground(ID, notification)
      }

      // Repeated start commands reuse a held lock. Because it is not reference counted, one
      // release frees it.
      if (wakeLock?.isHeld != true) {
        wakeLock = (
          getSystemService(PowerManager::class.java)
            .newWakeLock(
              PowerManager.PARTIAL_WAKE_LOCK,
              "$packageName:active-call",
            ).apply { setReferenceCounted(false) }
        ).also { it.acquire() }
      }

      GdCallPictureInPicture.onServiceReady()
    } catch (error: RuntimeException) {
      GdCallPictureInPicture.serviceFailed(
        error.javaClass.simpleName,
      )
      stopSelf()
    }

    return START_NOT_STICKY
  }

  override fun onDestroy() {
    try {
      // In try/finally so the wake lock and notification are released even if the callback throws.
      GdCallPictureInPicture.onServiceStopped()
    } finally {
      wakeLock?.let { lock ->
        if (lock.isHeld) {
          lock.release()
        }
      }
      wakeLock = null
      stopForeground(STOP_FOREGROUND_REMOVE)
      super.onDestroy()
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  private companion object {
    const val CHANNEL = "gd_active_call"
    /**
     * Notification id for startForeground, which must not be 0.
     */
    const val ID = 3580
  }
}
