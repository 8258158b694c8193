/*
 * Stand-in for expo-sqlite's native bindings (NativeDatabaseBinding, NativeStatementBinding),
 * handing on to Android's own SQLite. Calls answer with SQLite's result codes.
 */
package expo.modules.sqlite

import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import java.io.Closeable

private const val SQLITE_OK = 0
private const val SQLITE_ERROR = 1
private const val SQLITE_ROW = 100
private const val SQLITE_DONE = 101

class NativeDatabaseBinding : Closeable {
  internal var database: SQLiteDatabase? = null
  private var lastError = "not an error"

  internal fun attempt(block: () -> Int): Int = try {
    block()
  } catch (error: SQLiteException) {
    lastError = error.message ?: error.javaClass.simpleName
    SQLITE_ERROR
  } catch (error: IllegalStateException) {
    lastError = error.message ?: "database not open"
    SQLITE_ERROR
  }

  fun sqlite3_open(path: String): Int = attempt {
    database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.CREATE_IF_NECESSARY)
    SQLITE_OK
  }

  fun sqlite3_exec(sql: String): Int = attempt {
    // Android's rawQuery runs only the first statement of sql, whereas SQLite's sqlite3_exec runs
    // each statement in the string in turn.
    checkNotNull(database).rawQuery(sql, null).use { it.moveToFirst() }
    SQLITE_OK
  }

  fun sqlite3_prepare_v2(sql: String, statement: NativeStatementBinding): Int = attempt {
    checkNotNull(database).compileStatement(sql).close()
    statement.prepare(this, sql)
    SQLITE_OK
  }

  fun sqlite3_close(): Int {
    database?.close()
    database = null
    return SQLITE_OK
  }

  fun convertSqlLiteErrorToString(): String = lastError

  override fun close() {}
}

class NativeStatementBinding : Closeable {
  private var owner: NativeDatabaseBinding? = null
  private var sql = ""
  private val params = sortedMapOf<Int, Any?>()
  private var cursor: Cursor? = null

  internal fun prepare(owner: NativeDatabaseBinding, sql: String) {
    this.owner = owner
    this.sql = sql
  }

  fun bindStatementParam(index: Int, param: Any?): Int {
    if (owner == null || index < 1) return SQLITE_ERROR
    params[index] = param
    return SQLITE_OK
  }

  fun sqlite3_step(): Int {
    val binding = owner ?: return SQLITE_ERROR
    return binding.attempt {
      val rows = cursor ?: checkNotNull(binding.database).rawQueryWithFactory(
        { _, driver, table, query ->
          params.forEach { (index, value) ->
            when (value) {
              null -> query.bindNull(index)
              is Long, is Int, is Short, is Byte, is Boolean ->
                query.bindLong(index, if (value is Boolean) (if (value) 1L else 0L) else (value as Number).toLong())
              is Number -> query.bindDouble(index, value.toDouble())
              is ByteArray -> query.bindBlob(index, value)
              else -> query.bindString(index, value.toString())
            }
          }
          SQLiteCursor(driver, table, query)
        },
        sql,
        null,
        "",
      ).also { cursor = it }
      if (rows.moveToNext()) SQLITE_ROW else SQLITE_DONE
    }
  }

  fun getColumnValues(): List<Any?> {
    val rows = cursor ?: return emptyList()
    return (0 until rows.columnCount).map {
      when (rows.getType(it)) {
        Cursor.FIELD_TYPE_NULL -> null
        Cursor.FIELD_TYPE_INTEGER -> rows.getLong(it)
        Cursor.FIELD_TYPE_FLOAT -> rows.getDouble(it)
        Cursor.FIELD_TYPE_BLOB -> rows.getBlob(it)
        else -> rows.getString(it)
      }
    }
  }

  /**
   * Only closes the cursor and keeps the SQL and bound values, so a later step reruns the query;
   * SQLite's sqlite3_finalize destroys the statement.
   */
  fun sqlite3_finalize(): Int {
    cursor?.close()
    cursor = null
    return SQLITE_OK
  }

  override fun close() {}
}
