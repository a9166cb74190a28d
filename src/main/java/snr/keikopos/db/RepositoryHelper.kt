/*
 * Builds a client for the sync server from the session settings and fetches two JSON lists from
 * it. RepositoryHelper reads server and email again on each call and returns null when no server
 * is set. ChangesRepository sends GET requests on the IO dispatcher and decodes each body into a
 * model list.
 */
package snr.keikopos.db

import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import snr.keikopos.data.SessionManager
import snr.keikopos.models.JejakPushModel
import snr.keikopos.models.OversellModel

/** Reads the tenant's changes from the sync server at [server]. */
class ChangesRepository(private val server: String, private val email: String) {
    private val http = HttpClient.newHttpClient()

    suspend fun getOversell(limit: Int): List<OversellModel> = Json.decodeFromString(ambil("oversell", limit))

    suspend fun getJejakPush(limit: Int): List<JejakPushModel> = Json.decodeFromString(ambil("jejak-push", limit))

    private suspend fun ambil(jalur: String, limit: Int): String = withContext(Dispatchers.IO) {
        val url = "$server/$jalur?email=${URLEncoder.encode(email, Charsets.UTF_8)}&limit=$limit"
        val jawab = try {
            http.send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            throw IOException("server $server tidak bisa dihubungi", e)
        }
        // A non-2xx status also becomes an IOException, so callers handle network and HTTP
        // failures the same way.
        if (jawab.statusCode() !in 200..299) throw IOException("HTTP ${jawab.statusCode()} dari $url")
        jawab.body()
    }
}

class RepositorySwitcher(val changesRepository: ChangesRepository)

object RepositoryHelper {
    /** The session's repository switcher, or null while the session has no server address. */
    fun switcherAda(): RepositorySwitcher? {
        val sesi = SessionManager.getInstance()
        // Trailing slashes are dropped so that joining the path in ambil gives no double slash. A
        // blank value counts as unset.
        val server = sesi.setelan.getProperty("server")?.trim()?.trimEnd('/')
        if (server.isNullOrEmpty()) return null
        // A missing email is sent as an empty one rather than preventing the switcher from being
        // built.
        return RepositorySwitcher(ChangesRepository(server, sesi.getMuEmail().orEmpty()))
    }
}
