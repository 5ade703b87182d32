package network.hone.app.station

/** Linear-interpolating resampler; the position t and the last sample carry
 *  across calls, so consecutive blocks join without a seam. */
class LinearResampler(private val inRate: Int, private val outRate: Int) {
    private var t = 0.0
    private val step = inRate.toDouble() / outRate
    private var prev = 0f
    fun process(x: FloatArray): FloatArray {
        // With equal rates, the input array itself is returned, not a copy.
        if (inRate == outRate || x.isEmpty()) return x
        // The +2 slack covers rounding in t, and the loop also stops at n. Going from 48000 to
        // 16000 Hz makes step 3.
        val n = ((x.size - t) / step).toInt().coerceAtLeast(0) + 2
        val out = FloatArray(n); var k = 0
        while (t < x.size && k < n) {
            val i = t.toInt(); val f = (t - i).toFloat()
            // At index 0, interpolation starts from the previous block's last sample.
            val a = if (i == 0) prev else x[i - 1]
            out[k++] = a + (x[i] - a) * f
            t += step
        }
        // Shifting t makes it an index into the next block.
        t -= x.size; prev = x.last()
        return out.copyOf(k)
    }
}
