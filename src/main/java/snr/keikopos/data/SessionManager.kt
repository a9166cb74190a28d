/*
 * Loads the settings once, on the first getInstance call, into one Properties object that every
 * caller shares and can change later. Every getter reads that object live, so a changed key takes
 * effect on the next read.
 */
package snr.keikopos.data

import java.io.File
import java.util.Properties

/**
 * The signed-in session. Sign-in is not part of this code: the session is read from the settings
 * file keikopos.properties in the working directory (keys email, mode, server, db).
 */
class SessionManager private constructor(val setelan: Properties) {

    val operationMode: String get() = setelan.getProperty("mode", "")

    fun getMuEmail(): String? = setelan.getProperty("email")

    companion object {
        private val sesi by lazy {
            SessionManager(Properties().apply {
                // Without the file the settings stay empty: operationMode then gives an empty
                // string and getMuEmail gives null.
                File("keikopos.properties").takeIf { it.exists() }?.reader()?.use { load(it) }
            })
        }

        fun getInstance() = sesi
    }
}
