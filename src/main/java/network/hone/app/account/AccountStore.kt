package network.hone.app.account

import android.content.Context
import android.os.Build
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.hone.app.engage.Engagement
import network.hone.app.sightings.RoleKeys
import network.hone.app.telemetry.Canonical
import network.hone.app.telemetry.Telemetry
import network.hone.app.telemetry.Vault
import org.json.JSONArray
import org.json.JSONObject

/**
 * HONE account client.
 *
 * Sessions are sealed at rest with the Vault; email/handle are plain prefs so the UI can
 * show them offline.
 */
object AccountStore {
    const val API = "https://hone.example/api/accounts"
    private const val SESSION = "hone.account.session"
    private const val KEYS = "hone.account.keys"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("hone_account", Context.MODE_PRIVATE)
    private fun sessionFile(ctx: Context) =
        File(ctx.filesDir, "account/session.bin").also { it.parentFile?.mkdirs() }

    // ---- Local profile state (offline-first) ----
    fun handle(ctx: Context): String? = prefs(ctx).getString("handle", null)
    fun chain(ctx: Context): String? =
        // An anonymised username (`u-…`) never counts as a chain name.
        handle(ctx)?.takeIf { !it.startsWith("u-") }
    fun email(ctx: Context): String? = prefs(ctx).getString("email", null)
    fun name(ctx: Context): String? = prefs(ctx).getString("name", null)?.takeIf { it.isNotBlank() }
    fun verified(ctx: Context): Boolean = prefs(ctx).getBoolean("verified", false)
    fun signedIn(ctx: Context): Boolean = handle(ctx) != null && token(ctx) != null
    fun referrer(ctx: Context): String? = prefs(ctx).getString("ref", null)?.takeIf { it.isNotBlank() && it != "none" }

    // A referral code held locally until it is used; only well-formed codes are stored.
    fun pendingRef(ctx: Context): String? = prefs(ctx).getString("pending_ref", null)
    fun setPendingRef(ctx: Context, ref: String) {
        val clean = ref.trim().lowercase()
        // Accepts 1 to 32 characters starting with a letter or digit, such as "birder_7"; anything
        // else is silently dropped.
        if (clean.matches(Regex("[a-z0-9][a-z0-9._-]{0,31}"))) {
            prefs(ctx).edit().putString("pending_ref", clean).apply()
        }
    }

    // ---- Onboarding: set once the setup flow has been finished or skipped. ----
    fun onboarded(ctx: Context): Boolean = prefs(ctx).getBoolean("onboarded", false)
    fun setOnboarded(ctx: Context) = prefs(ctx).edit().putBoolean("onboarded", true).apply()

    // ---- What the account screens keep between attempts. ----
    fun setName(ctx: Context, name: String) = prefs(ctx).edit().putString("name", name).apply()
    fun setChainAccount(ctx: Context, account: String) { prefs(ctx).edit().putString("handle", account).apply(); bindSeat(ctx) }
    /** This device's seat now belongs to the chain account: the node, wallet and reports read it there. */
    private fun bindSeat(ctx: Context) = chain(ctx)?.let { File(ctx.filesDir, "hone-node/witness_account").apply { parentFile?.mkdirs() }.writeText(it) }
    /** The email waiting for its code, shown on the code page. */
    fun landPending(ctx: Context, email: String) = prefs(ctx).edit().putString("email", email.trim()).apply()
    fun clearPending(ctx: Context) {
        if (!signedIn(ctx)) prefs(ctx).edit().remove("email").apply()
    }
    /** Epoch millis before which no sign-in or code resend is sent; 0 for none. */
    fun resendAfter(ctx: Context): Long = prefs(ctx).getLong("resend_after", 0)
    fun setResendAfter(ctx: Context, ms: Long) = prefs(ctx).edit().putLong("resend_after", ms).apply()
    /** Counts a failed attempt for [email] and returns the count since the last [resetTries]. */
    fun noteFail(ctx: Context, email: String): Int {
        val k = "fails_" + email.trim().lowercase()
        val n = prefs(ctx).getInt(k, 0) + 1
        prefs(ctx).edit().putInt(k, n).apply()
        return n
    }
    fun resetTries(ctx: Context) {
        val p = prefs(ctx)
        p.edit().apply { p.all.keys.filter { it.startsWith("fails_") }.forEach { remove(it) } }.apply()
    }
    /** 30 s after the first failure, doubling with each one, at most 15 min. */
    fun failDelaySecs(fails: Int): Int = if (fails <= 0) 0 else minOf(30 shl minOf(fails - 1, 5), 900)

    // The account key pair and the server key sealed to it; secret keys are sealed at rest.
    fun setKeys(ctx: Context, pk: ByteArray, sk: ByteArray) {
        prefs(ctx).edit().putString("pk", pk.joinToString("") { "%02x".format(it) }).apply()
        keyFile(ctx, "sk").writeBytes(Vault.seal(KEYS, sk))
    }
    fun sk(ctx: Context): ByteArray? = runCatching {
        keyFile(ctx, "sk").takeIf { it.exists() }?.readBytes()?.let { Vault.open(KEYS, it) }
    }.getOrNull()
    fun setServerKey(ctx: Context, key: ByteArray) = keyFile(ctx, "server").writeBytes(Vault.seal(KEYS, key))
    private fun keyFile(ctx: Context, name: String) =
        File(ctx.filesDir, "account/$name.bin").also { it.parentFile?.mkdirs() }

    /**
     * Any read or unseal failure yields null, which makes signedIn false.
     */
    private fun token(ctx: Context): String? = runCatching {
        sessionFile(ctx).takeIf { it.exists() }?.readBytes()
            ?.let { Vault.open(SESSION, it) }?.toString(Charsets.UTF_8)
    }.getOrNull()

    private fun saveSession(ctx: Context, j: JSONObject) {
        // A response without a token leaves any existing session file in place.
        j.optString("token").takeIf { it.isNotEmpty() }?.let {
            sessionFile(ctx).writeBytes(Vault.seal(SESSION, it.toByteArray()))
        }
        // The profile fields may come nested under "user" or sit at the top level of the response.
        saveProfile(ctx, j.optJSONObject("user") ?: j)
    }

    private fun saveProfile(ctx: Context, u: JSONObject) {
        prefs(ctx).edit().apply {
            // Handle and email are only overwritten with non-empty values, while name, ref and
            // verified are written whenever the key is present, even if empty.
            u.optString("handle").takeIf { it.isNotEmpty() }?.let { putString("handle", it) }
            u.optString("email").takeIf { it.isNotEmpty() }?.let { putString("email", it) }
            if (u.has("name")) putString("name", u.optString("name"))
            if (u.has("ref")) putString("ref", u.optString("ref"))
            if (u.has("verified")) putBoolean("verified", u.optBoolean("verified"))
            apply()
        }
        bindSeat(ctx)
    }

    // ---- Device seat: a proof signed with the seat key over its public key, sha256 of the
    // normalised email, the device label and a timestamp. ----
    private fun seatProof(ctx: Context, email: String): JSONObject {
        val seed = RoleKeys.seatSeed(ctx)
        val bytes = Canonical.encode(mapOf(
            "kind" to "seat_link",
            "seat_pub" to Canonical.hex(Canonical.pubOf(seed)),
            "email_sha" to sha(email.trim().lowercase()),
            "label" to Build.MODEL,
            "ts" to System.currentTimeMillis() / 1000,
        ))
        return JSONObject(Canonical.envelope(bytes, "seat", seed))
    }

    /**
     * Lowercase hex, always 64 characters for SHA-256.
     */
    private fun sha(s: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    // ---- Tied-account identity: only when a posting key is present and the telemetry
    // account is not an anonymised `u-` name. ----
    fun chainAccount(ctx: Context): String? =
        Telemetry.account(ctx)?.takeIf { RoleKeys.has(ctx, "posting") && !it.startsWith("u-") }

    private fun chainProof(ctx: Context, email: String): JSONObject? {
        val account = chainAccount(ctx) ?: return null
        val seed = RoleKeys.get(ctx, "posting") ?: return null
        val bytes = Canonical.encode(mapOf(
            "kind" to "chain_link",
            "handle" to account,
            "email_sha" to sha(email.trim().lowercase()),
            "ts" to System.currentTimeMillis() / 1000,
        ))
        return JSONObject(Canonical.envelope(bytes, "posting", seed)).put("kind", "posting")
    }

    // Sign with the posting key when available. If the chain-signed call fails because of the
    // posting key, fall back to the call without the chain proof. Any other request error
    // still propagates.
    private fun withChain(ctx: Context, email: String, body: JSONObject, path: String): JSONObject {
        val chain = chainProof(ctx, email) ?: return call(ctx, "POST", path, body)
        return try {
            // The chain proof is added to a copy of the body, so the fallback below still sends
            // the original body without it.
            call(ctx, "POST", path, JSONObject(body.toString()).put("chain", chain))
        } catch (e: Failure) {
            val m = e.message.orEmpty()
            // Only a server error whose message mentions the posting key triggers the retry;
            // connection failures and other server errors are rethrown unchanged.
            if (m.contains("posting key")) call(ctx, "POST", path, body) else throw e
        }
    }

    private fun call(ctx: Context, method: String, path: String, body: JSONObject? = null, auth: Boolean = false): JSONObject {
        val conn = (URL(API + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 20_000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("User-Agent", "HONE-app/1.0")
            // Without a stored token the request still goes out, just without an Authorization
            // header.
            if (auth) token(ctx)?.let { setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) doOutput = true
        }
        return try {
            // I/O failures while talking to the server become the "no connection" message;
            // server-reported errors are passed through as they are.
            val (code, raw) = try {
                if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = conn.responseCode
                // Status 400 and above is read from the error stream; the success stream would
                // throw for those codes.
                val raw = (if (code >= 400) conn.errorStream else conn.inputStream)
                    ?.bufferedReader()?.use { it.readText() }
                code to raw
            } catch (e: IOException) {
                // Timeouts are IOExceptions too, so they also surface as this message.
                throw Failure("No connection. Check your internet and try again.")
            }
            // An empty or non-JSON response body becomes an empty object, so a failed call then
            // reports the generic message with the status code.
            val j = runCatching { JSONObject(raw ?: "") }.getOrDefault(JSONObject())
            if (code >= 400) throw Failure(j.optString("error").ifEmpty { "Something went wrong ($code). Try again." }, code, j)
            j
        } finally {
            conn.disconnect()
        }
    }

    // ---- Account actions ----
    fun signup(ctx: Context, name: String, email: String, password: String, ref: String?, consentText: String) {
        // A missing or blank referral is sent as "none", which referrer() later treats as no
        // referrer.
        val canonicalRef = ref?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: "none"
        val body = JSONObject()
            .put("name", name.trim())
            .put("email", email.trim())
            .put("password", password)
            .put("ref", canonicalRef)
            // The exact consent text the person was shown is sent along with the signup.
            .put("consent", true)
            .put("consent_text", consentText)
            .put("seat", seatProof(ctx, email))
        val j = withChain(ctx, email, body, "/signup")
        saveSession(ctx, j)
    }

    fun login(ctx: Context, email: String, password: String) {
        val body = JSONObject().put("email", email.trim()).put("password", password)
            .put("seat", seatProof(ctx, email))
        val j = withChain(ctx, email, body, "/login")
        saveSession(ctx, j)
    }

    /** Link the on-device posting key to the signed-in account. */
    fun tieChain(ctx: Context) {
        val email = email(ctx) ?: throw Failure("Please sign in first.")
        // Null when there is no posting key or the telemetry account is an anonymised u- name.
        val chain = chainProof(ctx, email) ?: throw Failure("Import your posting key first (Settings › Account keys).")
        val j = call(ctx, "POST", "/chain", JSONObject().put("chain", chain), auth = true)
        saveSession(ctx, j)
    }

    /** [tieChain] off the main thread, then the chain account it tied. */
    suspend fun tie(ctx: Context): Result<String?> =
        withContext(Dispatchers.IO) { runCatching { tieChain(ctx); chain(ctx) } }

    fun resetStart(ctx: Context, email: String): String = resetStartReply(ctx, email).optString("note")

    internal fun resetStartReply(ctx: Context, email: String): JSONObject =
        call(ctx, "POST", "/reset/start", JSONObject().put("email", email.trim()))

    fun resetFinish(ctx: Context, email: String, code: String, password: String) {
        call(ctx, "POST", "/reset/finish",
            JSONObject().put("email", email.trim()).put("code", code.trim()).put("password", password))
    }

    fun verify(ctx: Context, code: String): JSONObject {
        val j = call(ctx, "POST", "/verify", JSONObject().put("code", code.trim()), auth = true)
        saveProfile(ctx, j)
        return j
    }

    fun resend(ctx: Context): JSONObject =
        call(ctx, "POST", "/resend", JSONObject(), auth = true)

    fun me(ctx: Context): JSONObject {
        val j = call(ctx, "GET", "/me", auth = true)
        saveProfile(ctx, j)
        return j
    }

    /** Push the current life-list and settings to the account; failures are reported to telemetry. */
    fun syncProfile(ctx: Context) {
        // Nothing is pushed unless both a handle and a readable session token exist.
        if (!signedIn(ctx)) return
        val life = JSONArray()
        Engagement.lifeList(ctx).forEach { (latin, ts) ->
            life.put(JSONObject().put("latin", latin).put("first_ms", ts))
        }
        val birds = ctx.getSharedPreferences("hone_birds", Context.MODE_PRIVATE)
        val settings = JSONObject()
            .put("digest", Engagement.digestEnabled(ctx))
            .put("show_name", birds.getBoolean("show_name", false))
        // Errors are reported to telemetry instead of being thrown to the caller.
        runCatching { call(ctx, "PUT", "/me", JSONObject().put("life_list", life).put("settings", settings), auth = true) }
            .exceptionOrNull()?.let { Telemetry.upload(ctx, "account", false, it.message) }
    }

    fun logout(ctx: Context) {
        // The server result is ignored so local sign-out still happens offline.
        runCatching { call(ctx, "POST", "/logout", JSONObject(), auth = true) }
        sessionFile(ctx).delete()
        // Only the identity fields are cleared; ref, pending_ref and onboarded stay set.
        prefs(ctx).edit().remove("handle").remove("email").remove("verified").remove("name").apply()
    }

    /** [code] is the HTTP status (0 when the server was not reached) and [body] its JSON reply. */
    class Failure(message: String, val code: Int = 0, val body: JSONObject = JSONObject()) : Exception(message)
}
