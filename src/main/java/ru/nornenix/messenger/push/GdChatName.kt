package ru.nornenix.messenger.push

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Resolves chat and user display names from the profile SQLite databases in `filesDir/SQLite`.
 */
class GdChatName(private val context: Context) {

  data class Result(
    val name: String,
    /** `"db"`, or the reason no name was found. */
    val source: String,
    val group: Boolean? = null,
    val chatAvatarId: Long? = null,
  ) {
    /** True when the call says so or the chat is a group. */
    fun isGroupCall(call: JSONObject): Boolean =
      call.optBoolean("isGroupCall", false) || group == true
  }

  /** The profile's own display name, or empty when it cannot be read. */
  fun ownUserName(profile: GdProfiles.Profile, locale: String): String = runCatching {
    val userId = profile.userId ?: return ""
    // For example, profile id "42" resolves to filesDir/SQLite/gd-messenger-42.db.
    val dbFile = File(File(context.filesDir, SQLITE_DIRECTORY), "$PROFILE_DB_FILE_PREFIX${profile.id}$DB_SUFFIX")
    if (!dbFile.isFile) return ""
    GdSqlite.open(dbFile.path).use { db ->
      val user = db.first("SELECT payload_json FROM users WHERE id = ? LIMIT 1", userId)
      if (user != null) userName(JSONObject(user[0] as String), locale) else ""
    }
  }.getOrDefault("")

  /** `name` is blank when unknown. */
  fun of(chatId: Long, locale: String, profileId: String?): Result {
    if (profileId != null) {
      val dbFile = File(File(context.filesDir, SQLITE_DIRECTORY), "$PROFILE_DB_FILE_PREFIX$profileId$DB_SUFFIX")
      // Without the profile's own database, fall through to scanning every profile database.
      if (dbFile.isFile) {
        // When the profile's own database exists, it alone is searched; a miss there does not fall
        // back to other profiles.
        val hit = rowIn(dbFile, chatId, locale) ?: return Result("", "not found")
        return recorded(hit)
      }
    }

    val databases = profileDatabases()
    if (databases.isEmpty()) return Result("", "no databases")

    // Each database is opened in turn; one that fails to open or parse counts as no match.
    val hits = databases.mapNotNull { rowIn(it, chatId, locale) }
    return when (hits.size) {
      0 -> Result("", "not found")
      1 -> recorded(hits.first())
      // The chat id exists in more than one profile's database, so no name is picked.
      else -> Result("", "ambiguous")
    }
  }

  /**
   * An empty name still carries the group flag and avatar so callers can use them.
   */
  private fun recorded(hit: Row) = if (hit.name.isNotEmpty()) Result(hit.name, "db", hit.group, hit.chatAvatarId) else Result("", "not found", hit.group, hit.chatAvatarId)

  /** Every `gd-messenger-*.db` file in the SQLite directory. */
  private fun profileDatabases(): List<File> = runCatching {
    File(context.filesDir, SQLITE_DIRECTORY)
      .listFiles()
      ?.filter { it.isFile && it.name.startsWith(PROFILE_DB_FILE_PREFIX) && it.name.endsWith(DB_SUFFIX) }
      ?: emptyList()
  }.getOrDefault(emptyList())

  private data class Row(val name: String, val group: Boolean, val chatAvatarId: Long?)

  /**
   * Any failure (open, cast or JSON parse) returns null, the same as a missing chat.
   */
  private fun rowIn(databaseFile: File, chatId: Long, locale: String): Row? = runCatching {
    GdSqlite.open(databaseFile.path).use { db ->
      val chat = db.first("SELECT payload_json, user_id FROM chats WHERE id = ? LIMIT 1", chatId)
        ?: return@use null
      val payload = chat[0] as String
      val ownerId = (chat[1] as? Number)?.toLong()
      // A chat row without user_id is treated as a group: name and avatar come from the chat
      // payload, and only a positive avatar id is kept.
      if (ownerId == null) {
        val json = JSONObject(payload)
        val avatarId = json.optLong("avatar", 0L).takeIf { it > 0 }
        return@use Row(json.optText("name"), true, avatarId)
      }
      val user = db.first("SELECT payload_json FROM users WHERE id = ? LIMIT 1", ownerId)
        ?: return@use Row("", false, null)
      Row(userName(JSONObject(user[0] as String), locale), false, null)
    }
  }.getOrNull()

  /**
   * Display name: localized or plain first and last name, then the localized or plain `name`,
   * then `ident`.
   */
  private fun userName(user: JSONObject, locale: String): String {
    val lastName = locale(user, "localeSurNames", locale) ?: text(user, "surName")
    val firstName = locale(user, "localeFirstNames", locale) ?: text(user, "firstName")

    // Each part prefers its localized value and falls back to the plain field separately, e.g.
    // localized "Anna" with plain "Ivanova" gives "Anna Ivanova".
    if (firstName != null && lastName != null) return "$firstName $lastName"
    if (firstName != null) return firstName
    if (lastName != null) return lastName

    val localeName = locale(user, "localeNames", locale) ?: text(user, "name")
    if (localeName != null) return localeName

    return text(user, "ident").orEmpty()
  }

  private fun locale(user: JSONObject, field: String, locale: String): String? {
    val obj = user.optJSONObject(field) ?: return null
    // An empty localized value counts as missing so the plain field is used.
    return obj.optText(locale).takeIf { it.isNotEmpty() }
  }

  private fun text(user: JSONObject, field: String): String? =
    user.optText(field).takeIf { it.isNotEmpty() }

  private companion object {
    private const val SQLITE_DIRECTORY = "SQLite"
    private const val PROFILE_DB_FILE_PREFIX = "gd-messenger-"
    private const val DB_SUFFIX = ".db"
  }
}

/** Trimmed text of [key], or empty when it is missing or JSON null. */
fun JSONObject.optText(key: String) = opt(key)?.takeIf { it != JSONObject.NULL }?.toString()?.trim().orEmpty()
