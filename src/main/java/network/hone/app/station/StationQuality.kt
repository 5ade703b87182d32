package network.hone.app.station

import kotlin.math.log10

/*
 * Quality figures for a station: the sample-rate tier and the noise floor.
 */
object StationQuality {
    /** A ≥ 32 kHz, B = 16-31.9 kHz, C = below. */
    fun tier(rate: Int): String = when {
        rate >= 32_000 -> "A"
        rate >= 16_000 -> "B"
        else -> "C"
    }

    /** L90 — the 10th percentile of 100 ms dBFS blocks: the quietest
     *  tenth, used as the floor estimate. */
    fun noiseFloorDb(x: FloatArray, rate: Int): Double? {
        // rate/10 samples is 100 ms. The minimum of 1 avoids empty blocks at very low rates.
        val block = (rate / 10).coerceAtLeast(1)
        // A trailing partial block is dropped. Input shorter than one block gives null.
        val db = (0 until x.size / block).map { b ->
            var e = 0.0
            for (i in b * block until (b + 1) * block) e += x[i].toDouble() * x[i]
            10 * log10(e / block + 1e-12)
        }.sorted()
        if (db.isEmpty()) return null
        // With 50 blocks this takes index 5 of the ascending list.
        return Math.round(db[(db.size * 0.1).toInt()] * 10) / 10.0
    }
}
