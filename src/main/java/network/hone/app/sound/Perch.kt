package network.hone.app.sound

import android.content.Context
import java.io.File
import kotlin.math.exp
import network.hone.app.R
import org.tensorflow.lite.Interpreter

/**
 * The Perch bird classifier on LiteRT: one 5 s frame at 32 kHz in, a score per class and the
 * frame's embedding out. The model lives in filesDir/models; its labels ship with the app.
 */
class Perch(ctx: Context) : AutoCloseable {
    /** Class labels, Latin names for species. */
    val names: List<String> = ctx.resources.openRawResource(R.raw.perch_labels)
        .bufferedReader().readLines().map { it.trim() }.filter { it.isNotEmpty() }
    val humanIdx: List<Int> = names.indices.filter { names[it].startsWith("Human") }
    val isSpecies = BooleanArray(names.size) { SPECIES.matches(names[it]) && it !in humanIdx }
    var lastEmbedding = FloatArray(EMBEDDING); private set

    private val interp = Interpreter(File(ctx.filesDir, "models/$MODEL.tflite").also { f ->
        // Shipped in the assets; copied out once, into the folder the node reads models from too.
        if (!f.exists()) {
            f.parentFile?.mkdirs()
            ctx.assets.open("models/$MODEL.tflite").use { i -> f.outputStream().use { i.copyTo(it) } }
        }
    })
    private val embOut = interp.getOutputIndex("embedding")
    private val labelOut = interp.getOutputIndex("label")

    /** Scores 0..1 per class, in the order of [names]. */
    @Synchronized
    fun classify(frame: FloatArray): FloatArray {
        val emb = arrayOf(FloatArray(EMBEDDING))
        val logits = arrayOf(FloatArray(names.size))
        interp.runForMultipleInputsOutputs(arrayOf<Any>(arrayOf(frame)), mapOf(embOut to emb, labelOut to logits))
        lastEmbedding = emb[0]
        return FloatArray(names.size) { (1 / (1 + exp(-logits[0][it].toDouble()))).toFloat() }
    }

    @Synchronized
    override fun close() = interp.close()

    companion object {
        const val MODEL = "perch-v2-int8-litert"
        private const val EMBEDDING = 1536
        private val SPECIES = Regex("[A-Z][a-z]+ [a-z-]+")
    }
}
