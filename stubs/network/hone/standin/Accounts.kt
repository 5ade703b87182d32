// Stands in for the HONE account service (hone.example/api/accounts) and its mailer: sign-up,
// log-in, emailed codes (verify, resend, password reset), profile, chain link and log-out. Codes
// are printed to the log instead of mailed, and kept in an outbox a test can read.
package network.hone.standin

import java.security.SecureRandom
import java.util.Locale
import org.json.JSONObject

class Accounts(private val chain: Chain) {
    private class User(val email: String, var handle: String, val name: String, val ref: String, var password: String) {
        var verified = false
        var code: String? = null
        var resetCode: String? = null
        var profile = JSONObject()
        val seats = LinkedHashSet<String>()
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
                mail(u, "your HONE verification code is ${newCode().also { u.code = it }}")
            } else if (u == null || u.password != hash(email, j.optString("password"))) {
                return Answer.error(401, "Wrong email or password.")
            }
            link?.getOrNull()?.let { u.handle = it }
            u.seats += seat
            val t = token().also { sessions[it] = u }
            return Answer.json(JSONObject().put("token", t).put("user", profile(u)))
        }
        if (path == "/reset/start") {
            users[email]?.let { mail(it, "your HONE password reset code is ${newCode().also { c -> it.resetCode = c }}") }
            return Answer.json(JSONObject().put("note", "If an account exists for $email, a code is on its way."))
        }
        if (path == "/reset/finish") {
            val u = users[email]
            if (u == null || u.resetCode == null || u.resetCode != j.optString("code").trim()) return Answer.error(400, "Wrong or expired code.")
            if (j.optString("password").length < 8) return Answer.error(400, "Use a password of at least 8 characters.")
            u.password = hash(email, j.optString("password")); u.resetCode = null
            sessions.values.removeAll { it === u }
            return Answer.json(JSONObject().put("ok", true))
        }
        val u = c.bearer?.let { sessions[it] } ?: return Answer.error(401, "Please sign in again.")
        return when (path) {
            "/verify" -> if (u.code != null && u.code == j.optString("code").trim()) {
                u.verified = true; u.code = null; Answer.json(profile(u))
            } else Answer.error(400, "That code is not right.")
            "/resend" -> { mail(u, "your HONE verification code is ${newCode().also { u.code = it }}"); Answer.json(JSONObject().put("ok", true)) }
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

    private fun mail(u: User, text: String) {
        outbox[u.email] = text
        println("[stand-in mail] to ${u.email}: $text")
    }

    private fun newCode() = "%06d".format(random.nextInt(1_000_000))
    private fun token() = Sig.hex(ByteArray(24).also { random.nextBytes(it) })
    private fun hash(email: String, password: String) = Sig.sha256("$email\u0000$password")
}
