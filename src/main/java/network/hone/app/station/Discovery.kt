package network.hone.app.station

import java.io.IOException
import java.net.DatagramPacket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Finds cameras on the phone's network: an ONVIF WS-Discovery probe (multicast on the
 * interface holding [discover]'s address), then a sweep of that address's /24 for RTSP
 * servers and ONVIF device services on their usual ports.
 */
object Discovery {
    private val RTSP_PORTS = listOf(554, 8554)
    private val ONVIF_PORTS = listOf(80, 8080, 8000, 8899)
    private const val CONNECT_MS = 300

    /** Cameras near [ip] (the phone's IPv4 address), by host; empty when [ip] is null. */
    fun discover(ip: String?): List<FoundCamera> {
        if (ip == null) return emptyList()
        val ws = wsDiscovery(ip).associateBy { it.host }
        val prefix = ip.substringBeforeLast('.')
        val hosts = ((1..254).map { "$prefix.$it" } + ws.keys).distinct()
        val pool = Executors.newFixedThreadPool(64)
        try {
            val jobs = hosts.map { h -> pool.submit(Callable { sweep(h, ws[h]) }) }
            return jobs.mapNotNull { runCatching { it.get() }.getOrNull() }
        } finally {
            pool.shutdownNow()
            pool.awaitTermination(1, TimeUnit.SECONDS)
        }
    }

    /** One host: the first port answering RTSP and the first ONVIF device service, merged with
     *  what WS-Discovery said of it; null when nothing answers and WS-Discovery did not name it. */
    private fun sweep(host: String, ws: FoundCamera?): FoundCamera? {
        val rtsp = RTSP_PORTS.firstOrNull { isRtsp(host, it) }
        val onvif = ws?.onvif ?: ONVIF_PORTS.firstOrNull { isOnvif(host, it) }?.let { "http://$host:$it/onvif/device_service" }
        if (rtsp == null && onvif == null) return null
        return FoundCamera(host, rtsp ?: ws?.rtspPort, onvif, ws?.name)
    }

    private fun open(host: String, port: Int): Socket? = try {
        Socket().apply { connect(InetSocketAddress(host, port), CONNECT_MS); soTimeout = 1500 }
    } catch (_: IOException) { null }

    /** An RTSP server answers OPTIONS with an RTSP status line. */
    private fun isRtsp(host: String, port: Int): Boolean = open(host, port)?.use { s ->
        runCatching {
            s.getOutputStream().write("OPTIONS rtsp://$host:$port/ RTSP/1.0\r\nCSeq: 1\r\n\r\n".toByteArray())
            s.getInputStream().bufferedReader().readLine()?.startsWith("RTSP/") == true
        }.getOrDefault(false)
    } ?: false

    /** An ONVIF device service answers the unauthenticated GetSystemDateAndTime with SOAP. */
    private fun isOnvif(host: String, port: Int): Boolean {
        open(host, port)?.close() ?: return false
        return runCatching {
            val c = URL("http://$host:$port/onvif/device_service").openConnection() as HttpURLConnection
            try {
                c.connectTimeout = CONNECT_MS; c.readTimeout = 1500
                c.requestMethod = "POST"; c.doOutput = true
                c.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8")
                c.outputStream.use {
                    it.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\">" +
                        "<s:Body><GetSystemDateAndTime xmlns=\"http://www.onvif.org/ver10/device/wsdl\"/></s:Body></s:Envelope>").toByteArray())
                }
                val code = c.responseCode
                val body = (if (code < 400) c.inputStream else c.errorStream)?.use { String(it.readBytes()) } ?: ""
                body.contains("Envelope")
            } finally { c.disconnect() }
        }.getOrDefault(false)
    }

    /** WS-Discovery Probe for NetworkVideoTransmitter; ProbeMatches give the device service
     *  address and the name scope. Any failure (no multicast here) gives no results. */
    private fun wsDiscovery(ip: String): List<FoundCamera> = runCatching {
        val probe = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\" " +
            "xmlns:w=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" " +
            "xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\"><e:Header><w:MessageID>uuid:${UUID.randomUUID()}</w:MessageID>" +
            "<w:To e:mustUnderstand=\"true\">urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To>" +
            "<w:Action e:mustUnderstand=\"true\">http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</w:Action></e:Header>" +
            "<e:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></e:Body></e:Envelope>"
        val out = LinkedHashMap<String, FoundCamera>()
        MulticastSocket(0).use { s ->
            NetworkInterface.getByInetAddress(InetAddress.getByName(ip))?.let { s.networkInterface = it }
            val bytes = probe.toByteArray()
            s.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName("239.255.255.250"), 3702))
            val end = System.currentTimeMillis() + 2500
            val buf = ByteArray(65535)
            while (true) {
                val left = end - System.currentTimeMillis()
                if (left <= 0) break
                s.soTimeout = left.toInt()
                val p = DatagramPacket(buf, buf.size)
                try { s.receive(p) } catch (_: SocketTimeoutException) { break }
                val xml = String(p.data, 0, p.length, Charsets.UTF_8)
                val host = p.address.hostAddress ?: continue
                val xaddr = Regex("<(?:\\w+:)?XAddrs>([^<]*)<").find(xml)?.groupValues?.get(1)
                    ?.split(Regex("\\s+"))?.firstOrNull { it.startsWith("http://") }
                val name = Regex("onvif://www\\.onvif\\.org/name/(\\S+?)(?=[\\s<])").find(xml)?.groupValues?.get(1)
                    ?.let { URLDecoder.decode(it, "UTF-8") }
                if (xaddr != null) out[host] = FoundCamera(host, null, xaddr, name)
            }
        }
        out.values.toList()
    }.getOrDefault(emptyList())
}
