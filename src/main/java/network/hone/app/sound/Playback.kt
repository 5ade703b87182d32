package network.hone.app.sound

import kotlin.math.abs

/** How likely a 32 kHz frame is a call played back through a speaker rather than a live bird. */
object Playback {
    /**
     * 0..1 from two cues of a phone speaker close to the mic: clipped samples, and the missing
     * low end (a small speaker gives almost nothing below ~300 Hz, while open air always has some).
     */
    fun score(frame: FloatArray): Float {
        if (frame.isEmpty()) return 0f
        var clipped = 0
        for (v in frame) if (abs(v) >= 0.99f) clipped++
        // A one-pole low-pass at ~300 Hz splits the energy into the low end and the rest.
        val a = (2 * Math.PI * 300 / 32_000).toFloat()
        var lp = 0f; var low = 0.0; var all = 0.0
        for (v in frame) { lp += a * (v - lp); low += lp.toDouble() * lp; all += v.toDouble() * v }
        if (all <= 0.0) return 0f
        val bassless = (1 - low / all / 0.05).coerceIn(0.0, 1.0).toFloat()
        // One sample in a hundred at full scale already reads as a speaker driven too hard.
        return maxOf((clipped * 100f / frame.size).coerceAtMost(1f), 0.8f * bassless)
    }
}
