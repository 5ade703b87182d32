package network.hone.app.station

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.EOFException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Minimal RTSP client for a camera's audio: one audio track, RTP-over-TCP
 * (interleaved), with credentials retried once when the camera answers 401.
 */
class RtspAudioClient(
    private val host: String,
    private val port: Int,
    path: String,
    user: String?,
    pass: String?,
    private val soTimeoutMs: Int = 8000,
) : Closeable {

    companion object {
        // Candidate stream paths for the camera's RTSP server.
        val FALLBACK_PATHS = listOf(
            "/stream1", "/Streaming/Channels/101", "/cam/realmonitor?channel=1&subtype=0",
            "/h264Preview_01_main", "/live",
        )

        // Backoff between reconnect attempts: exponential, jittered between 50% and 100%, capped.
        fun backoffMs(failures: Int): Long {
            val base = (5_000L shl failures.coerceIn(0, 6)).coerceAtMost(300_000L)
            return base / 2 + (Math.random() * base / 2).toLong()
        }
    }

    private val auth = RtspAuth(user, pass)
    private val path = if (path.startsWith("/")) path else "/$path"
    private var sock: Socket? = null
    private lateinit var input: BufferedInputStream
    private lateinit var out: OutputStream
    private var session: String? = null
    private var cseq = 0
    private var sessionTimeoutS = 60
    private var playUrl = ""
    private var channel = 0                              // interleaved channel for our audio
    val url get() = "rtsp://" + "$host:$port$path"
    lateinit var media: SdpMedia
        private set
    /** Number of non-audio tracks in the SDP that are skipped. */
    var videoTracksSkipped = 0
        private set

    /** DESCRIBE → SETUP → PLAY over RTP-over-TCP. Returns the audio track to depacketize. */
    fun open(): SdpMedia {
        // Inside apply a bare `port` would be the unconnected socket's own port (0).
        val socket = Socket().apply { connect(InetSocketAddress(host, this@RtspAudioClient.port), soTimeoutMs) }
        socket.soTimeout = soTimeoutMs
        socket.tcpNoDelay = true
        sock = socket
        input = BufferedInputStream(socket.getInputStream(), 64 * 1024)
        out = socket.getOutputStream()

        val describe = request("DESCRIBE", url, mapOf("Accept" to "application/sdp"))
        // Resolve SETUP against Content-Base / Content-Location when sent, else the request URL.
        val contentBase = describe.h("content-base") ?: describe.h("content-location") ?: url
        val base = if (contentBase.endsWith("/")) contentBase else "$contentBase/"
        val (sessionCtl, allTracks) = Sdp.parse(describe.body)
        videoTracksSkipped = allTracks.count { it.type != "audio" }
        val track = Sdp.pickAudio(allTracks) ?: throw RtspException(
            415,
            if (allTracks.none { it.type == "audio" }) "this camera stream has no audio track"
            else "audio codec not supported: " + allTracks.filter { it.type == "audio" }
                .joinToString { it.encoding },
        )
        media = track

        // SETUP with one interleaved channel pair (RTP + RTCP).
        val setup = request("SETUP", resolve(base, track.control),
            mapOf("Transport" to "RTP/AVP/TCP;unicast;interleaved=0-1"))
        setup.h("session")?.let {
            session = it.substringBefore(';').trim()
            Regex("timeout=(\\d+)").find(it)?.let { m -> sessionTimeoutS = m.groupValues[1].toInt() }
        }
        setup.h("transport")?.let {
            Regex("interleaved=(\\d+)").find(it)?.let { m -> channel = m.groupValues[1].toInt() }
        }

        val playTo = if (sessionCtl != null && sessionCtl != "*") resolve(base, sessionCtl) else contentBase
        playUrl = playTo
        request("PLAY", playTo, mapOf("Range" to "npt=0.000-"))
        return track
    }

    private fun resolve(base: String, ctl: String?): String =
        if (ctl == null || ctl == "*") base.trimEnd(*charArrayOf('/'))
        else if (ctl.startsWith("rtsp://", true)) ctl else base + ctl.trimStart(*charArrayOf('/'))

    // --- request/response ---------------------------------------------------

    private fun send(method: String, uri: String, extra: Map<String, String>) = synchronized(this) {
        val sb = StringBuilder()
        sb.append("$method $uri").append(" RTSP/1.0\r\nCSeq: ").append(++cseq).append("\r\n")
        sb.append("User-Agent: HONE-station/1\r\n")
        session?.let { sb.append("Session: $it\r\n") }
        auth.header(method, uri)?.let { sb.append("Authorization: $it\r\n") }
        for ((k, v) in extra) sb.append("$k: $v\r\n")
        sb.append("\r\n")
        out.write(sb.toString().toByteArray(Charsets.UTF_8))
        out.flush()
    }

    private fun request(method: String, uri: String, extra: Map<String, String>): Response {
        send(method, uri, extra)
        var resp = readResponse()
        if (resp.code == 401) {
            if (!auth.hasCreds) throw RtspException(401, "the camera needs a username and password")
            val challenges = resp.headers["www-authenticate"]
            // Retry once if the auth challenge was accepted.
            if (auth.accept(challenges ?: emptyList())) {
                send(method, uri, extra)
                resp = readResponse()
            }
            if (resp.code == 401) throw RtspException(401, "wrong username or password")
        }
        if (resp.code != 200) throw RtspException(resp.code, "$method failed (${resp.code})")
        return resp
    }

    private fun readHeaders(statusLine: String): Response {
        val code = statusLine.split(" ").getOrNull(1)?.toIntOrNull() ?: throw RtspException(0, "")
        val headers = HashMap<String, MutableList<String>>()
        while (true) {
            val line = readLine(input.read())
            if (line.isEmpty()) break
            val c = line.indexOf(':')
            if (c > 0) headers.getOrPut(line.substring(0, c).trim().lowercase()) { ArrayList() }
                .add(line.substring(c + 1).trim())
        }
        val len = headers["content-length"]?.firstOrNull()?.toIntOrNull() ?: 0
        val body = if (len > 0) String(readN(len), Charsets.UTF_8) else ""
        return Response(code, headers, body)
    }

    private fun readResponse(): Response {
        while (true) {
            val first = input.read()
            if (first == -1) throw EOFException("camera closed the connection")
            if (first == '$'.code) { readFrame(); continue }    // interleaved frame mid-reply
            val line = readLine(first)
            if (line.startsWith("RTSP/")) return readHeaders(line)
        }
    }

    private fun readLine(first: Int): String {
        val sb = StringBuilder()
        var b = first
        while (b != -1 && b != '\n'.code) { if (b != '\r'.code) sb.append(b.toChar()); b = input.read() }
        if (b == -1 && sb.isEmpty()) throw EOFException("camera closed the connection")
        return sb.toString()
    }

    /** Reads one interleaved frame (after the '$'): (channel, payload). */
    private fun readFrame(): Pair<Int, ByteArray> {
        val ch = input.read()
        val hi = input.read(); val lo = input.read()
        if (lo < 0) throw EOFException("camera closed the connection")
        return ch to readN((hi shl 8) or lo)
    }

    /**
     * Reads exactly [n] bytes and counts them in [bytesIn]. The buffer grows as bytes
     * actually arrive, so a declared length alone does not reserve memory.
     */
    private fun readN(n: Int): ByteArray {
        var buf = ByteArray(minOf(n, 64 * 1024))
        var off = 0
        while (off < n) {
            if (off == buf.size) buf = buf.copyOf(minOf(n.toLong(), buf.size * 2L).toInt())
            val read = input.read(buf, off, buf.size - off)
            if (read < 0) throw EOFException("camera closed the connection")
            off += read
        }
        bytesIn += n.toLong()
        return buf
    }

    // --- streaming ----------------------------------------------------------

    @Volatile var bytesIn = 0L
        private set

    /**
     * Consume interleaved RTP on OUR audio channel; every other channel (RTCP,
     * and any video track's channel) is read and discarded to keep alignment. Calls [onRtp] with the
     * depacketized audio. Emits periodic OPTIONS keepalive before the session expires.
     */
    fun stream(stop: () -> Boolean, onRtp: (ByteArray, Long, Boolean) -> Unit) {
        var lastKeepalive = System.currentTimeMillis()
        val keepEvery = (sessionTimeoutS * 1000L / 2).coerceIn(10_000L, 30_000L)
        while (!stop()) {
            val now = System.currentTimeMillis()
            if (now - lastKeepalive > keepEvery) {
                send("OPTIONS", playUrl, emptyMap())
                lastKeepalive = now
            }
            val first = input.read()
            if (first == -1) throw EOFException("camera closed the connection")
            if (first == '$'.code) {
                val (ch, packet) = readFrame()
                if (ch == channel) Rtp.payload(packet)?.let { (payload, ts, marker) ->
                    onRtp(payload, ts, marker)
                }
                // RTCP / other-track channels are read and discarded — keeps the stream aligned.
            } else {
                // A request/keepalive reply between frames: read it out so it doesn't wedge the pipe.
                val line = readLine(first)
                if (line.startsWith("RTSP/")) readHeaders(line)
            }
        }
    }

    override fun close() {
        runCatching { if (session != null && playUrl.isNotEmpty()) send("TEARDOWN", playUrl, emptyMap()) }
        runCatching { sock?.close() }
    }

    class Response(val code: Int, val headers: Map<String, List<String>>, val body: String) {
        fun h(n: String): String? = headers[n.lowercase()]?.firstOrNull()
    }
}
