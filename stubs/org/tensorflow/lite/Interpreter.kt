// Stands in for LiteRT's org.tensorflow.lite.Interpreter (com.google.ai.edge.litert:litert), whose
// native runtime does not load on this JVM; the Perch model itself can't be had either. It takes the
// model file as the real one does and computes both of the model's outputs from the audio it is
// given: the frame's spectrum is cut into as many equal bands as an output has values, and each
// value comes from its band's share of the energy ("embedding": the share; "label": a logit that
// is high when the band holds most of the sound). So different sounds give different classes.
package org.tensorflow.lite

import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class Interpreter(model: File) {
    init {
        require(model.isFile && model.canRead()) { "Could not open '$model'" }
    }

    fun getOutputIndex(name: String): Int =
        OUTPUTS.indexOf(name).also { require(it >= 0) { "Output '$name' is not a valid name" } }

    fun runForMultipleInputsOutputs(inputs: Array<Any>, outputs: Map<Int, Any>) {
        val spec = spectrum((inputs[0] as Array<*>)[0] as FloatArray)
        val total = spec.sum()
        for ((index, out) in outputs) {
            val row = (out as Array<*>)[0] as FloatArray
            for (k in row.indices) {
                var e = 0.0
                for (b in k * spec.size / row.size until (k + 1) * spec.size / row.size) e += spec[b]
                val share = if (total > 0) (e / total).toFloat() else 0f
                row[k] = if (OUTPUTS[index] == "label") 12 * share - 4 else share
            }
        }
    }

    fun close() {}

    private companion object {
        val OUTPUTS = listOf("embedding", "label")
        const val N = 4096

        /** Power per frequency bin (0 to half the sample rate), summed over Hann-windowed blocks. */
        fun spectrum(x: FloatArray): DoubleArray {
            val p = DoubleArray(N / 2)
            val re = DoubleArray(N); val im = DoubleArray(N)
            var off = 0
            while (off + N <= x.size) {
                for (i in 0 until N) { re[i] = x[off + i] * (0.5 - 0.5 * cos(2 * PI * i / N)); im[i] = 0.0 }
                fft(re, im)
                for (b in p.indices) p[b] += re[b] * re[b] + im[b] * im[b]
                off += N
            }
            return p
        }

        fun fft(re: DoubleArray, im: DoubleArray) {
            val n = re.size
            var j = 0
            for (i in 1 until n) {
                var bit = n shr 1
                while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
                j = j xor bit
                if (i < j) { re[i] = re[j].also { re[j] = re[i] }; im[i] = im[j].also { im[j] = im[i] } }
            }
            var len = 2
            while (len <= n) {
                val a = -2 * PI / len
                for (s in 0 until n step len) for (k in 0 until len / 2) {
                    val wr = cos(a * k); val wi = sin(a * k)
                    val ur = re[s + k]; val ui = im[s + k]
                    val vr = re[s + k + len / 2] * wr - im[s + k + len / 2] * wi
                    val vi = re[s + k + len / 2] * wi + im[s + k + len / 2] * wr
                    re[s + k] = ur + vr; im[s + k] = ui + vi
                    re[s + k + len / 2] = ur - vr; im[s + k + len / 2] = ui - vi
                }
                len = len shl 1
            }
        }
    }
}
