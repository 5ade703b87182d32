package network.hone.app.sound

/** One species heard in a frame: Latin name, score 0..1, when, and the frame's embedding if kept. */
data class Detection(
    val name: String,
    val conf: Float,
    val atMs: Long,
    val emb: FloatArray? = null,
)
