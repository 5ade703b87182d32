package network.hone.app.telemetry

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong
import network.hone.app.account.AccountStore
import network.hone.app.data.ChainHttp
import network.hone.app.sightings.RoleKeys
import org.json.JSONObject

/**
 * App-side signing + the counters and upload outcomes reported by this device.
 *
 * The base seat key never leaves this process.  For reporting we use the `posting` key when it
 * is not known to mismatch the account's on-chain posting key; otherwise reports fall back to
 * the base seat key, and the mismatch is recorded as a skip.
 */
object Telemetry {
    /** API base. */
    const val API = "https://api-server.example/api"

    // ── counters (increment at each real collection point) ────────────────────
    val wifiScans = AtomicLong()
    val flipperFrames = AtomicLong()
    val birdDetections = AtomicLong()
    val sensorAccepted = AtomicLong()
    val sensorRejected = AtomicLong()
    @Volatile var sensorLastError: String = ""
    @Volatile var bleLastMs = 0L
    @Volatile var wifiLastMs = 0L
    @Volatile var flipperLastMs = 0L
    @Volatile var birdLastMs = 0L

    @Volatile var serviceStartedMs = 0L

    fun wifiScan() { wifiScans.incrementAndGet(); wifiLastMs = System.currentTimeMillis() }
    /**
     * BLE adverts only update the timestamp; no counter is kept.
     */
    fun bleAdvert() { bleLastMs = System.currentTimeMillis() }
    fun flipperFrame() { flipperFrames.incrementAndGet(); flipperLastMs = System.currentTimeMillis() }
    fun birdDetection() { birdDetections.incrementAndGet(); birdLastMs = System.currentTimeMillis() }

    // ── per-channel upload outcomes ──────────────────────────────────────────
    // Counts successful and failed submits per channel, with the last error and when it
    // happened, so that detected-but-not-recorded data can be told apart from no data.
    private fun prefs(ctx: android.content.Context) =
        ctx.getSharedPreferences("hone_telemetry", android.content.Context.MODE_PRIVATE)

    fun upload(ctx: android.content.Context, channel: String, ok: Boolean, error: String? = null) {
        val p = prefs(ctx)
        val e = p.edit()
        // Keys are per channel, so "wifi" gives "wifi_ok", "wifi_fail", "wifi_err". A null error
        // is stored as "error", and longer messages are cut to 160 chars.
        if (ok) e.putLong("${channel}_ok", p.getLong("${channel}_ok", 0) + 1)
            .putLong("${channel}_ok_ms", System.currentTimeMillis())
        else e.putLong("${channel}_fail", p.getLong("${channel}_fail", 0) + 1)
            .putString("${channel}_err", error?.take(160) ?: "error")
            .putLong("${channel}_err_ms", System.currentTimeMillis())
        e.apply()
    }

    /** A channel that decided NOT to submit.
     *  Sensors show activity and nothing appears — without this, that reads as a failure. */
    fun skipped(ctx: android.content.Context, channel: String, reason: String) {
        // Only the latest skip reason is kept, cut to 80 chars.
        prefs(ctx).edit()
            .putString("${channel}_skip", reason.take(80))
            .putLong("${channel}_skip_ms", System.currentTimeMillis()).apply()
    }

    fun uploadStats(ctx: android.content.Context, channel: String, nowMs: Long): Map<String, Any?> {
        val p = prefs(ctx)
        // An unset timestamp (0) gives null rather than a huge age. With nowMs = 10_000 and a
        // stored 4_000 the age is 6 s.
        fun age(k: String): Long? = p.getLong(k, 0).takeIf { it > 0 }?.let { (nowMs - it) / 1000 }
        return mapOf(
            "ok" to p.getLong("${channel}_ok", 0),
            "failed" to p.getLong("${channel}_fail", 0),
            "last_ok_s" to age("${channel}_ok_ms"),
            "last_error" to p.getString("${channel}_err", null),
            "last_error_s" to age("${channel}_err_ms"),
            "skip" to p.getString("${channel}_skip", null),
            "skip_s" to age("${channel}_skip_ms"),
        )
    }

    // ── crash capture ────────────────────────────────────────────────────────
    // Remember the last uncaught exception so a crash loop is diagnosable from the phone alone,
    // then hand it on to the previously installed handler.
    @Volatile private var crashInstalled = false

    fun installCrashHandler(ctx: android.content.Context) {
        // A second install would capture this handler as "prior" and record each crash twice.
        if (crashInstalled) return
        crashInstalled = true
        val app = ctx.applicationContext
        val prior = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                // Keep where it broke, not just what broke: the first frame in HONE's own code.
                val site = e.stackTrace.firstOrNull { it.className.startsWith("network.hone") }
                // commit writes synchronously, because the process usually dies right after the
                // handler returns and an apply could be lost.
                prefs(app).edit()
                    .putString(
                        "crash",
                        "${e.javaClass.simpleName}: ${e.message?.take(120)} @ " +
                            "${site?.fileName}:${site?.lineNumber} [${t.name}]",
                    )
                    .putLong("crash_ms", System.currentTimeMillis())
                    .commit()
            }
            // Handing on to the earlier handler keeps the platform's normal crash behaviour. The
            // runCatching above means a failed write never blocks this.
            prior?.uncaughtException(t, e)
        }
    }

    fun lastCrash(ctx: android.content.Context, nowMs: Long): Map<String, Any?>? {
        val p = prefs(ctx)
        val text = p.getString("crash", null) ?: return null
        // A crash text without a timestamp reports age 0.
        return mapOf("text" to text, "age_s" to (nowMs - p.getLong("crash_ms", nowMs)) / 1000)
    }

    // ── recoverable faults ───────────────────────────────────────────────────
    // A try/catch that degrades instead of crashing has to leave a trace: without one the
    // failure surfaces later as a different symptom.
    fun error(ctx: android.content.Context, where: String, e: Throwable) {
        ctx.getSharedPreferences("hone_telemetry", android.content.Context.MODE_PRIVATE).edit()
            .putString("error", "$where: ${e.javaClass.simpleName}: ${e.message?.take(120)}")
            .putLong("error_ms", System.currentTimeMillis())
            .apply()
    }

    fun lastError(ctx: android.content.Context, nowMs: Long): Map<String, Any?>? {
        val p = ctx.getSharedPreferences("hone_telemetry", android.content.Context.MODE_PRIVATE)
        val text = p.getString("error", null) ?: return null
        return mapOf("text" to text, "age_s" to (nowMs - p.getLong("error_ms", nowMs)) / 1000)
    }

    /** The account this device reports as.
     *
     *  Precedence:
     *   1. the bound account from `witness_account` ([seatAccount]).
     *   2. `sensor_settings.owner`.
     *   3. `witness_account` read again.
     *   4. the account store's handle. */
    fun account(ctx: android.content.Context): String? {
        seatAccount(ctx)?.let { return it }                       // 1. bound account
        // Unreadable or invalid JSON, or a blank owner, falls through to the next step.
        runCatching {                                             // 2. owner
            JSONObject(File(ctx.filesDir, "hone-node/sensor_settings.json").readText()).optString("owner", "")
        }.getOrNull()?.takeIf { it.isNotBlank() }?.let { return it }
        runCatching { File(ctx.filesDir, "hone-node/witness_account").readText().trim() }
            .getOrNull()?.takeIf { it.isNotBlank() }?.let { return it }        // 3.
        // 4. fallback to the account store.
        return AccountStore.handle(ctx)
    }

    /** The account this phone is bound to (`witness_account`), or null if the file is missing,
     *  unreadable or blank. Ignores `sensor_settings.owner` and the account store. */
    fun seatAccount(ctx: android.content.Context): String? =
        runCatching { File(ctx.filesDir, "hone-node/witness_account").readText().trim() }
            .getOrNull()?.takeIf { it.isNotBlank() }

    /** Hex public key the seat signs as. */
    fun seatPub(ctx: android.content.Context): String =
        Canonical.hex(RoleKeys.devicePub(ctx))

    /** A short identity for this device: the first 16 hex chars of its public key. */
    fun deviceId(ctx: android.content.Context): String = seatPub(ctx).take(16)

    /** Key to sign reports with: the `posting` key unless it is known not to be [account]'s
     *  on-chain posting key (an unknown result still uses it), otherwise the base seat key.
     *  A mismatch is recorded as a skip of the `posting_key` channel. */
    fun signer(ctx: android.content.Context, account: String): Signer {
        val posting = RoleKeys.get(ctx, "posting")
        if (posting != null) {
            // Only a definite mismatch rejects the posting key. A null result (not cached, lookup
            // failed or unparseable) still signs with it.
            if (postingMatches(ctx, account, Canonical.hex(Canonical.pubOf(posting))) != false)
                return Signer("posting", posting)
            // A mismatch is cached for 6 h, so every signer call in that window records this skip
            // again.
            skipped(ctx, "posting_key", "phone posting key is not $account's on-chain posting key")
        }
        // This path is also taken when no posting key is stored; that case records no skip.
        return Signer("seat", seatSeed(ctx))
    }

    /** State of the phone's posting key for [account], from the cache only, no network. */
    fun postingState(ctx: android.content.Context, account: String?): String {
        val posting = RoleKeys.get(ctx, "posting") ?: return "missing"
        if (account == null) return "no account"
        // With cachedOnly this never makes a network call, so an uncached pair reports
        // "unchecked".
        return when (postingMatches(ctx, account, Canonical.hex(Canonical.pubOf(posting))
        , cachedOnly = true)) {
            true -> "ok"
            false -> "mismatch"
            null -> "unchecked"
        }
    }

    /** Does [account]'s on-chain posting key equal [pub]? Results are cached per account and key
     *  for 6h; null when not cached and [cachedOnly], or when the lookup fails. */
    private fun postingMatches(
        ctx: android.content.Context,
        account: String,
        pub: String,
        cachedOnly: Boolean = false,
    ): Boolean? {
        val prefs = prefs(ctx)
        // The key embeds the hex public key, so a new phone posting key gets its own check instead
        // of reusing the old result.
        val ck = "pk_${account}_$pub"
        // A missing "_at" reads as 0, so an unseen account/key pair is always past the window.
        // Cached results are trusted for 6 × 3 600 000 = 21 600 000 ms (6 h), and a missing cached
        // boolean defaults to a match.
        if (System.currentTimeMillis() - prefs.getLong("${ck}_at", 0) < 6 * 3600_000L)
            return prefs.getBoolean(ck, true)
        if (cachedOnly) return null
        val body = runCatching { ChainHttp.get("/api/account/$account") }
            .getOrNull() ?: return null
        val onchain = runCatching {
            JSONObject(body).getJSONObject("keys").optString("posting", "")
        }.getOrNull() ?: return null
        // An account with no on-chain posting key counts as a match.
        val ok = onchain.isEmpty() || onchain.equals(pub, ignoreCase = true)
        prefs.edit().putBoolean(ck, ok).putLong("${ck}_at", System.currentTimeMillis()).apply()
        return ok
    }

    /** The base seat seed, for writes that need the seat key rather than the posting key. */
    fun seatSeedForChain(ctx: android.content.Context): ByteArray = seatSeed(ctx)

    private fun seatSeed(ctx: android.content.Context): ByteArray = RoleKeys.seatSeed(ctx)

    class Signer(val keyType: String, internal val seed: ByteArray)

    // ── signing ───────────────────────────────────────────────────────────────
    fun signedBody(ctx: android.content.Context, account: String, payload: Map<String, Any?>): String {
        // Prefer the posting key; fall back to the seat.
        val signer = signer(ctx, account)
        // The payload is encoded before signing, and keyType travels in the envelope so the
        // verifier knows whether the posting or the seat key signed.
        val signed = Canonical.envelope(Canonical.encode(payload), signer.keyType, signer.seed)
        return Canonical.encode(signed)
    }

    /** JSON POST.
     *
     *  HTTP error codes are returns, not exceptions: the body is read from the error stream on
     *  a code of 400 or above, and the caller decides what a code means. Returns null (and logs)
     *  when the request itself fails. */
    fun post(url: String, json: String): HttpResult? = runCatching {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            // Timeouts are in ms: 10 s to connect, 20 s per read.
            connectTimeout = 10_000
            readTimeout = 20_000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("User-Agent", "HONE-app/1.0")
        }
        try {
            // Kotlin's toByteArray encodes UTF-8, which matches the JSON content type.
            c.outputStream.use { it.write(json.toByteArray()) }
            val code = c.responseCode
            // errorStream can be null on some failures; orEmpty turns that into "".
            val body = (if (code < 400) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            HttpResult(code, body)
        } finally {
            // This runs even when writing or reading throws, so the connection is always released.
            c.disconnect()
        }
    }.onFailure {
        Log.w("HoneTelemetry", "POST $url: ${it.javaClass.simpleName} ${it.message}")
    }.getOrNull()

    class HttpResult(val code: Int, val body: String)

    /** A named app event with its properties, written to the log. */
    fun event(name: String, props: Map<String, Any>?) {
        Log.i(TAG, if (props == null) name else "$name $props")
    }

    private const val TAG = "HoneTelemetry"
}
