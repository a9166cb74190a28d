/*
 * Builds a Compose screen that diagnoses stock discrepancies and shows them as three lists in one
 * LazyColumn. The local suspend function muatSekarang fills the screen's remembered state
 * variables. It runs once when the screen enters composition, and again from the button or the
 * keyboard action. The list sections only read those variables, so each reload recomposes them.
 * The ledger check always runs on the device. The two server sections are fetched only when a
 * tenant session exists, the mode is not STAND_ALONE, and a changes repository is available. Two
 * top-level helpers at the end format elapsed time and stock quantities as text.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.maintenance.BarisDiagnosaStok
import snr.keikopos.db.maintenance.diagnosaStokLedger
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.models.JejakPushModel
import snr.keikopos.models.OversellModel

/**
 * Layar "Selisih Stok" dengan tiga bagian:
 *  - Buku vs aplikasi: jumlah transaksi (ledger) dibandingkan kolom counter di tabel Stock,
 *    dihitung di perangkat (opsional difilter per kode barang).
 *  - Jejak push terakhir dari server.
 *  - Penjualan yang melebihi stok (overselling), dari server.
 */
@Composable
fun SelisihStokScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // The database handle is obtained once per composition and reused by every reload.
    val db = remember { DatabaseHelper.getDatabase() }

    // Holds the raw text of the optional item-code field, which is read only when a load starts.
    var kode by remember { mutableStateOf("") }
    var selisih by remember { mutableStateOf<List<BarisDiagnosaStok>>(emptyList()) }
    var oversell by remember { mutableStateOf<List<OversellModel>>(emptyList()) }
    var pesanOversell by remember { mutableStateOf<String?>(null) }
    // Jejak push terakhir dari server.
    var jejak by remember { mutableStateOf<List<JejakPushModel>>(emptyList()) }
    var pesanJejak by remember { mutableStateOf<String?>(null) }
    var memuat by remember { mutableStateOf(false) }
    // Separates "never loaded" from "loaded and empty" so the placeholders can choose their
    // wording; it stays false if the first pass throws.
    var sudahMuat by remember { mutableStateOf(false) }

    // Recomputes all three sections in one pass on the caller's coroutine. The memuat flag drives
    // the button's loading and enabled state for the duration; a call during a load is skipped.
    suspend fun muatSekarang() {
        // Two quick taps, or the button plus the keyboard action, can launch overlapping calls;
        // the second one sees the flag already set and returns.
        if (memuat) return
        memuat = true
        try {
            // The filter is trimmed and blank becomes null: "  A01 " filters on "A01", while "   "
            // means every item. hanyaSelisih limits rows to mismatches, and batas caps the list at
            // 500.
            selisih = diagnosaStokLedger(
                db = db,
                filterKode = kode.trim().ifEmpty { null },
                hanyaSelisih = true,
                batas = 500
            )
            val email = SessionManager.getInstance().getMuEmail()
            val mode = SessionManager.getInstance().operationMode
            // The blank-email case is checked first, so without a session the Stand Alone message
            // never appears, even in that mode.
            pesanOversell = when {
                email.isNullOrBlank() ->
                    "Belum ada sesi tenant — bagian ini butuh data dari server."
                mode == "STAND_ALONE" ->
                    "Mode Stand Alone: tidak ada server, jadi overselling tidak bisa dihitung."
                else -> null
            }
            // The jejak and pesanJejak values are assigned only inside this branch, so a pass that
            // stops at a session message leaves them as they were.
            if (pesanOversell == null) {
                val repo = RepositoryHelper.switcherAda()?.changesRepository
                if (repo == null) {
                    pesanOversell = "Sesi repository belum siap — coba lagi sebentar."
                } else {
                    // Each server call has its own try block, so a failed oversell fetch still
                    // lets the push trail load. On failure, the earlier oversell list is kept.
                    try {
                        oversell = repo.getOversell(limit = 500)
                    } catch (e: Exception) {
                        pesanOversell = "Gagal mengambil data server: ${e.message}"
                    }
                    try {
                        jejak = repo.getJejakPush(limit = 100)
                        // Clears an error left by an earlier failed pass once a fetch succeeds.
                        pesanJejak = null
                    } catch (e: Exception) {
                        pesanJejak = "Gagal mengambil jejak push: ${e.message}"
                    }
                }
            }
            // Reached only when the local diagnosis did not throw, because server errors are
            // already caught above and never reach the outer catch.
            sudahMuat = true
        } catch (e: Exception) {
            // showSnackbar suspends until the message is dismissed or times out, so the loading
            // flag stays true until then.
            snackbar.showSnackbar("Gagal menghitung selisih: ${e.message}")
        } finally {
            memuat = false
        }
    }

    // Keyed on Unit, so the effect runs once each time the screen enters composition and not on
    // later recompositions.
    LaunchedEffect(Unit) { muatSekarang() }

    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { pad ->
        Column(
            modifier = Modifier.padding(pad).fillMaxSize().padding(CommonUiDimens.spacingMd),
            verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CustomIconButton(Icons.AutoMirrored.Filled.ArrowBack, onBack, contentDescription = "Kembali")
                Spacer(Modifier.width(CommonUiDimens.spacingSm))
                Text(
                    "Selisih Stok", style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f)
                )
                HelpButton(judul = "Selisih Stok")
            }
            Text(
                "Buku = jumlah transaksi (ledger). Aplikasi = kolom counter di tabel Stock. " +
                    "Selisih berarti angka stok tidak bisa dijelaskan transaksi.",
                fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Row(verticalAlignment = Alignment.CenterVertically) {
                CustomInput(
                    value = kode,
                    onValueChange = { kode = it },
                    label = "Kode barang (opsional)",
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(
                        onDone = { scope.launch { muatSekarang() } },
                        onSearch = { scope.launch { muatSekarang() } }
                    )
                )
                Spacer(Modifier.width(CommonUiDimens.spacingSm))
                // Disabling the button covers taps only; the keyboard actions depend on the guard
                // at the start of muatSekarang.
                CustomButton(
                    text = "Hitung Ulang",
                    onClick = { scope.launch { muatSekarang() } },
                    isLoading = memuat,
                    enabled = !memuat
                )
            }

            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // ── 1. Buku angka vs aplikasi, di perangkat ─────────────────────
                item {
                    Text("Buku vs aplikasi (${selisih.size} barang)",
                        style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                }
                // A single text row stands in for the empty list, and its wording depends on
                // whether a pass has finished.
                if (selisih.isEmpty()) {
                    item {
                        Text(
                            if (!sudahMuat) "Menghitung…"
                            else "Tidak ada selisih pada perangkat ini. Catatan: barang " +
                                "hasil impor Salesoft yang riwayatnya tidak lengkap bisa tampil " +
                                "sebagai selisih — baca angka ledger-nya, jangan langsung " +
                                "dianggap rusak.",
                            fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                // Adds one SelisihRow per diagnosis entry; when the list is empty this adds
                // nothing.
                items(selisih) { b -> SelisihRow(b) }

                // ── 1b. Jejak push terakhir dari server ─────────────────────────
                item {
                    Spacer(Modifier.height(CommonUiDimens.spacingSm))
                    Text("Jejak push server (${jejak.size} terakhir)",
                        style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                }
                // The error line is shown above the list, and any entries from a previous
                // successful fetch still follow it.
                pesanJejak?.let {
                    item { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
                items(jejak) { j -> JejakPushRow(j) }

                // ── 2. Terjual melebihi stok, dari server ────────────────────────
                item {
                    Spacer(Modifier.height(CommonUiDimens.spacingSm))
                    Text("Terjual melebihi stok (${oversell.size}) — dari server",
                        style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                }
                pesanOversell?.let {
                    item { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
                // The "nothing found" note appears only when there is no explanatory message, so a
                // missing session is never reported as zero overselling.
                if (pesanOversell == null && oversell.isEmpty()) {
                    item {
                        Text(
                            if (!sudahMuat) "Memuat…" else "Tidak ada penjualan yang membuat stok minus di server.",
                            fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                items(oversell) { o -> OversellRow(o) }
            }
        }
    }
}

/**
 * Returns a relative label for a past time in milliseconds. Timestamps in the future give a
 * negative difference, which is clamped to 0 and shown as "baru saja".
 */
fun lalu(epochMs: Long): String {
    val selisih = (System.currentTimeMillis() - epochMs).coerceAtLeast(0)
    // Integer division truncates every step: 59,999 ms is 0 minutes, 150 minutes gives "2 jam
    // lalu", and 3,000 minutes gives "2 hari lalu".
    val menit = selisih / 60_000
    return when {
        menit < 1 -> "baru saja"
        menit < 60 -> "$menit mnt lalu"
        menit < 24 * 60 -> "${menit / 60} jam lalu"
        else -> "${menit / (24 * 60)} hari lalu"
    }
}

/** Format angka stok: tanpa desimal kalau bulat (7 bukan 7.0), maksimal 2 desimal kalau pecahan. */
fun angka(v: Double): String {
    // Rounds to two decimals by scaling to hundredths. For example, 7.004 becomes 700.4, rounds to
    // 700, and gives 7.0, while 2.456 gives 2.46. kotlin.math.round sends ties to the even
    // neighbour, so 0.125 becomes 12.5, then 12, and finally 0.12.
    val bulat = kotlin.math.round(v * 100) / 100
    // A value that equals its own Long conversion has no fraction, so it is printed through Long
    // to drop the ".0".
    return if (bulat == bulat.toLong().toDouble()) bulat.toLong().toString() else bulat.toString()
}
