/*
 * Shows an info icon that opens a dialog with help text looked up by the screen title. The open
 * flag lives in each button's own remembered state, so every HelpButton controls a separate
 * dialog.
 */
package snr.keikopos.feature.help

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import snr.keikopos.global.CustomIconButton

// Help text per screen title.
private val teksBantuan = mapOf(
    "Selisih Stok" to """
        Buku vs aplikasi: per barang di perangkat ini, jumlah transaksi stok (buku) dibanding angka stok aplikasi (tabel Stock). Hanya yang berbeda yang tampil; isi kode barang untuk satu barang, lalu Hitung Ulang atau Enter.

        Jejak push server: kiriman terakhir yang diterima server, dari perangkat mana, berapa baris, kapan.

        Terjual melebihi stok: penjualan yang membuat stok di server minus. Butuh sesi tenant dan server.
    """.trimIndent()
)

@Composable
fun HelpButton(judul: String) {
    // remember keeps the flag across recompositions, and it resets when the button leaves the
    // composition.
    var buka by remember { mutableStateOf(false) }
    CustomIconButton(Icons.Default.Info, { buka = true }, contentDescription = "Bantuan")
    if (buka) {
        // Dismissing outside the dialog and pressing Tutup both clear the flag, which removes the
        // dialog on the next recomposition. A title with no entry in the map shows an empty body
        // rather than failing.
        AlertDialog(
            onDismissRequest = { buka = false },
            confirmButton = { TextButton(onClick = { buka = false }) { Text("Tutup") } },
            title = { Text(judul) },
            text = { Text(teksBantuan[judul].orEmpty()) }
        )
    }
}
