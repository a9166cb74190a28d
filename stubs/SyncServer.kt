// Stand-in for the sync server, which is not part of this code: each tenant's pushes, server stock
// and oversold sales, in memory.
package snr.keikopos.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import snr.keikopos.models.JejakPushModel
import snr.keikopos.models.OversellModel

@Serializable
data class BarisPush(val kodeBarang: String, val qty: Double)

/** A device's rows; a quantity below zero is a sale. */
@Serializable
data class Push(val perangkat: String, val baris: List<BarisPush>)

private class Tenant {
    val stok = mutableMapOf<String, Double>()
    val jejak = mutableListOf<JejakPushModel>()
    val oversell = mutableListOf<OversellModel>()
}

class SyncServer(port: Int) {
    private val tenants = mutableMapOf<String, Tenant>()
    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/") { ex -> ex.use { jawab(it) } }
        server.start()
    }

    @Synchronized
    private fun jawab(ex: HttpExchange) {
        val q = ex.requestURI.rawQuery.orEmpty().split("&").associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8)
        }
        val t = tenants.getOrPut(q["email"].orEmpty()) { Tenant() }
        val batas = q["limit"]?.toIntOrNull() ?: Int.MAX_VALUE
        val isi = when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "GET /oversell" -> Json.encodeToString(t.oversell.asReversed().take(batas))
            "GET /jejak-push" -> Json.encodeToString(t.jejak.asReversed().take(batas))
            "POST /push" -> {
                val push = Json.decodeFromString<Push>(ex.requestBody.reader().readText())
                val waktu = System.currentTimeMillis()
                for (b in push.baris) {
                    val sisa = (t.stok[b.kodeBarang] ?: 0.0) + b.qty
                    t.stok[b.kodeBarang] = sisa
                    if (b.qty < 0 && sisa < 0) t.oversell += OversellModel(b.kodeBarang, -b.qty, sisa, waktu)
                }
                t.jejak += JejakPushModel(waktu, push.perangkat, push.baris.size)
                "{}"
            }
            else -> return ex.sendResponseHeaders(404, -1)
        }.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(200, isi.size.toLong())
        ex.responseBody.write(isi)
    }
}

/** Starts the stand-in on 127.0.0.1 at the port given. */
fun main(args: Array<String>) {
    SyncServer(args[0].toInt())
}
