/*
 * Tracks an RTSP server's authentication challenge and turns it into Authorization headers. accept
 * reads a 401's WWW-Authenticate values into scheme, realm, nonce, opaque and qop state, and
 * header builds Basic or Digest credentials from that state for each request. accept must succeed
 * before header yields anything.
 */
package network.hone.app.station

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * RTSP Basic/Digest authentication. Digest supports qop=auth; Basic is accepted too.
 * One attempt per challenge to avoid loops.
 */
class RtspAuth(private val user: String?, private val pass: String?) {

    /**
     * Stays null until accept succeeds, so header returns null before any challenge.
     */
    private var scheme: String? = null   // "Basic" | "Digest"
    private var realm = ""
    private var nonce = ""
    private var opaque: String? = null
    private var qop: String? = null      // "auth"
    /**
     * Nonce count, reset for each new nonce and incremented before use, so the first header sends
     * 00000001.
     */
    private var nc = 0

    val hasCreds: Boolean get() = !user.isNullOrEmpty()

    /** Parse a 401's WWW-Authenticate(s); build-ready state for the next request. */
    fun accept(headers: List<String>): Boolean {
        val digest = headers.firstOrNull { it.trim().startsWith("Digest", true) }
        if (digest != null) {
            val kv = params(digest.trim().substringAfter(" "))
            val n = kv["nonce"] ?: return false
            val stale = kv["stale"].equals("true", true)
            // Reusing a non-stale nonce means the credentials were rejected, and returning false
            // stops further retries.
            if (scheme == "Digest" && n == nonce && !stale) return false  // same bad nonce → give up
            scheme = "Digest"; realm = kv["realm"] ?: ""; nonce = n
            // Only auth is kept, so a challenge offering just auth-int leaves qop null and the
            // response uses the form without qop.
            opaque = kv["opaque"]; qop = kv["qop"]?.split(",")?.map { it.trim() }?.firstOrNull { it == "auth" }
            nc = 0; return true
        }
        if (headers.any { it.trim().startsWith("Basic", true) }) {
            // A second Basic challenge means Basic already failed.
            if (scheme == "Basic") return false
            scheme = "Basic"; return true
        }
        return false
    }

    /** `Authorization` header for this method/uri, or null if there's no usable scheme. */
    fun header(method: String, uri: String): String? {
        // Without a user name no header is sent, even after a challenge.
        if (!hasCreds) return null
        return when (scheme) {
            "Basic" -> "Basic " + Base64.getEncoder().encodeToString("$user:$pass".toByteArray())
            "Digest" -> {
                val ha1 = md5("$user:$realm:$pass")
                val ha2 = md5("$method:$uri")
                val sb = StringBuilder("Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\"")
                if (qop != null) {
                    val ncStr = "%08x".format(++nc)
                    // Builds a fresh random client nonce of 16 hex digits for each header.
                    val cnonce = ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
                    val resp = md5("$ha1:$nonce:$ncStr:$cnonce:$qop:$ha2")
                    sb.append(", response=\"$resp\", qop=$qop, nc=$ncStr, cnonce=\"$cnonce\"")
                } else sb.append(", response=\"${md5("$ha1:$nonce:$ha2")}\"")
                if (opaque != null) sb.append(", opaque=\"$opaque\"")
                sb.toString()
            }
            else -> null
        }
    }

    companion object {
        fun md5(s: String): String = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

        /** Split `key="v", key2=v2` (quoted or bare values). */
        fun params(s: String): Map<String, String> =
            Regex("""(\w+)=(?:"([^"]*)"|([^,\s]*))""").findAll(s).associate {
                // A quoted value fills group 2 and a bare one fills group 3, and keys are
                // lowercased.
                it.groupValues[1].lowercase() to it.groupValues[2].ifEmpty { it.groupValues[3] }
            }
    }
}
