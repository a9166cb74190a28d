/*
 * UI tests that show the stock-difference screen in a Voyager navigator and check its text after
 * each action. Each test first calls sesiUji, which clears the shared session settings and points
 * them at a new temporary database, so tests never see each other's data. Server tests start an
 * in-process SyncServer on a free port and point the session at it. Because loads run off the UI
 * thread, checks go through ada, which polls up to five seconds for each text.
 */
package snr.keikopos

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createComposeRule
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import java.io.File
import java.net.URI
import java.net.http.*
import org.junit.Rule
import org.junit.Test
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.tools.SelisihStokFullScreenBinding
import snr.keikopos.stubs.SyncServer

/** Fresh session; a new database file with items A (differs), B (matches) and C (differs). */
fun sesiUji(vararg setelan: Pair<String, String>) {
    // A new file gives a new path, so DatabaseHelper opens a fresh connection and creates the
    // schema before the inserts below.
    val f = File.createTempFile("uji", ".db").apply { deleteOnExit() }
    with(SessionManager.getInstance().setelan) {
        // The session is one process-wide object, so keys left by an earlier test must be cleared.
        clear()
        setProperty("db", f.path)
        setelan.forEach { (k, v) -> setProperty(k, v) }
    }
    snr.keikopos.db.DatabaseHelper.getDatabase().createStatement().use {
        it.executeUpdate(
            "INSERT INTO Stock VALUES ('A','Gula',10),('B','Teh',5),('C','Kopi',2);" +
                "INSERT INTO StockLedger VALUES ('A',12),('B',7),('B',-2),('C',1)"
        )
    }
}

class SelisihStokScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private fun tampil() = rule.setContent { Navigator(SelisihStokFullScreenBinding()) }

    // Waits, since the server calls run on Dispatchers.IO, which the rule's idling does not track.
    private fun ada(vararg teks: String) = teks.forEach { t ->
        rule.waitUntil(5000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun push(server: SyncServer, json: String) {
        // The email is sent URL-encoded as a%40toko.id, so the server files these pushes under the
        // same tenant the screen later asks for.
        val url = URI("http://127.0.0.1:${server.server.address.port}/push?email=a%40toko.id")
        HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(url).POST(HttpRequest.BodyPublishers.ofString(json)).build(),
            HttpResponse.BodyHandlers.discarding()
        )
    }

    @Test
    fun hanyaBarangBerselisihDenganFilterDanHitungUlang() {
        sesiUji()
        tampil()
        // Only A and C appear because B's ledger (7 - 2) equals its stock of 5. With no server
        // set, the tenant message appears.
        ada("Buku vs aplikasi (2 barang)", "A · Gula", "Selisih -2", "C · Kopi", "Belum ada sesi tenant")
        rule.onNodeWithText("B · Teh").assertDoesNotExist()
        // Both the Hitung Ulang button and the Enter key rerun the comparison with the typed code.
        rule.onNode(hasSetTextAction()).performTextReplacement("C")
        rule.onNodeWithText("Hitung Ulang").performClick()
        ada("Buku vs aplikasi (1 barang)", "C · Kopi")
        rule.onNode(hasSetTextAction()).performTextReplacement("A")
        rule.onNode(hasSetTextAction()).performImeAction()
        ada("Buku vs aplikasi (1 barang)", "A · Gula")
    }

    @Test
    fun pesanStandAloneLaluRepositoryBelumSiap() {
        sesiUji("email" to "a@toko.id", "mode" to "STAND_ALONE")
        tampil()
        ada("Mode Stand Alone")
        // The mode is switched after the stand-alone message has shown, so the next recount runs
        // as ONLINE with no server address.
        SessionManager.getInstance().setelan.setProperty("mode", "ONLINE")
        rule.onNodeWithText("Hitung Ulang").performClick()
        ada("Sesi repository belum siap")
    }

    @Test
    fun berkasBukanDatabaseMunculDiSnackbar() {
        sesiUji()
        // 1500 bytes of plain text, which SQLite will not open as a database. Changing the path
        // makes DatabaseHelper open this file anew.
        val rusak = File.createTempFile("rusak", ".db").apply { deleteOnExit(); writeText("bukan database ".repeat(100)) }
        SessionManager.getInstance().setelan.setProperty("db", rusak.path)
        tampil()
        ada("Gagal menghitung selisih")
    }

    @Test
    fun bantuanTerbukaDanTertutup() {
        sesiUji()
        tampil()
        rule.onNodeWithContentDescription("Bantuan").performClick()
        ada("Jejak push server: kiriman terakhir")
        rule.onNodeWithText("Tutup").performClick()
        rule.onNodeWithText("Jejak push server: kiriman", substring = true).assertDoesNotExist()
    }

    @Test
    fun kembaliKeLayarSebelumnya() {
        sesiUji()
        val bawah = object : Screen {
            override val key = "bawah"

            @Composable
            override fun Content() = Text("Layar bawah")
        }
        // The screen sits on top of another, so its Kembali button has a screen to return to.
        rule.setContent { Navigator(listOf(bawah, SelisihStokFullScreenBinding())) }
        rule.onNodeWithContentDescription("Kembali").performClick()
        ada("Layar bawah")
    }

    @Test
    fun jejakPushDanOversellDariServer() {
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        val server = SyncServer(0)
        try {
            sesiUji("email" to "a@toko.id", "server" to "http://127.0.0.1:${server.server.address.port}")
            // Kasir-1 adds 3 of A. Kasir-2 then sells 5 of A (3 - 5 = -2) and 1 of C (0 - 1 = -1),
            // which gives two push records and two oversold sales.
            push(server, """{"perangkat":"Kasir-1","baris":[{"kodeBarang":"A","qty":3}]}""")
            push(server, """{"perangkat":"Kasir-2","baris":[{"kodeBarang":"A","qty":-5},{"kodeBarang":"C","qty":-1}]}""")
            synchronized(server) { // the first load waits on the held lock while Enter is pressed
                tampil()
                with(rule.onNode(hasSetTextAction())) { performTextReplacement("A"); performImeAction() }
            }
            ada("Jejak push server (2 terakhir)", "Kasir-1", "Kasir-2", "2 baris", "Terjual melebihi stok (2)",
                "Terjual 5 · stok jadi -2", "Terjual 1 · stok jadi -1", "Buku vs aplikasi (2 barang)")
        } finally {
            server.server.stop(0)
        }
    }

    @Test
    fun serverMatiMenampilkanKeduaPesanGagal() {
        // The server is stopped at once, so its port refuses connections. Both server lists fail
        // while the local comparison still shows its 2 items.
        val server = SyncServer(0).server.apply { stop(0) }
        sesiUji("email" to "a@toko.id", "server" to "http://127.0.0.1:${server.address.port}")
        tampil()
        ada("Gagal mengambil data server", "Gagal mengambil jejak push", "Buku vs aplikasi (2 barang)")
    }
}
