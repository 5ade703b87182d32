package network.hone.app.station

import android.content.Context
import android.util.Log

/**
 * One station's RTSP → decode loop, run on a dedicated thread with its own
 * [StationPipeline]. On connection failure the session records why and
 * reconnects with backoff until [stop].
 */
class StationListener(private val ctx: Context, val st: Station) {

    @Volatile private var running = false
    @Volatile private var thread: Thread? = null

    val isRunning get() = running

    fun start() {
        if (running) return
        running = true
        thread = Thread({ loop() }, "hone-station-${st.id.take(6)}").apply {
            isDaemon = true
        }
        // Started once assigned, so the loop finds itself in thread.
        thread?.start()
    }

    fun stop() {
        running = false
        thread?.interrupt()
        thread = null
        Stations.update(st.id) { it.copy(running = false) }
    }

    private fun loop() {
        var attempt = 0
        // stop() also clears thread, so this one ends even when a start() soon after has set
        // running again for the thread that replaces it.
        val live = { running && thread === Thread.currentThread() }
        while (live()) {
            val creds = StationStore.creds(ctx, st.id)
            val client = RtspAudioClient(
                host = st.host,
                port = st.port,
                path = st.path,
                user = creds?.first.takeIf { !it.isNullOrEmpty() },
                pass = creds?.second,
                soTimeoutMs = 10_000,
            )
            var pipeline: StationPipeline? = null
            var opened = false
            var failure: Exception? = null
            try {
                val media = client.open()
                // Codec dispatch on the negotiated payload; unsupported
                // encodings are refused.
                val decoder: AudioDecoder = AudioDecoders.forMedia(media) { AacDecoder(it) }
                    ?: throw RtspException(415, "audio codec not supported: ${media.encoding}")
                Stations.update(st.id) { it.copy(running = true, reachable = true, lastError = null) }
                opened = true
                val fresh = StationPipeline(ctx, st, decoder.rate)
                pipeline = fresh
                val started = System.currentTimeMillis()
                var lastReport = started
                decoder.use { dec ->
                    client.stream({ !live() }) { payload, _, _ ->
                        if (media.encoding == "MPEG4-GENERIC") {
                            // When fmtp omits these values or they are not numbers, 13 and 3 are
                            // used.
                            val sizeLength = media.fmtp["sizelength"]?.toIntOrNull() ?: 13
                            val indexLength = media.fmtp["indexlength"]?.toIntOrNull() ?: 3
                            for (unit in Rtp.aacUnits(payload, sizeLength, indexLength)) {
                                fresh.feed(dec.decode(unit))
                            }
                        } else {
                            fresh.feed(dec.decode(payload))
                        }
                        val now = System.currentTimeMillis()
                        if (now - lastReport > 30_000) {
                            // Average rate since this connection opened, with the elapsed time
                            // floored at 1 s. For example, 3,750,000 bytes after 30 s gives
                            // 30,000,000 bits / 30 s / 1000 = 1000 kbps.
                            val kbps = (client.bytesIn * 8 / ((now - started) / 1000.0).coerceAtLeast(1.0) / 1000).toInt()
                            Stations.update(st.id) { it.copy(kbps = kbps) }
                            lastReport = now
                        }
                    }
                }
                // Clean disconnect: not an error — fall through to reconnect.
            } catch (e: Exception) {
                failure = e
            } finally {
                // pipeline is set only after open and codec selection succeed, so a failure before
                // that has nothing to flush.
                pipeline?.flush()
                client.close()
            }
            if (failure == null) {
                attempt = 0
            } else {
                // A failure after a successful open restarts the backoff count.
                if (opened) attempt = 0
                attempt++
                val e = failure
                val why = when {
                    e is RtspException && e.code == 401 -> "login refused"
                    e is RtspException -> e.message
                    else -> "unreachable (${e.javaClass.simpleName})"
                }
                // Only RTSP failures with a nonzero code count as reachable.
                Stations.update(st.id) { it.copy(reachable = e is RtspException && e.code != 0, lastError = why) }
                Log.w("HoneStation", "station ${st.id.take(6)}: $why")
            }
            if (!live()) break
            // stop() interrupts this sleep, so the loop exits without waiting out the backoff.
            try { Thread.sleep(RtspAudioClient.backoffMs(attempt)) } catch (_: InterruptedException) { break }
        }
        // Written again on exit so the final state is not running, whichever of stop() and this
        // thread updates last; a thread replaced by a new start() leaves the state to it.
        if (!running) Stations.update(st.id) { it.copy(running = false) }
    }
}
