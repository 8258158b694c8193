/*
 * Opens an SQLite database file through the expo native binding and reads the first result row of
 * a parameterized query. The database stays open between queries until close is called, so callers
 * must close the instance themselves.
 */
package ru.nornenix.messenger.push;

import expo.modules.sqlite.NativeDatabaseBinding;
import expo.modules.sqlite.NativeStatementBinding;

import java.io.Closeable;
import java.util.List;

final class GdSqlite implements Closeable {
    private static final int BUSY_TIMEOUT_MS = 2500;
    private static final int SQLITE_OK = 0;
    private static final int SQLITE_ROW = 100;
    private static final int SQLITE_DONE = 101;

    private final NativeDatabaseBinding db;

    private GdSqlite(NativeDatabaseBinding db) {
        this.db = db;
    }

    static GdSqlite open(String path) {
        NativeDatabaseBinding db = new NativeDatabaseBinding();
        GdSqlite sqlite = new GdSqlite(db);
        try {
            if (db.sqlite3_open(path) != SQLITE_OK) {
                throw new IllegalStateException(db.convertSqlLiteErrorToString());
            }
            // With a 2500 ms busy timeout, SQLite waits for locks held by other connections
            // instead of reporting busy at once.
            db.sqlite3_exec("PRAGMA busy_timeout = " + BUSY_TIMEOUT_MS);
            return sqlite;
        } catch (Throwable e) {
            sqlite.close();
            throw e;
        }
    }

    List<Object> first(String sql, Object... params) {
        NativeStatementBinding statement = new NativeStatementBinding();
        try {
            if (db.sqlite3_prepare_v2(sql, statement) != SQLITE_OK) {
                throw new IllegalStateException(db.convertSqlLiteErrorToString());
            }
            for (int i = 0; i < params.length; i++) {
                // SQLite numbers parameters from 1, so params[0] binds to ?1.
                if (statement.bindStatementParam(i + 1, params[i]) != SQLITE_OK) {
                    throw new IllegalStateException(db.convertSqlLiteErrorToString());
                }
            }
            int result = statement.sqlite3_step();
            if (result == SQLITE_ROW) {
                return statement.getColumnValues();
            }
            // A query with no rows returns null, so callers must check for it.
            if (result == SQLITE_DONE) {
                return null;
            }
            throw new IllegalStateException(db.convertSqlLiteErrorToString());
        } finally {
            // The statement is finalized on every path, including thrown errors.
            statement.sqlite3_finalize();
            statement.close();
        }
    }

    @Override
    public void close() {
        try {
            db.sqlite3_close();
        } finally {
            db.close();
        }
    }
}
