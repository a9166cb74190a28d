/*
 * Hands out one SQLite connection per database path and reuses it. The path is read from the
 * session on every call. Changing setting db makes the next call open another connection and keep
 * it as well.
 */
package snr.keikopos.db

import java.sql.Connection
import java.sql.DriverManager
import snr.keikopos.data.SessionManager

object DatabaseHelper {
    private val terbuka = mutableMapOf<String, Connection>()

    /** The local SQLite database at the session's path (setting db), its schema created when missing. */
    @Synchronized
    fun getDatabase(): Connection {
        val jalur = SessionManager.getInstance().setelan.getProperty("db", "keikopos.db")
        // Connections stay in the map and are never closed here. A path seen before returns its
        // existing connection without running the schema statements again.
        return terbuka.getOrPut(jalur) {
            DriverManager.getConnection("jdbc:sqlite:$jalur").also { db ->
                // A file that is not a database fails here; its first query reports that again.
                runCatching {
                    db.createStatement().use {
                        it.executeUpdate(
                            "CREATE TABLE IF NOT EXISTS Stock (kode TEXT PRIMARY KEY, nama TEXT, stok REAL NOT NULL DEFAULT 0);" +
                                "CREATE TABLE IF NOT EXISTS StockLedger (kode TEXT NOT NULL, qty REAL NOT NULL)"
                        )
                    }
                }
            }
        }
    }
}
