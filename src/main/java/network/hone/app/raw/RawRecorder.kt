/*
 * Collects wifi, BLE, cellular, Flipper, bird, speech-drop and climate readings from many
 * callbacks into one ChangeEncoder. One lock guards every change to the shared state. Once per
 * 15-minute window, closeWindow turns the encoder's pending events plus a provenance header into a
 * gzipped JSONL file in the raw queue. start must run first: it keeps the application context,
 * builds the encoder and records gaps for missed windows, and until then each callback returns
 * without recording. A parallel list of raw per-scan results is kept only to compare its size with
 * the change records. SharedPreferences hold the last closed window, per-window digests, the daily
 * BLE salt and the last size statistics.
 */
package network.hone.app.raw

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.wifi.ScanResult
import android.os.BatteryManager
import android.os.Build
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.temporal.IsoFields
import java.util.zip.GZIPOutputStream
import network.hone.app.data.HoneAnnounceScanner
import network.hone.app.telemetry.Telemetry
import org.json.JSONObject

/**
 * Records the phone's sensor observations as change events and writes one
 * gzipped JSONL file per 15-minute window into the raw upload queue.
 */
object RawRecorder {
    private const val TAG = "HoneRaw"
    /**
     * Window w covers epoch milliseconds from w * WINDOW_MS up to (w + 1) * WINDOW_MS - 1, so the
     * window index is the timestamp divided by this.
     */
    private const val WINDOW_MS = 900_000L

    @Volatile
    private var lastCellMs = 0L

    private val lock = Any()
    private var day = ""
    /**
     * BLE adverts of the current scan round, keyed by salted MAC token; each value holds the
     * strongest rssi and an empty body, and onBleScanDone clears the map.
     */
    private val ble = HashMap<String, Pair<Double, Map<String, Any?>>>()

    /**
     * Uncompressed per-scan observations for the current window, emptied at window close and used
     * only for the size statistics.
     */
    private val full = ArrayList<Map<String, Any?>>()
    /**
     * Sensor name mapped to a description or "absent"; each "absent" entry produces a
     * sensor_absent gap at every window close, and a copy of the map goes into the header.
     */
    private val sensorsFound = linkedMapOf<String, String>()

    /**
     * Start and end of the open speech-drop span; speechToMs of 0 means no span is open.
     */
    private var speechFromMs = 0L
    private var speechToMs = 0L
    /**
     * Flipper units seen at or above NEAR_DBM in the current window, keyed by device id, with
     * first and last time, max rssi and optionally owner; cleared at window close.
     */
    private val near = linkedMapOf<String, MutableMap<String, Any?>>()

    fun qdir(ctx: Context): File = File(ctx.filesDir, "hone-node/raw-queue")

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("hone_raw", Context.MODE_PRIVATE)

    fun start(ctx: Context) {
        // Only the first call has any effect; later calls return at the started check.
        synchronized(lock) {
            if (started) return
            val c = ctx.applicationContext
            app = c
            val now = System.currentTimeMillis()
            // Runs before the encoder is built, so the climate ids it adds to sensorIds are
            // already in the map passed to ChangeEncoder.
            startClimate(c)
            // A failing capability probe leaves the phone with an empty capability set.
            phoneCaps = runCatching { Capabilities.phone(c) }.getOrDefault(emptySet())
            // The location mode is "last_verified" only when AreaLocator's salt is not "none".
            enc = ChangeEncoder(Telemetry.deviceId(c), "phone", sensorIds,
                if (AreaLocator.salt(c) != "none") "last_verified" else "none", caps = phoneCaps)
            started = true
            day = utcDay(now)
            // -1 means no window was ever closed, which makes the range check below fail and skips
            // the gaps.
            val last = prefs(c).getLong("last_window", -1)
            val nowW = now / WINDOW_MS
            // windows missed while the app was not running are recorded as gaps
            if (last in 0 until nowW - 1) {
                for (s in listOf("wifi", "ble", "env", "audio", "flipper")) {
                    enc.gap((last + 1) * WINDOW_MS, now, s, "app_stopped")
                }
            }
            // A keyframe on every start gives the change feed a full state to diff against.
            enc.keyframe(now, "boot")
        }
    }

    private fun utcDay(ms: Long) = LocalDate.ofEpochDay(Math.floorDiv(ms, 86_400_000L)).toString()
    private fun isoWeek(ms: Long): String {
        val d = LocalDate.ofEpochDay(Math.floorDiv(ms, 86_400_000L))
        // Uses the ISO week-based year, so days early in January can belong to the last week of
        // the previous year.
        return "%04d-W%02d".format(d.get(IsoFields.WEEK_BASED_YEAR), d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR))
    }

    // Random salt for hashing BLE MACs, rotated once per UTC day.
    private fun bleSalt(c: Context, ms: Long): String {
        val today = utcDay(ms)
        val p = prefs(c)
        // On the first call of a new UTC day a fresh 16-byte salt is stored as 32 hex chars; apply
        // updates the in-memory values at once, so the read below already sees it.
        if (p.getString("ble_day", "") != today) {
            val b = ByteArray(16).also { SecureRandom().nextBytes(it) }
            p.edit().putString("ble_day", today)
                .putString("ble_salt", b.joinToString("") { "%02x".format(it) }).apply()
        }
        // The non-null assertion holds because the branch above stores a salt whenever the stored
        // day differs.
        return p.getString("ble_salt", "")!!
    }

    // --- wifi: the digest set itself is one change; an empty scan is a gap ---
    fun onWifiScan(results: List<ScanResult>) {
        val c = app ?: return
        val now = System.currentTimeMillis()
        val salt = AreaLocator.salt(c)
        // The week goes into every token, so the same BSSID or SSID yields a different key each
        // ISO week.
        val week = isoWeek(now)
        // Salted BSSID token mapped to (signal level, body); built outside the lock.
        val set = HashMap<String, Pair<Double, Map<String, Any?>>>()
        for (r in results) {
            val bssid = r.BSSID ?: continue
            val f = r.frequency
            val body = linkedMapOf<String, Any?>(
                "f" to f,
                "b" to when {
                    f in 2400..2500 -> "2g"
                    f in 4900..5900 -> "5g"
                    f in 5925..7125 -> "6g"
                    else -> "other"
                },
            )
            val ssid = r.SSID ?: ""
            // Hidden networks are flagged with hid instead of an SSID token.
            if (ssid.isEmpty()) {
                body["hid"] = 1
            } else {
                body["ss"] = RawFmt.token(salt, week, "ssid", ssid, len = 8)
            }
            // ScanResult.wifiStandard exists only from API 30.
            if (Build.VERSION.SDK_INT >= 30) body["std"] = r.wifiStandard
            // the change feed gets the salted token; the full dump keeps the
            // same token keys together with signal level and body
            val clear = bssid.lowercase()
            val feedKey = "wifi:" + RawFmt.token(salt, week, clear)
            set[feedKey] = r.level.toDouble() to body
        }
        synchronized(lock) {
            if (!started) return
            // An empty scan adds a one-minute no_signal gap, and the empty set is still observed
            // afterwards.
            if (results.isEmpty()) enc.gap(now - 60_000, now, "wifi", "no_signal")
            enc.observeSet(now, "wifi", set)
            // Pairs become two-element lists so they serialize as JSON arrays.
            val clearSet = set.mapValues { listOf(it.value.first, it.value.second) }
            full.add(mapOf("t" to now, "wifi" to clearSet))
        }
    }

    fun wifiDenied(fromMs: Long, toMs: Long) { synchronized(lock) { if (started) enc.gap(fromMs, toMs, "wifi", "permission_denied") } }

    // --- ble: adverts collected between scan completions, strongest rssi kept ---
    fun onBleAdvert(mac: String, rssi: Int) {
        val c = app ?: return
        // The salt changes each UTC day, so one MAC gets a new key per day; the salt is read
        // outside the lock.
        val k = "ble:" + RawFmt.token(bleSalt(c, System.currentTimeMillis()), mac.lowercase())
        synchronized(lock) {
            val cur = ble[k]
            // Keeps the strongest advert: -80 then -65 stores -65, and a later -70 is ignored.
            if (cur == null || rssi > cur.first) ble[k] = rssi.toDouble() to emptyMap()
        }
    }

    fun onBleScanDone(ok: Boolean) {
        val now = System.currentTimeMillis()
        synchronized(lock) {
            if (!started) return
            if (!ok) {
                // A failed scan becomes a 10-second permission_denied gap and the collected
                // adverts are not observed.
                enc.gap(now - 10_000, now, "ble", "permission_denied")
            } else {
                if (ble.isEmpty()) enc.gap(now - 10_000, now, "ble", "no_signal")
                // A copy is handed over so that clearing ble below cannot change the map given to
                // observeSet.
                enc.observeSet(now, "ble", HashMap(ble))
            }
            // The full dump gets the rssi values even when the scan failed.
            full.add(mapOf("t" to now, "ble" to ble.mapValues { it.value.first }))
            ble.clear()
        }
    }

    // --- flipper nearness and relay ---
    fun onFlipperFrame(devId: String, rssi: Int) {
        synchronized(lock) {
            if (!started) return
            val now = System.currentTimeMillis()
            // Every frame is observed as an rssi value; only frames at or above NEAR_DBM update
            // the nearness record.
            enc.observe(now, "flipper:$devId", rssi.toDouble())
            if (rssi >= NEAR_DBM) {
                // The first near frame creates the record with its first time; later frames update
                // last and the maximum rssi.
                val p = near.getOrPut(devId) {
                    linkedMapOf<String, Any?>("flipper" to devId, "first" to RawFmt.rfc3339(now), "rssi_max" to rssi)
                }
                // The cast holds because rssi_max is only ever stored as an Int.
                p["last"] = RawFmt.rfc3339(now); p["rssi_max"] = maxOf(p["rssi_max"] as Int, rssi)
            }
        }
    }

    // Signed Flipper frames, stored as received.
    private val lastAnnounce = HashMap<String, Long>()
    /**
     * -74 dBm counts as near, -76 dBm does not.
     */
    private const val NEAR_DBM = -75

    fun onFlipperSigned(devId: String, kind: String, frame: ByteArray, rssi: Int, owner: String?) {
        synchronized(lock) {
            if (!started) return
            val now = System.currentTimeMillis()
            // announces are stored at most once a minute per device
            if (kind == "announce") {
                val last = lastAnnounce[devId] ?: 0L
                // With announces at t and t + 30 s, the second is dropped; other kinds are never
                // throttled.
                if (now - last < 60_000) return
            }
            if (kind == "announce") lastAnnounce[devId] = now
            // the owner is attached to the nearness record of that unit
            owner?.let { near[devId]?.put("owner", it) }
            enc.obs(now, "flipper:$devId", "flipper_relay:$kind",
                mapOf("frame" to Base64.encodeToString(frame, Base64.NO_WRAP), "kind" to kind, "owner" to owner, "rssi" to rssi,
                    // which seat relayed the frame
                    "relay_by" to app?.let { cx -> Telemetry.seatAccount(cx) }))
        }
    }

    // This phone plus the Flippers whose signed announce claims the same
    // owner account and which were seen in the last two hours.
    private fun travelGroup(c: Context): List<Capabilities.Dev> {
        // A null seat account matches no Flipper, because the filter also requires a non-empty
        // owner.
        val acct = Telemetry.seatAccount(c)
        val cutoff = System.currentTimeMillis() - 2 * 3_600_000L
        // If reading the announce scanner fails, the group is this phone alone.
        return (runCatching { HoneAnnounceScanner.devices.value.values }
            .getOrDefault(emptyList()))
            .filter { it.signatureOk && it.owner.isNotEmpty() && it.owner == acct && it.lastSeenMs > cutoff }
            .map { Capabilities.Dev(it.deviceId, "flipper", Capabilities.flipper(it.caps)) }
            .fold(listOf(Capabilities.Dev(Telemetry.deviceId(c), "phone", phoneCaps))) { acc, d -> acc + d }
    }

    // --- cellular ---
    private var cellAbsent = false

    fun pollCell() {
        val c = app ?: return
        val now = System.currentTimeMillis()
        if (now - lastCellMs < 60_000) return // at most once a minute
        lastCellMs = now
        // null means the read threw, which differs from an empty list that records no_signal.
        val cells = runCatching { CellCoverage.read(c) }.getOrNull()
        synchronized(lock) {
            if (!started) return
            if (cells == null) {
                cellAbsent = true
                return
            }
            cellAbsent = false
            if (cells.isEmpty()) enc.gap(now - 60_000, now, "cell", "no_signal")
            // Each element destructures into key, value and an extra field, kept together in both
            // the feed and the dump.
            enc.observeSet(now, "cell", cells.associate { (k, v, b) -> k to (v to b) })
            full.add(mapOf("t" to now, "cell" to cells.associate { (k, v, b) -> k to listOf(v, b) }))
        }
    }

    // --- local env snapshot over time ---
    private fun saveEnv(c: Context, w: Long) {
        // one line per window: the reported wifi keys and the ble key count;
        // past 4 MiB the file is cut to its last 672 lines
        val wifi = enc.reported.keys.filter { it.startsWith("wifi:") }.sorted()
        val bleCount = enc.reported.keys.count { it.startsWith("ble:") }
        runCatching {
            val f = File(c.filesDir, "hone-node/env_history.jsonl")
            f.appendText(RawFmt.json(mapOf("w" to w, "wifi" to wifi, "ble" to bleCount)) + "\n")
            // At one line per window, 672 lines cover seven days; the size is checked only after
            // each append.
            if (f.length() > 4_194_304) f.writeText(f.readLines().takeLast(672).joinToString("") { "$it\n" })
        }
    }

    /**
     * Takes the last line containing "w":<w>, as written by saveEnv; a missing file, no match or
     * any parse error gives null.
     */
    fun envAt(c: Context, w: Long): TravelGroup.Env? = runCatching {
        val f = File(c.filesDir, "hone-node/env_history.jsonl").takeIf { it.exists() } ?: return@runCatching null
        val line = f.readLines().lastOrNull { it.startsWith("{") && it.contains("\"w\":$w,") } ?: return@runCatching null
        val j = JSONObject(line)
        TravelGroup.Env(j.getJSONArray("wifi").let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }, j.optInt("ble"))
    }.getOrNull()

    // --- birds ---
    fun onBird(latin: String, conf: Float, model: String, tMs: Long) {
        synchronized(lock) {
            if (!started) return
            // Confidence is rounded to two decimals: 0.8765 becomes 88 and then 0.88.
            val rounded = Math.round(100 * conf) / 100.0
            // The key token comes from the Latin name alone, so one species keeps the same key
            // across windows and days.
            enc.observe(tMs, "bird:" + RawFmt.token(latin, len = 10), rounded, mapOf("species" to latin, "model" to model, "conf" to rounded))
        }
    }

    // --- the microphone: dropped speech is recorded only as a time span ---
    fun onSpeechDropped(tMs: Long) {
        synchronized(lock) {
            // drops less than a minute apart extend the same span
            if (speechToMs <= 0 || tMs - speechToMs >= 60_000) {
                flushSpeech()
                speechFromMs = tMs
            }
            speechToMs = tMs
        }
    }

    private fun flushSpeech() {
        // Called under the lock; a span that ends while not started is discarded without a gap.
        if (speechToMs > 0 && started) enc.gap(speechFromMs, speechToMs, "audio", "speech_deleted")
        speechFromMs = 0L
        speechToMs = 0L
    }

    // --- climate sensors via SensorManager listeners; keys are Android sensor types ---
    private val climate = mapOf(6 to "env.pressure_pa", 12 to "env.rh_pct",
        13 to "env.air_temp_c", 5 to "env.light_lux")
    // Throttle: at most one sample per climate sensor every 10 s.
    private val lastSampleMs = HashMap<String, Long>()
    private val listener = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            val name = climate[e.sensor.type] ?: return
            val now = System.currentTimeMillis()
            // A missing entry counts as 0, so the first sample of each sensor always passes.
            if (now - (lastSampleMs[name] ?: 0L) < 10_000) return
            lastSampleMs[name] = now
            var v = e.values[0].toDouble()
            // 1013.25 hPa becomes 101325 Pa, and the value is then rounded to two decimals.
            if (name == "env.pressure_pa") v *= 100 // sensor values hPa, archive Pa
            synchronized(lock) { if (started) enc.observe(now, name, Math.round(v * 100) / 100.0) }
        }
        override fun onAccuracyChanged(s: Sensor, a: Int) {}
    }
    private var started = false
    /**
     * Callbacks check this outside the lock to return early before start.
     */
    @Volatile private var app: Context? = null

    // --- capability probe results (which sensors exist) ---
    private val sensorIds = linkedMapOf<String, String>(
        "wifi" to "android-wifi-scan", "ble" to "android-ble-scan",
        "flipper" to "hone-flipper-ble", "bird" to "perch-v2",
        "audio" to "mic-speech-gate", "dev.temp_c" to "battery-thermistor",
        "cell" to "android-telephony",
    )

    private var phoneCaps: Set<String> = emptySet()
    private lateinit var enc: ChangeEncoder

    private fun startClimate(c: Context) {
        val sm = c.getSystemService(SensorManager::class.java) ?: return
        for ((type, name) in climate) {
            val s = sm.getDefaultSensor(type)
            if (s == null) {
                sensorsFound[name] = "absent"
                continue
            }
            // Lowercased vendor and name with runs of other characters replaced by "-": vendor "X
            // Corp" and name "Baro 2" give "x-corp-baro-2", capped at 48 chars below.
            val dev = ((s.vendor + " " + s.name).lowercase()).replace(Regex("[^a-z0-9]+"), "-").trim('-')
            sensorIds[name] = "android:${dev.take(48)}"
            sensorsFound[name] = "${sensorIds[name]} = ${s.vendor} ${s.name} (resolution ${s.resolution})"
            // normal sampling rate, batched up to 10 s
            runCatching { sm.registerListener(listener, s, SensorManager.SENSOR_DELAY_NORMAL, 10_000_000) }
        }
        // battery temperature is the device thermistor, named so it is
        // never read as air temperature
        sensorsFound["dev.temp_c"] = "battery thermistor (device temperature, not air)"
    }

    private fun deviceTemp(c: Context) {
        // Registering a null receiver for the sticky battery broadcast returns its last intent
        // without keeping a registration.
        val b = c.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return
        val t = b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 312 becomes 31.2.
        if (t != Int.MIN_VALUE) enc.observe(System.currentTimeMillis(), "dev.temp_c", t / 10.0)
    }

    // =============== window close ===============

    fun closeWindow(w: Long, area: AreaLocator.Area): String? {
        val c = app ?: return null
        // For w = 2, t = 1_800_000 and tClose = 2_699_999, the last millisecond of the window.
        val t = w * WINDOW_MS
        val tClose = (w + 1) * WINDOW_MS - 1
        // All encoder work happens under the lock; compression and file writes run afterwards
        // outside it.
        val (records, obs) = synchronized(lock) {
            if (!started) return null
            runCatching { deviceTemp(c) }
            // Any open speech span ends at window close.
            flushSpeech()
            for ((n, v) in sensorsFound) if (v == "absent") enc.gap(t, tClose, n, "sensor_absent")
            if (cellAbsent) enc.gap(t, tClose, "cell", "sensor_absent")
            val group = travelGroup(c)
            // crowd estimate from BLE density when BLE is the best foot-traffic source
            if (Capabilities.best("foot_traffic", group).cap == "ble") {
                enc.observe(tClose, "crowd.ble_estimate", enc.reported.keys.count { it.startsWith("ble:") }.toDouble(), mapOf("precision" to "low", "basis" to "ble_density"))
            }
            saveEnv(c, w)
            // Each near record becomes a pairing event at tClose; copies are taken before the map
            // is cleared.
            for ((k, p) in near) enc.obs(tClose, "flipper:$k", "pairing:flipper_near", mapOf("pair" to LinkedHashMap(p)))
            val pairs = near.values.map { LinkedHashMap(it) }
            near.clear()
            enc.endWindow(tClose, listOf("wifi", "ble", "flipper", "bird", "cell"))
            val sa = Telemetry.seatAccount(c)
            // best available provider for each capability across the travel group
            val sources = listOf("wifi_env", "foot_traffic", "location", "subghz", "pressure", "cell_coverage", "ble_density")
                .associateWith { cap ->
                    val b = Capabilities.best(cap, group)
                    mapOf("dev" to b.device, "cap" to b.cap, "precision" to b.precision)
                }
            val header = linkedMapOf(
                "s" to "hone.raw.hdr@1", "t" to RawFmt.rfc3339(WINDOW_MS * w),
                "win" to w, "dev" to Telemetry.deviceId(c), "owner" to (sa ?: ""),
                "cls" to "phone", "fw" to "1.18.2",
                "model" to "${Build.MANUFACTURER} ${Build.MODEL}",
                "sensors" to LinkedHashMap(sensorsFound), "sensor_ids" to LinkedHashMap(sensorIds), "paired" to pairs.ifEmpty { null },
                "caps" to phoneCaps.sorted(),
                "event_mode" to EventMode.active(c),
                "group" to group.map { d -> mapOf("dev" to d.id, "cls" to d.cls, "caps" to d.caps.sorted()) },
                "sources" to sources,
                "area" to area.toMap(), "deadbands" to RawFmt.DEADBANDS.mapValues { (_, v) -> if (v.rel > 0) mapOf("rel" to v.rel) else mapOf("abs" to v.abs) })
            // The header is always the first record, followed by the encoder's pending events.
            val records: List<Map<String, Any?>> = listOf(header) + enc.take()
            enc.loc = area.src
            // Throwing here aborts the close before full is cleared and before last_window is
            // stored.
            RawFmt.checkProv(records)?.let { throw IllegalStateException("raw record without provenance: ${RawFmt.json(it).take(120)}") }
            val obs = ArrayList(full); full.clear()
            val fileDay = utcDay(System.currentTimeMillis())
            // When the UTC day changes, a keyframe gives the next window a full state.
            if (fileDay != day) {
                day = fileDay
                enc.keyframe(System.currentTimeMillis(), "day")
            }
            // start reads this to find missed windows.
            prefs(c).edit().putLong("last_window", w).apply()
            Pair(records, obs)
        }

        // records already carry their header; store the window's events
        val jl = RawFmt.jsonl(records)
        val gz = gzip(jl)
        val sha = MessageDigest.getInstance("SHA-256").digest(gz).joinToString("") { "%02x".format(it) }
        val dir = qdir(c)
        dir.mkdirs()
        // The file stem is the window plus the first 16 hex chars of the digest of the compressed
        // bytes.
        val stem = "$w-${sha.take(16)}"
        // The compressed bytes appear under the final .gz name only after the rename from .tmp.
        val gzTmp = File(dir, "$stem.gz.tmp")
        gzTmp.writeBytes(gz)
        gzTmp.renameTo(File(dir, "$stem.gz"))
        // The sidecar holds the window, area cell and full digest.
        File(dir, "$stem.json").writeText(RawFmt.json(mapOf("window" to w, "cell" to area.cell, "sha256" to sha)))
        // Kept for shaFor until pruneShas removes it.
        prefs(c).edit().putString("sha_$w", sha).apply()
        // size statistics of the delta records against the full dump
        runCatching {
            val jlObs = RawFmt.jsonl(obs)
            val sizes = RawFmt.json(mapOf(
                "win" to w, "records" to records.size,
                "delta_gz" to gz.size, "delta_raw" to jl.size,
                "full_gz" to gzip(jlObs).size, "full_raw" to jlObs.size,
                "obs" to obs.size,
            ))
            File(c.filesDir, "hone-node/raw_sizes.jsonl").appendText(sizes + "\n")
            prefs(c).edit().putString("last_sizes", sizes).apply()
        }
        Log.i(TAG, "window $w: ${records.size} records, ${gz.size} B, area ${area.src}")
        return sha
    }

    /**
     * Returns an empty string when no digest is stored for the window.
     */
    fun shaFor(ctx: Context, w: Long) = prefs(ctx).getString("sha_$w", "") ?: ""
    fun lastSizes(ctx: Context): String? = prefs(ctx).getString("last_sizes", null)

    fun pruneShas(ctx: Context, nowW: Long) {
        val p = prefs(ctx); val e = p.edit()
        for (k in p.all.keys.filter { it.startsWith("sha_") }) {
            // A non-numeric suffix becomes 0 and is removed once nowW exceeds 3840.
            val w = k.removePrefix("sha_").toLongOrNull() ?: 0
            // 3840 windows of 15 minutes make 40 days.
            if (w < nowW - 3840) e.remove(k)
        }
        e.apply()
    }

    private fun gzip(b: ByteArray): ByteArray {
        val bos = ByteArrayOutputStream()
        // Closing the gzip stream through use writes its trailer before the bytes are taken.
        GZIPOutputStream(bos).use { it.write(b) }
        return bos.toByteArray()
    }

}
