package snr.keikopos.models

import kotlinx.serialization.Serializable

/** One sale that left an item's server stock below zero. */
@Serializable
data class OversellModel(val kodeBarang: String, val qtyTerjual: Double, val stokSetelah: Double, val waktu: Long)

/** One push the server received. */
@Serializable
data class JejakPushModel(val waktu: Long, val perangkat: String, val jumlahBaris: Int)
