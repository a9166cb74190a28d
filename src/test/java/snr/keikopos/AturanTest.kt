/*
 * Unit tests for the relative-time and number formatting helpers, and for the stock-difference
 * query against a fresh temporary database seeded by sesiUji.
 */
package snr.keikopos

import org.junit.Assert.assertEquals
import org.junit.Test
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.maintenance.diagnosaStokLedger
import snr.keikopos.feature.tools.angka
import snr.keikopos.feature.tools.lalu

class AturanTest {
    @Test
    fun laluDiBatasSatuan() {
        val kini = System.currentTimeMillis()
        val menit = 60_000L
        // A time five minutes in the future still reads baru saja. Each other check sits just
        // below or at a unit boundary: 59.5 minutes gives 59 mnt, 1439 minutes gives 23 jam, and
        // exactly 1440 gives 1 hari.
        assertEquals("baru saja", lalu(kini + 5 * menit))
        assertEquals("59 mnt lalu", lalu(kini - 59 * menit - 30_000))
        assertEquals("23 jam lalu", lalu(kini - (24 * 60 - 1) * menit))
        assertEquals("1 hari lalu", lalu(kini - 24 * 60 * menit))
    }

    @Test
    fun angkaBulatDanPecahan() {
        // Values are rounded to two decimals with trailing zeros dropped, and a tiny negative
        // becomes 0, not -0.
        assertEquals("7", angka(7.004))
        assertEquals("0.01", angka(0.006))
        assertEquals("0", angka(-0.004))
    }

    @Test
    fun diagnosaFilterSelisihKecilDanBatas() {
        sesiUji()
        val db = DatabaseHelper.getDatabase()
        // D differs by only 0.004, so hanyaSelisih drops it, and E has a null name and no ledger
        // rows. A (10 against 12) and C (2 against 1) remain, while B's 7 - 2 matches its 5.
        db.createStatement().use { it.executeUpdate("INSERT INTO Stock VALUES ('D','Susu',0.004),('E',NULL,0)") }
        assertEquals(listOf("A", "C"), diagnosaStokLedger(db, null, true, 500).map { it.kode })
        assertEquals(listOf("A", "B", "C", "D", "E"), diagnosaStokLedger(db, null, false, 500).map { it.kode })
        assertEquals(listOf("A"), diagnosaStokLedger(db, null, true, 1).map { it.kode })
        assertEquals(listOf(1.0 to 2.0), diagnosaStokLedger(db, "C", true, 500).map { it.buku to it.aplikasi })
        assertEquals(emptyList<Any>(), diagnosaStokLedger(db, "B", true, 500))
    }
}
