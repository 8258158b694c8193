package pro.greendata.app.messenger

import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.AppContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

val app: MainApplication
  get() = RuntimeEnvironment.getApplication() as MainApplication

val reactContext: ReactContext
  get() = app.reactHost.currentReactContext!!

/** The JS side of the running app. */
fun js(): AppContext = reactContext.getNativeModule(AppContext::class.java)!!

fun startMain(): ActivityController<MainActivity> =
  Robolectric.buildActivity(MainActivity::class.java).setup().also { it.windowFocusChanged(true) }

/** Records the PiP params that the app gives the system. */
@org.robolectric.annotation.Implements(android.app.Activity::class)
class PipShadow : org.robolectric.shadows.ShadowActivity() {
  @org.robolectric.annotation.Implementation
  protected fun setPictureInPictureParams(params: android.app.PictureInPictureParams) {
    lastParams = params
  }

  companion object {
    var lastParams: android.app.PictureInPictureParams? = null
  }
}

fun idleMain(millis: Long = 0) =
  org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))

fun events(name: String) = js().events.filter { it.name == name }.map { it.body }

@Suppress("UNCHECKED_CAST")
fun <T> expo.modules.kotlin.JsPromise.result(): T = value as T

/** Delivers a push as Firebase does: starts the messaging service with the message's data. */
fun push(vararg data: Pair<String, String>) {
  val intent = android.content.Intent(com.google.firebase.messaging.FirebaseMessagingService.ACTION_MESSAGING_EVENT)
  data.forEach { (key, value) -> intent.putExtra(key, value) }
  org.robolectric.Robolectric.buildService(ru.nornenix.messenger.push.GdFirebaseMessagingService::class.java, intent)
    .create().startCommand(0, 1)
}

fun notifications(): List<android.service.notification.StatusBarNotification> =
  app.getSystemService(android.app.NotificationManager::class.java).activeNotifications.toList()

fun card(tag: String) = notifications().firstOrNull { it.tag == tag }?.notification

/** Writes a database of the app's, as the app does, into filesDir/SQLite. */
fun database(name: String, vararg statements: Pair<String, Array<Any?>>) {
  val file = java.io.File(java.io.File(app.filesDir, "SQLite").apply { mkdirs() }, name)
  android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
    statements.forEach { (sql, args) -> db.execSQL(sql, args) }
  }
}

/** Signs in the given profiles (a JSON array) with [active] as the active one. */
fun signIn(profiles: String, active: String) = database(
  "gd-messenger.db",
  "CREATE TABLE IF NOT EXISTS app_kv (key TEXT PRIMARY KEY, value TEXT)" to emptyArray(),
  "INSERT OR REPLACE INTO app_kv VALUES (?, ?), (?, ?)" to arrayOf("profiles", profiles, "activeProfileId", active),
)

/** A profile's own database with [chats] (id, payload, user_id) and [users] (id, payload). */
fun profileDatabase(profileId: String, chats: List<Triple<Long, String, Long?>>, users: List<Pair<Long, String>>) = database(
  "gd-messenger-$profileId.db",
  "CREATE TABLE chats (id INTEGER PRIMARY KEY, payload_json TEXT, user_id INTEGER)" to emptyArray(),
  "CREATE TABLE users (id INTEGER PRIMARY KEY, payload_json TEXT)" to emptyArray(),
  *chats.map { "INSERT INTO chats VALUES (?, ?, ?)" to arrayOf<Any?>(it.first, it.second, it.third) }.toTypedArray(),
  *users.map { "INSERT INTO users VALUES (?, ?)" to arrayOf<Any?>(it.first, it.second) }.toTypedArray(),
)
