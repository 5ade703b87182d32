// Stands in for an IP camera on the LAN (the add-camera flow and the station service talk to it).
// It serves RTSP/1.0 over TCP with Digest and Basic login, describes a video track and a PCMU
// audio track, streams the audio as interleaved RTP carrying a test sound (bird-like chirps), and
// answers ONVIF device and media calls over HTTP with WS-Security password digests. It listens
// on a loopback address 127.0.0.N on the usual ports, so a sweep of the phone's /24 on loopback
// finds it; [wifiOnLoopback] puts Robolectric's phone on such a Wi-Fi network.
package stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import com.sun.net.httpserver.HttpServer
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.OutputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

class IpCamera(
    val user: String = "admin",
    val pass: String = "wren-2024",
    /** Offer only Basic login instead of Digest and Basic. */
    private val basicOnly: Boolean = false,
    /** The stream path; the fallback list does not hold it, so only ONVIF names it. */
    val path: String = "/onvif/live/ch0",
) : Closeable {
    val rtspPort = 8554
    val onvifPort = 8080
    lateinit var host: String
        private set
    private lateinit var rtsp: ServerSocket
    private lateinit var http: HttpServer
    private val realm = "IPCamera"
    private val clients = java.util.Collections.synchronizedList(ArrayList<Socket>())
    @Volatile private var closed = false

    val rtspUrl get() = "rtsp://$host:$rtspPort$path"
    val onvifUrl get() = "http://$host:$onvifPort/onvif/device_service"

    fun start(): IpCamera {
        val rnd = SecureRandom()
        while (true) {
            val h = "127.0.0.${2 + rnd.nextInt(250)}"
            try {
                rtsp = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(h, rtspPort)) }
            } catch (_: BindException) { continue }
            try {
                http = HttpServer.create(InetSocketAddress(h, onvifPort), 8)
            } catch (_: BindException) { rtsp.close(); continue }
            host = h
            break
        }
        http.createContext("/onvif/") { ex ->
            val body = String(ex.requestBody.readBytes())
            val (code, reply) = onvif(body)
            val bytes = reply.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/soap+xml; charset=utf-8")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
        thread(isDaemon = true, name = "ipcam-accept") {
            while (!closed) {
                val s = runCatching { rtsp.accept() }.getOrNull() ?: break
                clients += s
                thread(isDaemon = true, name = "ipcam-rtsp") { runCatching { serve(s) }; runCatching { s.close() } }
            }
        }
        return this
    }

    override fun close() {
        closed = true
        runCatching { rtsp.close() }
        runCatching { http.stop(0) }
        synchronized(clients) { clients.forEach { runCatching { it.close() } } }
    }

    // --- RTSP -------------------------------------------------------------------------------

    private fun serve(sock: Socket) {
        val input = BufferedInputStream(sock.getInputStream())
        val out = sock.getOutputStream()
        val nonce = hex(16)
        val session = hex(4)
        var audioChannel = -1
        var streamer: Thread? = null
        while (!closed) {
            val line = readLine(input) ?: break
            if (line.isEmpty()) continue
            val parts = line.split(" ")
            if (parts.size < 3) break
            val (method, uri) = parts
            val headers = HashMap<String, String>()
            while (true) {
                val h = readLine(input) ?: return
                if (h.isEmpty()) break
                val c = h.indexOf(':')
                if (c > 0) headers[h.substring(0, c).trim().lowercase()] = h.substring(c + 1).trim()
            }
            headers["content-length"]?.toIntOrNull()?.let { n -> repeat(n) { input.read() } }
            val cseq = headers["cseq"] ?: "0"
            fun reply(status: String, extra: List<String> = emptyList(), body: String = "") {
                val sb = StringBuilder("RTSP/1.0 $status\r\nCSeq: $cseq\r\n")
                extra.forEach { sb.append(it).append("\r\n") }
                val b = body.toByteArray()
                if (b.isNotEmpty()) sb.append("Content-Length: ${b.size}\r\n")
                sb.append("\r\n")
                synchronized(out) { out.write(sb.toString().toByteArray()); out.write(b); out.flush() }
            }
            val reqPath = runCatching { URI(uri).rawPath + (URI(uri).rawQuery?.let { "?$it" } ?: "") }.getOrDefault("")
            when {
                method == "OPTIONS" -> reply("200 OK", listOf("Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN, GET_PARAMETER"))
                !authorized(method, uri, headers["authorization"], nonce) -> reply("401 Unauthorized",
                    (if (basicOnly) emptyList() else listOf("WWW-Authenticate: Digest realm=\"$realm\", nonce=\"$nonce\", qop=\"auth\"")) +
                        "WWW-Authenticate: Basic realm=\"$realm\"")
                !reqPath.trimEnd('/').startsWith(path) -> reply("404 Not Found")
                method == "DESCRIBE" -> reply("200 OK", listOf("Content-Base: rtsp://$host:$rtspPort$path/", "Content-Type: application/sdp"), sdp())
                method == "SETUP" -> {
                    // A client asking for UDP transport still gets interleaved TCP here, on
                    // channels 0-1 when its Transport header names none, unlike a camera that sets
                    // up UDP or refuses with 461 Unsupported Transport.
                    val (a, b) = Regex("interleaved=(\\d+)-(\\d+)").find(headers["transport"] ?: "")
                        ?.destructured?.let { (x, y) -> x.toInt() to y.toInt() } ?: (0 to 1)
                    if (reqPath.endsWith("trackID=1")) audioChannel = a
                    reply("200 OK", listOf("Transport: RTP/AVP/TCP;unicast;interleaved=$a-$b", "Session: $session;timeout=60"))
                }
                method == "PLAY" -> {
                    if (headers["session"] != session) { reply("454 Session Not Found"); continue }
                    reply("200 OK", listOf("Session: $session", "Range: npt=0.000-"))
                    // Only the audio track is ever streamed. The H264 track offered in the SDP can
                    // be set up, but no RTP is ever sent for it, unlike a real camera, which sends
                    // media for every track set up before PLAY.
                    if (streamer == null && audioChannel >= 0) {
                        val ch = audioChannel
                        streamer = thread(isDaemon = true, name = "ipcam-rtp") { runCatching { stream(out, ch) } }
                    }
                }
                method == "TEARDOWN" -> { reply("200 OK"); break }
                method == "GET_PARAMETER" -> reply("200 OK", listOf("Session: $session"))
                else -> reply("501 Not Implemented")
            }
        }
        streamer?.interrupt()
    }

    private fun sdp() = listOf(
        "v=0", "o=- 1 1 IN IP4 $host", "s=Live", "c=IN IP4 0.0.0.0", "t=0 0", "a=control:*",
        "m=video 0 RTP/AVP 96", "a=rtpmap:96 H264/90000", "a=control:trackID=0",
        "m=audio 0 RTP/AVP 0", "a=rtpmap:0 PCMU/8000", "a=control:trackID=1",
    ).joinToString("\r\n", postfix = "\r\n")

    /** Digest (RFC 2617, with or without qop=auth) or Basic, against this camera's login. */
    private fun authorized(method: String, uri: String, header: String?, nonce: String): Boolean {
        if (header == null) return false
        if (header.startsWith("Basic ")) {
            return String(runCatching { Base64.getDecoder().decode(header.substring(6).trim()) }.getOrDefault(ByteArray(0))) == "$user:$pass"
        }
        if (basicOnly || !header.startsWith("Digest ")) return false
        val kv = Regex("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").findAll(header).associate {
            it.groupValues[1] to it.groupValues[2].ifEmpty { it.groupValues[3] }
        }
        if (kv["username"] != user || kv["nonce"] != nonce || kv["uri"] != uri) return false
        val ha1 = md5("$user:$realm:$pass")
        val ha2 = md5("$method:$uri")
        val want = if (kv["qop"] == "auth") md5("$ha1:$nonce:${kv["nc"]}:${kv["cnonce"]}:auth:$ha2") else md5("$ha1:$nonce:$ha2")
        return kv["response"] == want
    }

    /** Interleaved RTP (PCMU, 20 ms packets at real time) on [ch], an RTCP sender report each second on ch+1. */
    private fun stream(out: OutputStream, ch: Int) {
        // The SSRC is a fixed value, and the sequence number and timestamp start at zero. RTP (RFC
        // 3550) has them chosen at random per stream.
        val ssrc = 0x1234ABCD
        var seq = 0; var ts = 0L; var n = 0L
        val start = System.nanoTime()
        while (!Thread.currentThread().isInterrupted && !closed) {
            val pkt = ByteArray(12 + 160)
            pkt[0] = 0x80.toByte(); pkt[1] = 0
            be(pkt, 2, seq and 0xFFFF, 2); be(pkt, 4, ts.toInt(), 4); be(pkt, 8, ssrc, 4)
            for (i in 0 until 160) pkt[12 + i] = ulaw(sound(ts + i))
            frame(out, ch, pkt)
            if (seq % 50 == 0) {
                // The NTP timestamp at bytes 8-15 of this sender report is left as zeros, unlike
                // RFC 3550, which puts the sender's wall-clock time there. Only the RTP timestamp
                // and the packet and octet counts are filled in.
                val sr = ByteArray(28)
                sr[0] = 0x80.toByte(); sr[1] = 200.toByte(); be(sr, 2, 6, 2); be(sr, 4, ssrc, 4)
                be(sr, 16, ts.toInt(), 4); be(sr, 20, seq, 4); be(sr, 24, seq * 160, 4)
                frame(out, ch + 1, sr)
            }
            seq++; ts += 160; n++
            val due = start + n * 20_000_000L
            val wait = due - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
        }
    }

    private fun frame(out: OutputStream, ch: Int, payload: ByteArray) = synchronized(out) {
        out.write(byteArrayOf('$'.code.toByte(), ch.toByte(), (payload.size shr 8).toByte(), payload.size.toByte()))
        out.write(payload); out.flush()
    }

    /** The test sound at 8 kHz: a 150 ms chirp falling from 2.8 to 2.2 kHz every 400 ms, over a faint hiss. */
    fun sound(t: Long): Double {
        val inCycle = (t % 3200) / 8000.0
        val hiss = (((t * 1103515245L + 12345L) shr 16) and 0xFF) / 255.0 * 0.004 - 0.002
        if (inCycle >= 0.15) return hiss
        val f0 = 2800.0; val f1 = 2200.0
        val phase = 2 * PI * (f0 * inCycle + (f1 - f0) / (2 * 0.15) * inCycle * inCycle)
        return 0.5 * sin(PI * inCycle / 0.15) * sin(phase) + hiss
    }

    // --- ONVIF ------------------------------------------------------------------------------

    private fun onvif(body: String): Pair<Int, String> {
        val op = Regex("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?(\\w+)").find(body)?.groupValues?.get(1) ?: return 400 to fault("Sender", "ter:WellFormed")
        if (op == "GetSystemDateAndTime") return 200 to envelope("<tds:GetSystemDateAndTimeResponse><tds:SystemDateAndTime>" +
            "<tt:DateTimeType>NTP</tt:DateTimeType></tds:SystemDateAndTime></tds:GetSystemDateAndTimeResponse>")
        if (!tokenOk(body)) return 400 to fault("Sender", "ter:NotAuthorized")
        val base = "http://$host:$onvifPort/onvif"
        // For GetStreamUri, any body that holds the text profile_1 anywhere passes, not just one
        // whose ProfileToken element names it, as an ONVIF device would check.
        return when (op) {
            "GetDeviceInformation" -> 200 to envelope("<tds:GetDeviceInformationResponse><tds:Manufacturer>Loopback</tds:Manufacturer>" +
                "<tds:Model>Cam L1</tds:Model><tds:FirmwareVersion>1.0</tds:FirmwareVersion><tds:SerialNumber>LB-$host</tds:SerialNumber>" +
                "<tds:HardwareId>L1</tds:HardwareId></tds:GetDeviceInformationResponse>")
            "GetCapabilities" -> 200 to envelope("<tds:GetCapabilitiesResponse><tds:Capabilities><tt:Media><tt:XAddr>$base/media_service</tt:XAddr>" +
                "</tt:Media></tds:Capabilities></tds:GetCapabilitiesResponse>")
            "GetProfiles" -> 200 to envelope("<trt:GetProfilesResponse><trt:Profiles token=\"profile_1\" fixed=\"true\"><tt:Name>main</tt:Name>" +
                "</trt:Profiles></trt:GetProfilesResponse>")
            "GetStreamUri" -> if (!body.contains("profile_1")) 400 to fault("Sender", "ter:NoProfile")
                else 200 to envelope("<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>rtsp://$host:$rtspPort$path</tt:Uri>" +
                    "</trt:MediaUri></trt:GetStreamUriResponse>")
            else -> 400 to fault("Sender", "ter:ActionNotSupported")
        }
    }

    /** WS-Security UsernameToken with PasswordDigest = Base64(SHA-1(nonce + created + password)). */
    private fun tokenOk(body: String): Boolean {
        fun f(n: String) = Regex("<(?:\\w+:)?$n\\b[^>]*>([^<]*)<").find(body)?.groupValues?.get(1)
        val nonce = runCatching { Base64.getDecoder().decode(f("Nonce") ?: return false) }.getOrNull() ?: return false
        val created = f("Created") ?: return false
        if (f("Username") != user) return false
        val sha = MessageDigest.getInstance("SHA-1")
        sha.update(nonce); sha.update(created.toByteArray()); sha.update(pass.toByteArray())
        return f("Password") == Base64.getEncoder().encodeToString(sha.digest())
    }

    private fun envelope(body: String) = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" " +
        "xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\" " +
        "xmlns:tt=\"http://www.onvif.org/ver10/schema\" xmlns:ter=\"http://www.onvif.org/ver10/error\"><s:Body>$body</s:Body></s:Envelope>"

    private fun fault(code: String, sub: String) = envelope("<s:Fault><s:Code><s:Value>s:$code</s:Value><s:Subcode><s:Value>$sub</s:Value>" +
        "</s:Subcode></s:Code><s:Reason><s:Text xml:lang=\"en\">$sub</s:Text></s:Reason></s:Fault>")

    // --- bits -------------------------------------------------------------------------------

    private fun readLine(input: BufferedInputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = runCatching { input.read() }.getOrDefault(-1)
            if (b == -1) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) return sb.toString()
            if (b != '\r'.code) sb.append(b.toChar())
        }
    }

    private fun be(b: ByteArray, off: Int, v: Int, n: Int) { for (i in 0 until n) b[off + i] = (v shr (8 * (n - 1 - i))).toByte() }

    private fun hex(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        /** ITU G.711 mu-law encoding of a sample in [-1, 1]. */
        fun ulaw(x: Double): Byte {
            var s = (x.coerceIn(-1.0, 1.0) * 32767).toInt()
            val sign = if (s < 0) 0x80 else 0
            if (s < 0) s = -s
            s = minOf(s, 32635) + 0x84
            var exp = 7
            var mask = 0x4000
            while (exp > 0 && s and mask == 0) { exp--; mask = mask shr 1 }
            val mant = (s shr (exp + 3)) and 0x0F
            return (sign or (exp shl 4) or mant).inv().toByte()
        }

        /** Puts Robolectric's phone on a Wi-Fi network whose address is [ip] (loopback), so a
         *  LAN scan sweeps loopback only; as a phone on Wi-Fi, that network is its active,
         *  unmetered one. */
        fun wifiOnLoopback(ctx: Context, ip: String = "127.0.0.1") {
            val cm = shadowOf(ctx.getSystemService(ConnectivityManager::class.java))
            // Robolectric keys its active network by type, so the network's id is TYPE_WIFI.
            val net = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI)
            val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
            cm.addNetwork(net, info)
            cm.setActiveNetworkInfo(info)
            cm.setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            })
            cm.setLinkProperties(net, LinkProperties().apply {
                setLinkAddresses(listOf(LinkAddress(InetAddress.getByName(ip), 24)))
            })
        }
    }
}
