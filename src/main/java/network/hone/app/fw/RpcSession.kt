package network.hone.app.fw

import kotlinx.coroutines.withTimeout

class RpcSession(private val t: FlipperTransport) {
    private var nextId = 1L
    private var buf = ByteArray(0)

    /**
     * Pull one complete, length‑delimited frame from the buffer (carrying any
     * leftover bytes for the next call), reading more from the transport only
     * when we don't yet have a whole frame.
     */
    private suspend fun recv(timeoutMs: Long): Rpc.Resp = withTimeout(timeoutMs) {
        var frames = Pb.split(buf).first
        while (frames.isEmpty()) {
            buf += t.incoming.receive()    // read more only when no whole frame is ready
            frames = Pb.split(buf).first
        }
        // Drop exactly the length prefix plus payload of the first frame, so leftover
        // bytes stay buffered for the next call.
        buf = buf.copyOfRange(Pb.delimited(frames[0]).size, buf.size)
        Rpc.parse(frames[0])
    }

    /** Send a request and collect all (possibly streamed) responses for its id. */
    suspend fun call(build: (Long) -> ByteArray, timeoutMs: Long = 15_000): List<Rpc.Resp> {
        val id = nextId++
        t.send(build(id))
        val out = mutableListOf<Rpc.Resp>()
        while (true) {
            // The timeout applies to each frame, so a long stream can exceed it overall.
            val r = recv(timeoutMs)
            // Responses for other ids are dropped, not queued.
            if (r.id != id) continue
            out.add(r)
            if (!r.hasNext) break
        }
        return out
    }

    suspend fun ping(): Boolean = call({ Rpc.ping(it) }).last().status == Rpc.OK

    suspend fun deviceInfo(): Map<String, String> {
        val m = linkedMapOf<String, String>()
        // A repeated key overwrites its value but keeps its first position.
        for (r in call({ Rpc.deviceInfo(it) })) Rpc.kv(r.body)?.let { m[it.first] = it.second }
        return m
    }

    suspend fun powerInfo(): Map<String, String> {
        val m = linkedMapOf<String, String>()
        for (r in call({ Rpc.powerInfo(it) })) Rpc.kv(r.body)?.let { m[it.first] = it.second }
        return m
    }

    suspend fun freeSpace(path: String): Long? {
        val r = call({ Rpc.storageInfo(it, path) }).last()
        if (r.status != Rpc.OK) return null
        return Pb.read(r.body ?: ByteArray(0))[2]?.first() as? Long ?: 0
    }

    suspend fun mkdir(path: String) { call({ Rpc.mkdir(it, path) }) }

    suspend fun md5(path: String): String? {
        val r = call({ Rpc.md5(it, path) }).last()
        if (r.status != Rpc.OK) return null
        return Pb.read(r.body ?: ByteArray(0))[1]?.first()?.let { it as? ByteArray }?.let { String(it) }
    }

    /** Sends a file in transport-sized chunks, reporting the bytes sent so far. */
    suspend fun writeFile(path: String, data: ByteArray, progress: (Int) -> Unit): Boolean {
        val id = nextId++
        if (data.isEmpty()) t.send(Rpc.write(id, path, byteArrayOf(), false))
        var off = 0
        while (off < data.size) {
            val end = minOf(data.size, off + t.chunk)
            // Every chunk except the last is flagged as having more, so the device sees one
            // streamed write. With 10 bytes and a chunk of 4, the flags are true, true, false and
            // progress reports 4, 8, 10.
            t.send(Rpc.write(id, path, data.copyOfRange(off, end), end < data.size))
            off = end
            progress(off)
        }
        // wait for the ack of THIS write (streamed with id)
        while (true) { val r = recv(60_000); if (r.id != id) continue; return r.status == Rpc.OK }
    }

    /** Returns the update task id, or -1 on error. */
    suspend fun update(manifestPath: String): Long {
        val r = call({ Rpc.update(it, manifestPath) }).last()
        if (r.status != Rpc.OK) return -1
        return Pb.read(r.body ?: ByteArray(0))[1]?.first() as? Long ?: 0
    }

    /** Reboots the Flipper straight into its update flow. */
    suspend fun rebootToUpdate(): Result<Unit> =
        runCatching { t.send(Rpc.rebootToUpdate(nextId++)) }
}
