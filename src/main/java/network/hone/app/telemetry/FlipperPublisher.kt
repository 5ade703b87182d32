package network.hone.app.telemetry

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * The Flipper relay's upload channel ("flipper"): each signed commit heard from a Flipper is kept
 * in a local queue and published to the relay's frame index, where the Flipper screen reads it
 * back per owner and day.
 */
object FlipperPublisher {
    const val URL = "https://relay.example/api/flipper/frames"
    private const val BATCH = 200
    private const val EVERY_MS = 60_000L
    @Volatile private var lastFlushMs = 0L

    private fun file(ctx: Context) = File(ctx.filesDir, "hone-node/flipper_publish.jsonl")

    /** Queues one signed commit as heard by this phone. */
    @Synchronized
    fun record(
        ctx: Context, sensorId: String, owner: String, batchHash: String, count: Int,
        sensorType: String, signature: String, pubkey: String, cell: String?,
    ) {
        val o = JSONObject()
            .put("sensor_id", sensorId).put("owner", owner).put("batch_hash", batchHash)
            .put("reading_count", count).put("sensor_type", sensorType)
            .put("signature", signature).put("pubkey", pubkey)
            .put("t_min", System.currentTimeMillis() / 60_000)
        if (cell != null) o.put("cell", cell)
        val f = file(ctx); f.parentFile?.mkdirs()
        f.appendText(o.toString() + "\n")
    }

    /** Commits queued and not yet accepted by the relay. */
    @Synchronized
    fun pending(ctx: Context): Int = file(ctx).takeIf { it.exists() }?.readLines()?.count { it.isNotBlank() } ?: 0

    /** Publishes the queue, at most once a minute; a 4xx batch is dropped, offline and 5xx stay. */
    fun maybeFlush(ctx: Context) {
        val now = System.currentTimeMillis()
        if (now - lastFlushMs < EVERY_MS) return
        lastFlushMs = now
        val batch = synchronized(this) {
            file(ctx).takeIf { it.exists() }?.readLines()?.filter { it.isNotBlank() }?.take(BATCH)
        } ?: return
        if (batch.isEmpty()) return
        val account = Telemetry.account(ctx) ?: return Telemetry.skipped(ctx, "flipper", "no account")
        val items = batch.mapNotNull { line -> runCatching { JSONObject(line).toMap() }.getOrNull() }
        val payload = mapOf(
            "v" to 1, "kind" to "flipper", "account" to account,
            "device" to Telemetry.deviceId(ctx), "ts" to now / 1000, "items" to items)
        val r = Telemetry.post(URL, Telemetry.signedBody(ctx, account, payload))
        if (r == null || r.code == 429 || r.code >= 500) {
            Telemetry.upload(ctx, "flipper", false, if (r == null) "offline" else "HTTP ${r.code}")
            return
        }
        val ok = r.code in 200..299
        Telemetry.upload(ctx, "flipper", ok, if (ok) null else "HTTP ${r.code} ${r.body.take(100)}")
        synchronized(this) {
            val f = file(ctx)
            val rest = f.readLines().filter { it.isNotBlank() }.drop(batch.size)
            f.writeText(rest.joinToString("") { "$it\n" })
        }
    }

    private fun JSONObject.toMap(): Map<String, Any> = keys().asSequence().associateWith { get(it) }
}
