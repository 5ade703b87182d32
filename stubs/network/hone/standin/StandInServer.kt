// Stands in for every server the app talks to: the `*.example` hosts (accounts, birds, ledger/chain,
// chain-api, coverage, telemetry, uploads, relay, sightings, updates/firmware, app-server,
// node-api), the fixed LAN chain nodes in ChainHttp and the Wikipedia/Wikidata/Commons look-ups.
// One HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) keeps all state in memory; a JVM-wide
// URL.setURLStreamHandlerFactory sends every http/https URL to it, the original host kept in the
// X-Hone-Host header, so no request leaves the machine.
package network.hone.standin

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

/** Loaded once per JVM through the system class loader (see [StandIns]), so every Robolectric
 *  sandbox reaches the same server and the same state. */
object StandInServer {
    const val HOST_HEADER = "X-Hone-Host"

    val chain = Chain()
    val accounts = Accounts(chain)
    val birds = BirdsServer(chain)
    val data = DataServer(chain)

    @Volatile private var port = 0

    /** Starts the server and installs the redirect; later calls return the same port. */
    @JvmStatic @Synchronized
    fun start(): Int {
        if (port != 0) return port
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { handle(it) }
        server.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stand-in").apply { isDaemon = true } }
        server.start()
        val p = server.address.port
        // Made before the factory is set, so it keeps the JDK's own http handler.
        val base = URL("http://127.0.0.1:$p/")
        try {
            URL.setURLStreamHandlerFactory { proto -> if (proto == "http" || proto == "https") Redirect(base, proto) else null }
        } catch (e: Error) {
            server.stop(0)
            throw IllegalStateException("another URLStreamHandlerFactory is set: requests would not reach the stand-in", e)
        }
        port = p
        return p
    }

    @JvmStatic fun account(name: String, hunits: Long, active: String?, posting: String?, memo: String?) =
        chain.genesis(name, hunits, active, posting, memo)

    @JvmStatic fun sensor(id: String, owner: String, pub: String) = chain.paired(id, owner, pub)

    @JvmStatic fun mail(email: String): String? = accounts.outbox[email.trim().lowercase()]

    /** What the data and birds services hold, as JSON text (a test's read of the server side). */
    @JvmStatic fun stored(): String = JSONObject()
        .put("status", synchronized(data) { JSONObject(data.status) })
        .put("uploads", synchronized(data) { JSONArray(data.uploads.keys) })
        .put("coverage", synchronized(data) { JSONArray(data.coverage) })
        .put("flipper", synchronized(data) { JSONArray(data.flipper) })
        .put("sightings", synchronized(birds) { JSONArray(birds.sightings.map { JSONObject().put("account", it.account).put("latin", it.latin).put("source", it.source).put("window", it.window) }) })
        .toString()

    /** Every http/https URL opens a plain connection to the stand-in, but for loopback hosts
     *  (the device stand-ins, such as the IP camera), which are reached as they are. */
    private class Redirect(private val base: URL, private val proto: String) : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection = openConnection(u, Proxy.NO_PROXY)
        override fun openConnection(u: URL, p: Proxy?): URLConnection =
            if (u.protocol == "http" && (u.host == "localhost" || u.host.startsWith("127."))) URL(base, u.toExternalForm()).openConnection(Proxy.NO_PROXY)
            else URL(base, u.file.ifEmpty { "/" }).openConnection(Proxy.NO_PROXY)
                .apply { setRequestProperty(HOST_HEADER, u.host.lowercase()) }
        override fun getDefaultPort() = if (proto == "https") 443 else 80
        // No name look-up for equals/hashCode: the hosts exist only here.
        override fun getHostAddress(u: URL): InetAddress? = null
    }

    private fun handle(ex: HttpExchange) {
        val uri = ex.requestURI
        val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            dec(it.substringBefore('=')) to dec(it.substringAfter('=', ""))
        }
        val call = Call(ex.requestMethod, ex.requestHeaders.getFirst(HOST_HEADER).orEmpty(), uri.path, query,
            ex.requestHeaders, ex.requestBody.use { it.readBytes() })
        val a = runCatching { route(call) }.getOrElse { Answer.error(500, "stand-in: $it") }
        ex.responseHeaders.add("Content-Type", a.type)
        ex.sendResponseHeaders(a.code, if (a.body.isEmpty()) -1 else a.body.size.toLong())
        if (a.body.isNotEmpty()) ex.responseBody.use { it.write(a.body) }
        ex.close()
    }

    private fun route(c: Call): Answer = when (c.host) {
        "ledger.example" -> chain.handle(c, c.path.removePrefix("/chain"))
        "hone.example" -> accounts.handle(c, c.path.removePrefix("/api/accounts"))
        "birds.example", "sightings.example" -> birds.handle(c, c.path.removePrefix("/api/birds"))
        "chain-api.example", "coverage.example" ->
            if (c.path.startsWith("/chain/")) chain.handle(c, c.path.removePrefix("/chain"))
            else if (c.path == "/api/birds/chain_rows") birds.handle(c, "/chain_rows")
            else data.handle(c)
        "app-server.example" -> birds.calls(c)
        "en.wikipedia.org", "query.wikidata.org", "commons.wikimedia.org", "upload.wikimedia.org" -> birds.wiki(c)
        else -> if (IPV4.matches(c.host)) chain.handle(c, c.path) else data.handle(c)
    }

    private val IPV4 = Regex("\\d{1,3}(\\.\\d{1,3}){3}")
    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
}

class Call(val method: String, val host: String, val path: String, val query: Map<String, String>,
           val headers: Headers, val body: ByteArray) {
    fun json(): JSONObject = JSONObject(String(body, Charsets.UTF_8))
    val bearer: String? get() = headers.getFirst("Authorization")?.removePrefix("Bearer ")
}

class Answer(val code: Int, val body: ByteArray, val type: String = "application/json") {
    companion object {
        fun json(o: Any, code: Int = 200) = Answer(code, o.toString().toByteArray())
        fun error(code: Int, msg: String) = json(JSONObject().put("error", msg), code)
        fun refused(msg: String) = json(JSONObject().put("accepted", false).put("error", msg), 400)
        val NOT_FOUND = error(404, "not found")
    }
}

/** Ed25519 (BouncyCastle), hex and SHA-256 helpers shared by the stand-in's families. */
object Sig {
    fun verify(pubHex: String?, msg: ByteArray, sigHex: String?): Boolean = runCatching {
        val v = Ed25519Signer()
        v.init(false, Ed25519PublicKeyParameters(unhex(pubHex!!), 0))
        v.update(msg, 0, msg.size)
        v.verifySignature(unhex(sigHex!!))
    }.getOrDefault(false)

    fun verify(pubHex: String?, msg: String, sigHex: String?) = verify(pubHex, msg.toByteArray(), sigHex)

    fun unhex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    fun sha256(b: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(b))
    fun sha256(s: String) = sha256(s.toByteArray())

    /** A signed envelope (the app's Canonical.envelope): the payload text, the key type and key that signed it. */
    class Envelope(val payload: JSONObject, val keyType: String, val pub: String)

    /** The envelope's payload when its signature checks out, else null. */
    fun open(o: JSONObject): Envelope? {
        val text = o.optString("payload")
        if (!verify(o.optString("pub"), text, o.optString("sig"))) return null
        return runCatching { Envelope(JSONObject(text), o.optString("key_type"), o.optString("pub")) }.getOrNull()
    }

    /** The key part of an `account@pubhex` identity, or null. */
    fun pubOf(owner: String): String? = owner.substringAfter('@', "").takeIf { it.matches(Regex("[0-9a-f]{64}")) }
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
