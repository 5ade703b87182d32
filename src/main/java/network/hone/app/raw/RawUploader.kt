package network.hone.app.raw

import android.content.Context
import android.net.ConnectivityManager
import android.util.Base64
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import network.hone.app.telemetry.Canonical
import network.hone.app.telemetry.Telemetry
import org.json.JSONObject

/**
 * Paced, Wi-Fi-first uploader for raw captures already queued on this phone.
 *
 *  - Wi-Fi / unmetered is the default. On a metered network it waits until the
 *    oldest queued capture is older than [MOBILE_AFTER_MS].
 *  - Re-probes only every [EVERY_MS].
 *
 * Uploaded captures are kept locally, bounded by [KEEP_BYTES].
 */
object RawUploader {

    private val busy = AtomicBoolean(false)
    @Volatile private var lastMs = 0L
    // Once the oldest queued capture is this old, upload on metered networks too.
    private const val MOBILE_AFTER_MS = 6L * 60 * 60 * 1000
    private const val EVERY_MS = 15L * 60 * 1000
    private const val PER_ROUND = 40

    /** Your own raw store on this phone. */
    const val KEEP_BYTES = 128L * 1024 * 1024

    fun storeDir(c: Context) = File(c.filesDir, "hone-node/raw-store")

    /** Call whenever there might be something to upload: after syncing, after
     *  recording. Cheap when there is nothing to do. */
    fun maybeFlush(ctx: Context) {
        val now = System.currentTimeMillis()
        // At most one attempt per 15 minutes (900,000 ms), counted from when the last attempt
        // started.
        if (now - lastMs < EVERY_MS) return
        // Only the winner of this swap records the attempt time, so a call rejected while a flush
        // is running does not push back the next allowed attempt.
        if (!busy.compareAndSet(false, true)) return
        lastMs = now
        val app = ctx.applicationContext
        Thread(
            {
                try {
                    flush(app)
                } catch (t: Throwable) {
                    Telemetry.error(app, "raw upload", t)
                } finally {
                    busy.set(false)
                }
            },
            "hone-raw",
        ).start()
    }

    private fun unmetered(c: Context): Boolean =
        try {
            // A missing service or a null answer compares unequal to false, so an unknown network
            // counts as metered.
            c.getSystemService(ConnectivityManager::class.java)?.isActiveNetworkMetered == false
        } catch (t: Throwable) {
            false
        }

    fun flush(c: Context) {
        val dir = RawRecorder.qdir(c)
        // A null listing means the queue directory is missing or unreadable, so there is nothing
        // to do.
        val metas = dir.listFiles { f -> f.name.endsWith(".json") }?.sortedBy { it.name } ?: return
        if (metas.isEmpty()) return

        // Wait for Wi-Fi, but not forever.
        val wifi = unmetered(c)
        if (!wifi) {
            // 6 hours is 21,600,000 ms, measured from the file time of the first metadata file in
            // name order.
            if (System.currentTimeMillis() - metas.first().lastModified() < MOBILE_AFTER_MS) {
                Telemetry.skipped(c, "raw", "waiting for Wi-Fi (${metas.size} queued)")
                return
            }
        }

        val identity = Telemetry.seatAccount(c)
            ?: return Telemetry.skipped(c, "raw", "no seat account")
        val seed = Telemetry.seatSeedForChain(c)
        // Owner is sent as `account@pubkey`.
        val owner = "$identity@${Telemetry.seatPub(c)}"

        for (meta in metas.take(PER_ROUND)) {
            val gz = File(meta.path.removeSuffix(".json") + ".gz")
            if (!gz.exists()) {
                meta.delete() // orphaned half of a pair
                continue
            }
            // Metadata cut short (e.g. by an interrupted recording) can never be sent: it is set
            // aside and kept like a refused pair, so it blocks no later capture.
            val m = runCatching { JSONObject(meta.readText()).apply { getLong("window"); getString("sha256") } }.getOrElse {
                setAside(dir, gz, meta)
                continue
            }
            val body = gz.readBytes()
            val meta64 = Canonical.encode(
                mapOf(
                    "v" to 1,
                    "owner" to owner,
                    "device" to Telemetry.deviceId(c),
                    "window" to m.getLong("window"),
                    "cell" to m.optString("cell").takeIf { it.isNotEmpty() && it != "null" },
                    "sha256" to m.getString("sha256"),
                    "size" to body.size,
                    "ts" to System.currentTimeMillis() / 1000,
                    "kind" to "phone",
                ),
            )
            // The signature covers the exact meta64 string; the header carries that string
            // base64url-encoded, so it must be decoded before it is verified.
            val sig = Canonical.hex(Canonical.sign(seed, meta64))
            val (code, text) = post(meta64, sig, body)
            // Only 200 counts as success; any other 2xx falls to the else branch and ends the
            // round.
            when (code) {
                200 -> {
                    keepOwn(c, gz)
                    // The metadata goes only after the capture has left the queue, so a pair is
                    // never left without its data half.
                    meta.delete()
                    Telemetry.upload(c, "raw", true)
                }
                // Permanent: move it out of the way instead of blocking the
                // whole queue behind it, and keep it.
                400, 403, 413 -> {
                    setAside(dir, gz, meta)
                    Telemetry.upload(c, "raw", false, "refused $code ${text.take(100)}")
                }
                // Anything else: stop this round and try again later.
                else -> {
                    Telemetry.upload(
                        c, "raw", false,
                        if (code == 0) "offline" else "HTTP $code ${text.take(80)}",
                    )
                    // Later captures stay queued untouched and are retried on a later flush.
                    return
                }
            }
        }
    }

    /** Moves a pair to refused/, out of the queue's way, where it is kept. */
    private fun setAside(dir: File, gz: File, meta: File) {
        val refusedDir = File(dir, "refused").apply { mkdirs() }
        gz.renameTo(File(refusedDir, gz.name))
        meta.renameTo(File(refusedDir, meta.name))
    }

    private fun post(meta64: String, sigHex: String, body: ByteArray): Pair<Int, String> =
        try {
            val conn = (URL(URL_UPLOAD).openConnection() as HttpURLConnection)
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 15_000
                conn.readTimeout = 60_000
                conn.setRequestProperty("content-type", "application/gzip")
                conn.setRequestProperty("x-hone-meta", Base64.encodeToString(meta64.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
                conn.setRequestProperty("x-hone-sig", sigHex)
                // Sends a known Content-Length instead of chunked encoding.
                conn.setFixedLengthStreamingMode(body.size)
                conn.outputStream.use { it.write(body) }
                val code = conn.responseCode
                val stream = if (code < 400) conn.inputStream else conn.errorStream
                code to (stream?.bufferedReader()?.readText() ?: "")
            } finally {
                conn.disconnect()
            }
        } catch (t: Throwable) {
            // Code 0 means the request never completed; flush reports it as offline.
            0 to ""
        }

    /** An uploaded capture goes off the queue straight into your own store.
     *  Eviction is oldest-first, bounded by [KEEP_BYTES]. */
    private fun keepOwn(c: Context, gz: File) {
        val dir = storeDir(c).apply { mkdirs() }
        if (!gz.renameTo(File(dir, gz.name))) {
            gz.delete() // rename failed: lose this copy, never the queue
            return
        }
        val files = dir.listFiles { f -> f.name.endsWith(".gz") }
            ?.sortedBy { it.lastModified() } ?: return
        var size = files.sumOf { it.length() }
        for (f in files) {
            // Deletes oldest files until the total is at most 128 MiB (134,217,728 bytes).
            if (size <= KEEP_BYTES) break
            size -= f.length()
            f.delete()
        }
    }

    fun queued(c: Context): Int =
        RawRecorder.qdir(c).listFiles { f -> f.name.endsWith(".json") }?.size ?: 0

    const val URL_UPLOAD = "https://uploads.example/api/raw/upload"
}
