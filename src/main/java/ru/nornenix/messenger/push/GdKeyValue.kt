/*
 * Reads one text value by key from the app_kv table of the app's SQLite database, returning null
 * if the file is missing, the row is absent, the value isn't text, or anything throws.
 */
package ru.nornenix.messenger.push

import android.content.Context
import java.io.File

internal object GdKeyValue {
    private const val DATABASE = "gd-messenger.db"
    private const val SQLITE_DIRECTORY = "SQLite"
    private const val TABLE = "app_kv"

    fun read(context: Context, key: String): String? =
        runCatching {
            val file = File(File(context.filesDir, SQLITE_DIRECTORY), DATABASE)

            if (!file.isFile) {
                return null
            }

            GdSqlite.open(file.path).use { db ->
                db.first("SELECT value FROM $TABLE WHERE key = ? LIMIT 1", key)?.get(0) as? String
            }
        }.getOrNull()
}
