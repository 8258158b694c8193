package ru.nornenix.messenger.push

import android.content.Context
import org.json.JSONArray

/**
 * The app's signed-in profiles, from app_kv: "profiles" holds a JSON array of {id, url, userId,
 * name} and "activeProfileId" the active one's id.
 */
class GdProfiles(private val context: Context) {
  data class Profile(val id: String, val userId: Long?, val name: String, val active: Boolean)

  /** The one profile that matches every value given, urls compared without a trailing slash. */
  fun resolve(appUrl: String?, appUserId: Long?): Profile? {
    val url = appUrl?.takeIf { it.isNotBlank() }?.let(::normalized)
    return profiles()
      .filter { (url == null || it.first == url) && (appUserId == null || it.second.userId == appUserId) }
      .singleOrNull()
      ?.second
  }

  /** The matching profile, else the active one. */
  fun resolveForReply(appUrl: String?, appUserId: Long?): Profile? =
    resolve(appUrl, appUserId) ?: profiles().map { it.second }.firstOrNull { it.active }

  private fun profiles(): List<Pair<String, Profile>> = runCatching {
    val activeId = GdKeyValue.read(context, "activeProfileId")?.trim()
    val array = JSONArray(GdKeyValue.read(context, "profiles") ?: return emptyList())
    (0 until array.length()).map(array::getJSONObject).mapNotNull { json ->
      val id = json.optText("id").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
      normalized(json.optText("url")) to
        Profile(id, json.optText("userId").toLongOrNull(), json.optText("name"), id == activeId)
    }
  }.getOrDefault(emptyList())

  private fun normalized(url: String) = url.trim().trimEnd('/')
}
