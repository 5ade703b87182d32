// Stands in for the HONE account service (hone.example/api/accounts) and its mailer: sign-up,
// log-in, emailed codes (verify, resend, password reset; five tries, 15 minutes), profile, chain
// link, the server key sealed to the account key, and log-out. Codes are printed to the log
// instead of mailed, and kept in an outbox a test can read.
package network.hone.standin

import java.math.BigInteger
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.math.ec.rfc7748.X25519
import java.util.Locale
import org.json.JSONObject

class Accounts(private val chain: Chain) {
    private class User(val email: String, var handle: String, val name: String, val ref: String, var password: String) {
        var verified = false
        var code: Code? = null
        var resetCode: Code? = null
        val serverKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
        var profile = JSONObject()
        val seats = LinkedHashSet<String>()
    }

    /** A mailed code: good for 15 minutes and five tries. */
    class Code(val value: String) {
        val until = System.currentTimeMillis() + 15 * 60_000
        var tries = 5
    }

    private val users = HashMap<String, User>()
    private val sessions = HashMap<String, User>()
    private val random = SecureRandom()
    val outbox = HashMap<String, String>()

    @Synchronized
    fun handle(c: Call, path: String): Answer {
        val j = if (c.body.isEmpty()) JSONObject() else c.json()
        val email = j.optString("email").trim().lowercase(Locale.ROOT)
        if (path == "/signup" || path == "/login") {
            val seat = seat(j.optJSONObject("seat"), email) ?: return Answer.error(400, "The device proof did not check out.")
            val link = j.optJSONObject("chain")?.let { chainHandle(it, email) }
            link?.exceptionOrNull()?.let { return Answer.error(403, it.message!!) }
            var u = users[email]
            if (path == "/signup") {
                if (u != null) return Answer.error(409, "An account with this email already exists.")
                if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) || j.optString("password").length < 8)
                    return Answer.error(400, "Enter a valid email and a password of at least 8 characters.")
                if (!j.optBoolean("consent")) return Answer.error(400, "Consent is needed to sign up.")
                u = User(email, "u-" + token().take(8), j.optString("name"), j.optString("ref", "none"), hash(email, j.optString("password")))
                users[email] = u
                u.code = mail(u, "verification")
            } else if (u == null || u.password != hash(email, j.optString("password"))) {
                return Answer.error(401, "Wrong email or password.")
            }
            link?.getOrNull()?.let { u.handle = it }
            u.seats += seat
            val t = token().also { sessions[it] = u }
            return Answer.json(JSONObject().put("token", t).put("user", profile(u)))
        }
        if (path == "/reset/start") {
            users[email]?.let { it.resetCode = mail(it, "password reset") }
            return Answer.json(JSONObject().put("mail", true).put("note", "If an account exists for $email, a code is on its way."))
        }
        if (path == "/reset/finish") {
            val u = users[email] ?: return Answer.error(400, "No reset was asked for this email.")
            if (j.optString("password").length < 8) return Answer.error(400, "Use a password of at least 8 characters.")
            check(u.resetCode, j)?.let { return it }
            u.password = hash(email, j.optString("password")); u.resetCode = null
            sessions.values.removeAll { it === u }
            return Answer.json(JSONObject().put("ok", true))
        }
        val u = c.bearer?.let { sessions[it] } ?: return Answer.error(401, "Please sign in again.")
        return when (path) {
            // The last wrong try mails a fresh code, as the app tells the user.
            "/verify" -> check(u.code, j)?.also { if (u.code?.tries == 0) u.code = mail(u, "verification") } ?: run {
                u.verified = true; u.code = null
                // The server key, sealed to the account key the app derives from its seat key.
                val seal = u.seats.lastOrNull()?.let { Base64.getEncoder().encodeToString(seal(Sig.unhex(it), u.serverKey)) }
                Answer.json(profile(u).put("account", u.handle).put("sct_seal", seal ?: ""))
            }
            "/resend" -> { u.code = mail(u, "verification"); Answer.json(JSONObject().put("mail", true)) }
            "/me" -> {
                if (c.method == "PUT") u.profile = j
                Answer.json(profile(u))
            }
            "/chain" -> chainHandle(j.optJSONObject("chain") ?: JSONObject(), u.email).fold(
                { u.handle = it; Answer.json(JSONObject().put("user", profile(u))) }, { Answer.error(403, it.message!!) })
            "/logout" -> { sessions.remove(c.bearer); Answer.json(JSONObject().put("ok", true)) }
            else -> Answer.NOT_FOUND
        }
    }

    /** A seat proof: signed by the seat key it names, over this email's hash. Returns the seat key. */
    private fun seat(o: JSONObject?, email: String): String? {
        val e = Sig.open(o ?: return null) ?: return null
        return e.pub.takeIf {
            e.payload.optString("kind") == "seat_link" && e.payload.optString("seat_pub") == it &&
                e.payload.optString("email_sha") == Sig.sha256(email)
        }
    }

    /** The chain handle a link proof ties to [email]: it must be signed by that account's posting key. */
    private fun chainHandle(o: JSONObject, email: String): Result<String> = runCatching {
        val e = Sig.open(o) ?: error("The posting key signature did not check out.")
        val handle = e.payload.optString("handle")
        val onChain = chain.account(handle)?.keys?.optString("posting")
        check(e.payload.optString("kind") == "chain_link" && e.payload.optString("email_sha") == Sig.sha256(email)) {
            "The posting key proof is for another account." }
        check(!onChain.isNullOrEmpty() && onChain == e.pub) { "This posting key is not @$handle's posting key on chain." }
        handle
    }

    private fun profile(u: User) = JSONObject(u.profile.toString()).put("handle", u.handle).put("email", u.email)
        .put("name", u.name).put("ref", u.ref).put("verified", u.verified)

    /** Null when [code] matches the one sent; else the refusal (wrong with tries left, or gone). */
    private fun check(code: Code?, j: JSONObject): Answer? {
        if (code == null || code.tries <= 0 || System.currentTimeMillis() > code.until) return Answer.error(410, "This code has expired.")
        if (code.value == j.optString("code").trim()) return null
        code.tries--
        return Answer.json(JSONObject().put("error", "That code is not right.").put("attempts_left", code.tries), 400)
    }

    private fun mail(u: User, what: String): Code {
        val code = Code("%06d".format(random.nextInt(1_000_000)))
        val text = "Your HONE $what code is ${code.value}"
        outbox[u.email] = text
        println("[stand-in mail] to ${u.email}: $text")
        return code
    }

    /** X25519 + HKDF-SHA256 + AES-GCM to the X25519 form of an Ed25519 key (info "hone-sct"). */
    private fun seal(edPub: ByteArray, pt: ByteArray): ByteArray {
        val b = edPub.copyOf().also { it[31] = (it[31].toInt() and 0x7f).toByte() }
        val p = BigInteger.ONE.shiftLeft(255) - BigInteger.valueOf(19)
        val y = BigInteger(1, b.reversedArray())
        val u = (BigInteger.ONE + y) * (BigInteger.ONE - y).mod(p).modInverse(p) % p
        val pk = u.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }.reversedArray()
        val e = ByteArray(32).also { random.nextBytes(it) }
        val ePub = ByteArray(32).also { X25519.scalarMultBase(e, 0, it, 0) }
        val dh = ByteArray(32).also { X25519.calculateAgreement(e, 0, pk, 0, it, 0) }
        fun hmac(k: ByteArray, vararg d: ByteArray) = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(k, "HmacSHA256")); d.forEach { update(it) }; doFinal() }
        val key = hmac(hmac(ePub + pk, dh), "hone-sct".toByteArray(), byteArrayOf(1))
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce)) }
        return ePub + nonce + c.doFinal(pt)
    }
    private fun token() = Sig.hex(ByteArray(24).also { random.nextBytes(it) })
    private fun hash(email: String, password: String) = Sig.sha256("$email\u0000$password")
}
