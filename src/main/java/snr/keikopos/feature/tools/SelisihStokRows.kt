/*
 * Renders one list row for each of the three result kinds, each as a bold title above a smaller
 * detail line in the theme's variant text colour. Numbers are formatted through angka and times
 * through lalu.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import snr.keikopos.db.maintenance.BarisDiagnosaStok
import snr.keikopos.models.JejakPushModel
import snr.keikopos.models.OversellModel

@Composable
private fun Baris(judul: String, rincian: String) {
    Column {
        Text(judul, fontWeight = FontWeight.SemiBold)
        Text(rincian, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Example: item A · Gula with buku 12 and aplikasi 10 shows the detail Buku 12 · Aplikasi 10 ·
 * Selisih -2.
 */
@Composable
fun SelisihRow(b: BarisDiagnosaStok) =
    Baris("${b.kode} · ${b.nama}", "Buku ${angka(b.buku)} · Aplikasi ${angka(b.aplikasi)} · Selisih ${angka(b.selisih)}")

@Composable
fun JejakPushRow(j: JejakPushModel) = Baris(j.perangkat, "${j.jumlahBaris} baris · ${lalu(j.waktu)}")

@Composable
fun OversellRow(o: OversellModel) =
    Baris(o.kodeBarang, "Terjual ${angka(o.qtyTerjual)} · stok jadi ${angka(o.stokSetelah)} · ${lalu(o.waktu)}")
