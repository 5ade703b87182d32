package network.hone.app.fw

/** Request builders and response parsing for the device RPC protocol. */
object Rpc {

    const val OK = 0L

    // 1=id, 3=has_next, then the body under [field]; the whole message is length-prefixed.
    fun main(id: Long, field: Int, body: Pb.W, hasNext: Boolean = false): ByteArray {
        // An id of 0 and a false hasNext are not written at all.
        val w = Pb.W().u(1, id).b(3, hasNext).msg(field, body)
        return Pb.delimited(w.toBytes())
    }

    fun ping(id: Long) = main(id, 5, Pb.W().bytes(1, byteArrayOf(1, 2, 3)))

    fun deviceInfo(id: Long) = main(id, 32, Pb.W())
    fun powerInfo(id: Long) = main(id, 44, Pb.W())
    fun storageInfo(id: Long, path: String) = main(id, 28, Pb.W().str(1, path))
    fun mkdir(id: Long, path: String) = main(id, 13, Pb.W().str(1, path))
    fun md5(id: Long, path: String) = main(id, 14, Pb.W().str(1, path))

    // 11 { 1: path, 2: { 4: chunk bytes } }
    fun write(id: Long, path: String, chunk: ByteArray, hasNext: Boolean): ByteArray =
        main(id, 11, Pb.W().str(1, path).msg(2, Pb.W().bytes(4, chunk)), hasNext)

    fun update(id: Long, manifestPath: String) = main(id, 41, Pb.W().str(1, manifestPath))

    fun rebootToUpdate(id: Long) = main(id, 31, Pb.W().u(1, 2))

    data class Resp(val id: Long, val status: Long, val hasNext: Boolean, val field: Int?, val body: ByteArray?)

    /**
     * Parse one response object: 1 = id, 2 = status, 3 = has-next flag; the first field
     * above 3 (in decoding order) carries the body.
     */
    fun parse(m: ByteArray): Resp {
        val f = Pb.read(m)
        // mutableMapOf keeps insertion order, so this picks the first qualifying field as it was
        // decoded.
        val bodyField = f.keys.firstOrNull { it > 3 }
        // The body is null when that field is not length-delimited.
        val sub = bodyField?.let { f[it]?.first() as? ByteArray }
        // A missing id or status reads as 0, and a missing status therefore equals OK.
        return Resp(
            (f[1]?.first() as? Long) ?: 0,
            (f[2]?.first() as? Long) ?: 0,
            ((f[3]?.first() as? Long) ?: 0) != 0L,
            bodyField,
            sub,
        )
    }

    // Key/value body: 1 = key string, 2 = value string (empty when absent).
    fun kv(body: ByteArray?): Pair<String, String>? {
        if (body == null) return null
        val g = Pb.read(body)
        // A body without a key string gives null, even if a value is present.
        val k = g[1]?.first() as? ByteArray ?: return null
        val v = g[2]?.first() as? ByteArray
        return String(k, Charsets.UTF_8) to (v?.let { String(it, Charsets.UTF_8) } ?: "")
    }
}
