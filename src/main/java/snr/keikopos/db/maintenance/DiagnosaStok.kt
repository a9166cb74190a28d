/*
 * Compares, for each item, the sum of its ledger quantities with its stored stock figure in one
 * SQL query, then filters and limits the rows in Kotlin.
 */
package snr.keikopos.db.maintenance

import java.sql.Connection
import snr.keikopos.feature.tools.angka

/** One item: the ledger sum ("buku") beside the Stock counter ("aplikasi"). */
data class BarisDiagnosaStok(val kode: String, val nama: String, val buku: Double, val aplikasi: Double) {
    /**
     * Example: buku 12 and aplikasi 10 give -2, so a negative value means the counter is below the
     * ledger.
     */
    val selisih get() = aplikasi - buku
}

/**
 * Ledger sum against the Stock counter for each item (only [filterKode] when given); with
 * [hanyaSelisih] only items whose difference does not print as 0; at most [batas] rows.
 */
fun diagnosaStokLedger(db: Connection, filterKode: String?, hanyaSelisih: Boolean, batas: Int): List<BarisDiagnosaStok> =
    db.prepareStatement(
        "SELECT s.kode, s.nama, COALESCE((SELECT SUM(l.qty) FROM StockLedger l WHERE l.kode = s.kode), 0), s.stok " +
            "FROM Stock s WHERE ? IS NULL OR s.kode = ? ORDER BY s.kode"
    ).use { st ->
        st.setString(1, filterKode)
        // The same code fills both placeholders. A null code passes the IS NULL test for every
        // row; otherwise only that code matches.
        st.setString(2, filterKode)
        val rs = st.executeQuery()
        // Rows are read lazily, so reading stops once batas rows pass the filter. An item with no
        // ledger rows sums to 0, and a null name becomes empty. A difference such as 0.004, which
        // angka prints as 0, counts as none.
        generateSequence { if (rs.next()) BarisDiagnosaStok(rs.getString(1), rs.getString(2).orEmpty(), rs.getDouble(3), rs.getDouble(4)) else null }
            .filter { !hanyaSelisih || angka(it.selisih) != "0" }
            .take(batas)
            .toList()
    }
