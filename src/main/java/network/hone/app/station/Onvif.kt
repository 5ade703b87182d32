package network.hone.app.station

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A camera's ONVIF device service at [xaddr] (SOAP 1.2 over HTTP, WS-Security UsernameToken
 * with a password digest). A refused login is an [RtspException] with code 401.
 */
class Onvif(private val xaddr: String, private val user: String?, private val pass: String?) {

    /** An RTSP stream the camera names: its port and path (with any query). */
    data class Stream(val port: Int, val path: String)

    private val info by lazy { call(xaddr, "<GetDeviceInformation xmlns=\"$DEVICE\"/>") }

    /** The first media profile's RTP-over-RTSP stream, or null when the camera names none. */
    fun streamUri(): Stream? {
        val caps = call(xaddr, "<GetCapabilities xmlns=\"$DEVICE\"><Category>Media</Category></GetCapabilities>")
        // The media service may live at its own address; the device service is tried otherwise.
        val media = Regex("<(?:\\w+:)?Media\\b.*?<(?:\\w+:)?XAddr>([^<]+)<", RegexOption.DOT_MATCHES_ALL)
            .find(caps)?.groupValues?.get(1)?.trim() ?: xaddr
        val profiles = call(media, "<GetProfiles xmlns=\"$MEDIA\"/>")
        val token = Regex("<(?:\\w+:)?Profiles[^>]*\\btoken=\"([^\"]+)\"").find(profiles)?.groupValues?.get(1) ?: return null
        val reply = call(media, "<GetStreamUri xmlns=\"$MEDIA\"><StreamSetup>" +
            "<Stream xmlns=\"$SCHEMA\">RTP-Unicast</Stream><Transport xmlns=\"$SCHEMA\"><Protocol>RTSP</Protocol></Transport>" +
            "</StreamSetup><ProfileToken>$token</ProfileToken></GetStreamUri>")
        val uri = URI(field(reply, "Uri") ?: return null)
        val path = (uri.rawPath ?: "").ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: "")
        return Stream(if (uri.port > 0) uri.port else 554, path)
    }

    /** The camera's serial number as an identity ("serial" to it), or null when it gives none. */
    fun hardwareId(): Pair<String, String>? = field(info, "SerialNumber")?.let { "serial" to it }

    /** Maker and model, e.g. "Acme C100", or null when the camera gives neither. */
    fun model(): String? =
        listOfNotNull(field(info, "Manufacturer"), field(info, "Model")).joinToString(" ").ifEmpty { null }

    private fun field(xml: String, name: String): String? =
        Regex("<(?:\\w+:)?$name>([^<]*)</").find(xml)?.groupValues?.get(1)?.trim()?.ifEmpty { null }

    private fun call(url: String, body: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 4000; c.readTimeout = 6000
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8")
            val env = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"$SOAP\"><s:Header>" +
                security() + "</s:Header><s:Body>$body</s:Body></s:Envelope>"
            c.outputStream.use { it.write(env.toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            val text = (if (code < 400) c.inputStream else c.errorStream)?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            // A refused login is HTTP 401 or a SOAP fault whose subcode is NotAuthorized.
            if (code == 401 || text.contains("NotAuthorized")) throw RtspException(401, "wrong username or password")
            if (code != 200) throw IOException("ONVIF $code")
            return text
        } finally {
            c.disconnect()
        }
    }

    /** WS-Security UsernameToken: Base64(SHA-1(nonce + created + password)). Empty without a user. */
    private fun security(): String {
        if (user.isNullOrEmpty()) return ""
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val created = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val sha = MessageDigest.getInstance("SHA-1")
        sha.update(nonce); sha.update(created.toByteArray()); sha.update((pass ?: "").toByteArray())
        val b64 = Base64.getEncoder()
        return "<Security s:mustUnderstand=\"1\" xmlns=\"$WSSE\"><UsernameToken><Username>${xml(user)}</Username>" +
            "<Password Type=\"$TOKEN#PasswordDigest\">${b64.encodeToString(sha.digest())}</Password>" +
            "<Nonce EncodingType=\"$MSG#Base64Binary\">${b64.encodeToString(nonce)}</Nonce>" +
            "<Created xmlns=\"$WSU\">$created</Created></UsernameToken></Security>"
    }

    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private companion object {
        const val SOAP = "http://www.w3.org/2003/05/soap-envelope"
        const val DEVICE = "http://www.onvif.org/ver10/device/wsdl"
        const val MEDIA = "http://www.onvif.org/ver10/media/wsdl"
        const val SCHEMA = "http://www.onvif.org/ver10/schema"
        const val WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"
        const val WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"
        const val TOKEN = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0"
        const val MSG = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0"
    }
}
