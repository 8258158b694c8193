/*
 * Finds a notification avatar for a user or a chat. It first tries a cached image file under the
 * profile's avatars directory, which needs both an id and a profile and a file that decodes.
 * Failing that, it draws a circle with up to two initials in a colour picked from the name;
 * failing that too, it returns nothing. Avatar.source tells which of the three cases produced the
 * result.
 */
package ru.nornenix.messenger.push

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.File

/**
 * Avatars for notifications: the image the app cached at filesDir/avatars/<profileId>/user.<id>
 * or chat.<id>, else a round bitmap with the name's initials, else none.
 */
class GdNotificationAvatar(private val context: Context) {
  data class Avatar(val bitmap: Bitmap?, val source: String)

  fun of(userId: Long?, name: String, profileId: String?, sizePx: Int = SIZE_PX): Avatar =
    load(userId?.let { "user.$it" }, name, profileId, sizePx)

  fun ofChat(chatAvatarId: Long?, chatName: String, profileId: String?, sizePx: Int = SIZE_PX): Avatar =
    load(chatAvatarId?.let { "chat.$it" }, chatName, profileId, sizePx)

  /** A group call shows the chat's avatar, any other the initiator's. */
  fun forCall(
    isGroup: Boolean,
    initiatorContactId: Long?,
    callAvatarId: Long?,
    chatLabel: String,
    profileId: String?,
    sizePx: Int = SIZE_PX,
  ): Avatar =
    if (isGroup) ofChat(callAvatarId, chatLabel, profileId, sizePx) else of(initiatorContactId, chatLabel, profileId, sizePx)

  private fun load(fileName: String?, name: String, profileId: String?, sizePx: Int): Avatar {
    if (fileName != null && profileId != null) {
      val file = File(File(File(context.filesDir, "avatars"), profileId), fileName)
      if (file.isFile) BitmapFactory.decodeFile(file.path)?.let { return Avatar(it, "file") }
    }
    // Initials come from the first two whitespace-separated words, so "  anna maria petrova" gives
    // "AM"; a blank name leaves no initials, and then no bitmap is drawn.
    val initials = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
      .joinToString("") { it.first().uppercase() }
    if (initials.isEmpty()) return Avatar(null, "none")
    return Avatar(initialsBitmap(initials, name, sizePx), "initials")
  }

  private fun initialsBitmap(initials: String, name: String, sizePx: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val radius = sizePx / 2f
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // floorMod keeps the index inside the palette even for a negative hash code, and the same name
    // always gets the same colour.
    paint.color = PALETTE[Math.floorMod(name.hashCode(), PALETTE.size)]
    canvas.drawCircle(radius, radius, radius, paint)
    paint.color = Color.WHITE
    paint.textSize = sizePx * 0.4f
    paint.textAlign = Paint.Align.CENTER
    // Ascent is negative, so shifting the baseline by half of ascent plus descent centres the text
    // vertically on the circle's centre.
    canvas.drawText(initials, radius, radius - (paint.ascent() + paint.descent()) / 2, paint)
    return bitmap
  }

  private companion object {
    const val SIZE_PX = 128
    val PALETTE = intArrayOf(0xFF1E88E5.toInt(), 0xFF43A047.toInt(), 0xFF8E24AA.toInt(), 0xFFF4511E.toInt(), 0xFF00897B.toInt())
  }
}
