/*
 * start launches a loop on an IO scope that calls tick every TICK_MS. tick rolls the window over
 * using IdKeys.window, completes and restarts the BLE scan, triggers Wi-Fi scans and keeps the
 * advert keyed to the current window. Wi-Fi results, BLE adverts, location fixes and Flipper
 * frames arrive on callbacks and add to the current Win under lock. When a window ends,
 * closeWindow writes its summary, fingerprint and router coverage to the SightingStore. Most paths
 * end in publish, which rebuilds the LiveCoverage flow. Until start runs, most callbacks return
 * early because app or win is null.
 */
package network.hone.app.sightings

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import network.hone.app.home.HomeState
import network.hone.app.raw.AreaLocator
import network.hone.app.raw.RawFmt
import network.hone.app.raw.RawRecorder
import network.hone.app.raw.TravelGroup
import network.hone.app.telemetry.Telemetry
import org.json.JSONArray
import org.json.JSONObject

/**
 * The node's sightings engine: Wi-Fi, BLE, cell and location scans feed the raw recorder and,
 * per 15-minute window, the sightings store (public summary, RSSI fingerprint, own-router
 * coverage), while this phone's window key is advertised and other phones' keys are sealed into
 * encrypted sightings.
 */
object SightingsEngine {
    private const val TAG = "HoneSight"
    /** One pass: a BLE scan completion and a cell poll; Wi-Fi every [WIFI_MS] (half that on screen). */
    private const val TICK_MS = 10_000L
    /**
     * Wi-Fi scan interval: tick uses 60 s normally and 30 s while uiVisible is set.
     */
    private const val WIFI_MS = 60_000L
    /** A fix older than this gives no cell to a sighting or frame. */
    private const val FIX_LIVE_MS = 10 * 60 * 1000L

    /**
     * Only publish builds a new LiveCoverage; stop copies the last one with running and
     * advertising off.
     */
    private val _live = MutableStateFlow(LiveCoverage())
    val live: StateFlow<LiveCoverage> = _live.asStateFlow()

    /** Set while the Sensors screen shows the live figures: Wi-Fi is scanned twice as often. */
    @Volatile var uiVisible = false
    /** BLE scan results received since the engine started. */
    @Volatile var crowdResults = 0L
        private set

    /**
     * Most useful recent fix, chosen by onFix. It is read without the lock, so it is volatile.
     */
    @Volatile private var fix: Location? = null
    /**
     * Created on the first start and kept through stop, so a later start reuses the same store.
     */
    @Volatile private var store: SightingStore? = null
    /**
     * Application context from start; the receivers and listeners drop events while it is null.
     */
    @Volatile private var app: Context? = null
    /**
     * Guards win, key, the BLE flags, idHalves, lastScan and the Wi-Fi counters across the tick
     * loop, the Wi-Fi receiver, and the BLE and location callbacks.
     */
    private val lock = Any()
    /**
     * The SupervisorJob keeps the scope usable after the tick job is cancelled, so a later start
     * can launch a new loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    /**
     * Accumulator for the window in progress; tick replaces it at each rollover.
     */
    private var win: Win? = null
    /**
     * Cached key. ensureAdvert reuses it while its window matches and derives a new one otherwise;
     * start and reloadIdentity null it to force a fresh derivation.
     */
    private var key: IdKeys.WindowKey? = null
    /**
     * Shown in the live figures. True when the key came from a hardware grant or the hide key,
     * false for the provisional seed derived from the seat key.
     */
    private var seedDerived = false
    /**
     * lastWifiMs paces the scans. wifiOk and wifiRefused count scan requests since the process
     * began, since start does not reset them.
     */
    private var lastWifiMs = 0L
    private var wifiOk = 0
    private var wifiRefused = 0
    /**
     * bleOn tells tick that a scan is running; bleSinceMs is when it started, used for the
     * window's scan time.
     */
    private var bleOn = false
    private var bleSinceMs = 0L
    /**
     * Raw results of the latest Wi-Fi scan; only publish reads them, for the strongest level and
     * the channel counts.
     */
    private var lastScan = emptyList<android.net.wifi.ScanResult>()
    // Legacy ID adverts come in two halves: sender/tag -> (pk[0..16), pk[16..32)).
    private val idHalves = HashMap<String, Array<ByteArray?>>()

    /**
     * Unlike liveFix, this returns the fix however old it is.
     */
    fun lastFix(): Location? = fix
    fun storeOrNull(): SightingStore? = store

    /** Everything observed in one window, summarised when it closes. */
    private class Win(val w: Long) {
        /**
         * Every RSSI reading per lowercased BSSID across the window's scans; closeWindow averages
         * them for the fingerprint and takes the maximum for router coverage.
         */
        val aps = HashMap<String, MutableList<Int>>()
        val band = HashMap<String, String>()
        val mobile = HashSet<String>()
        var scans = 0
        /**
         * Distinct BLE addresses heard in the window; bleMs adds up the completed scan time in
         * milliseconds.
         */
        val ble = HashSet<String>()
        var bleMs = 0L
        /**
         * Lids of other phones already sighted, so each key is sealed at most once per window.
         */
        val ids = HashSet<String>()
        val flippers = HashSet<String>()
        /**
         * The four groups are preset so the summary always lists them; onFlipperCommit adds any
         * other group name it receives.
         */
        val commits = linkedMapOf("subghz" to 0, "wifi" to 0, "tags" to 0, "ir" to 0)
        /**
         * Accuracy of every fix in the window, for the median; best keeps the fix with the
         * smallest accuracy radius.
         */
        val acc = ArrayList<Float>()
        var best: Location? = null
    }

    /**
     * Idempotent while the loop runs; a second call returns without registering anything again.
     */
    fun start(ctx: Context) {
        val c = ctx.applicationContext
        synchronized(lock) {
            if (job?.isActive == true) return
            app = c
            store = store ?: SightingStore(c)
            RawRecorder.start(c)
            // Starts a fresh window; a Win left over from before stop is replaced without being
            // closed.
            win = Win(IdKeys.window())
            key = null
            c.registerReceiver(wifiReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
            startLocation(c)
            // A failing tick is logged and reported, and the loop keeps going. The delay follows
            // each tick, so passes are TICK_MS plus the tick's own time apart.
            job = scope.launch {
                while (isActive) {
                    runCatching { tick(c, System.currentTimeMillis()) }
                        .onFailure { Log.e(TAG, "tick", it); Telemetry.error(c, "sightings tick", it) }
                    delay(TICK_MS)
                }
            }
        }
        Log.i(TAG, "sightings engine started")
    }

    /**
     * Stops the loop, the Wi-Fi receiver, location updates, the BLE scan and the advert. win,
     * store and app are kept.
     */
    fun stop(ctx: Context) {
        val c = ctx.applicationContext
        synchronized(lock) {
            job?.cancel(); job = null
            // unregisterReceiver throws when the receiver is not registered, for example on a stop
            // without a start.
            runCatching { c.unregisterReceiver(wifiReceiver) }
            runCatching { c.getSystemService(LocationManager::class.java)?.removeUpdates(locListener) }
            stopBle(c)
            IdAdvertiser.stop(c)
        }
        _live.value = _live.value.copy(running = false, advertising = false)
    }

    /** One pass of the engine at wall time [now]: closes the window once [now] is past it. */
    internal fun tick(c: Context, now: Long) {
        // Rollover, BLE, Wi-Fi and advert upkeep happen under the lock. The cell poll and publish
        // run after it.
        synchronized(lock) {
            val w = IdKeys.window(now)
            val cur = win ?: Win(w).also { win = it }
            // Only the window in progress is closed, even if several were skipped. With cur.w 100
            // and w 103, window 100 is closed and Win(103) begins; 101 and 102 get nothing.
            if (w > cur.w) {
                closeWindow(c, cur, w)
                win = Win(w)
            }
            bleCycle(c, now)
            // With lastWifiMs at 0 and uiVisible false, a scan fires at once and then again only
            // when now is at least 60 000 ms later.
            if (now - lastWifiMs >= if (uiVisible) WIFI_MS / 2 else WIFI_MS) scanWifi(c, now)
            ensureAdvert(c, w)
        }
        RawRecorder.pollCell()
        publish(c, now)
    }

    // ── Wi-Fi ────────────────────────────────────────────────────────────────
    private fun scanWifi(c: Context, now: Long) {
        // Stamped before the permission check, so a denial is recorded once per interval rather
        // than on every tick.
        lastWifiMs = now
        // Scan results carry location, so without it the window records a permission gap.
        if (!granted(c, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The recorded gap covers the whole interval just passed, from now minus WIFI_MS to
            // now.
            RawRecorder.wifiDenied(now - WIFI_MS, now); return
        }
        @Suppress("DEPRECATION")
        val started = runCatching { c.getSystemService(WifiManager::class.java)?.startScan() == true }.getOrDefault(false)
        if (started) wifiOk++ else wifiRefused++
    }

    private val wifiReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val c = app ?: return
            // Reads the current results on every scan broadcast, whichever app's scan triggered
            // it.
            val results = runCatching { c.getSystemService(WifiManager::class.java)?.scanResults }.getOrNull() ?: return
            onWifi(c, results)
        }
    }

    private fun onWifi(c: Context, results: List<android.net.wifi.ScanResult>) {
        Telemetry.wifiScan()
        RawRecorder.onWifiScan(results)
        val s = store
        // Read from preferences outside the lock.
        val pending = routerPending(c)
        synchronized(lock) {
            val cur = win ?: return
            lastScan = results
            cur.scans++
            for (r in results) {
                // Entries without a BSSID are skipped. Lowercasing makes the same access point
                // from different scans share one entry.
                val bssid = r.BSSID?.lowercase() ?: continue
                cur.aps.getOrPut(bssid) { ArrayList() } += r.level
                cur.band[bssid] = band(r.frequency)
                // A locally administered address (bit 1 of the first octet) is a phone hotspot.
                if ((bssid.take(2).toIntOrNull(16) ?: 0) and 0x02 != 0) cur.mobile += bssid
                // Router check: the label put into the network name registers that router.
                if (pending != null && s != null && (r.SSID ?: "").contains(pending)) {
                    s.registerRouter(tag(bssid), pending)
                    prefs(c).edit().remove("router_pending").apply()
                }
            }
        }
        publish(c, System.currentTimeMillis())
    }

    /**
     * 5180 MHz gives 5g and 5955 gives 6g; 5910, which falls between the ranges, gives other.
     */
    private fun band(f: Int) = when (f) {
        in 2400..2500 -> "2g"
        in 4900..5900 -> "5g"
        in 5925..7125 -> "6g"
        else -> "other"
    }

    /**
     * 2437 MHz gives (2437-2407)/5 = 6, 5180 gives 36 and 5955 gives 1; frequencies outside the
     * three ranges count as channel 0.
     */
    private fun channel(f: Int) = when (f) {
        in 2400..2500 -> (f - 2407) / 5
        in 4900..5900 -> (f - 5000) / 5
        in 5925..7125 -> (f - 5950) / 5
        else -> 0
    }

    /** Local tag of an access point, the key of the fingerprint and own-router tables. */
    private fun tag(bssid: String) = RawFmt.token("ap", bssid.lowercase())

    // ── BLE ──────────────────────────────────────────────────────────────────
    /** Each pass completes the running scan (its adverts go to the recorder) and starts the next. */
    @SuppressLint("MissingPermission")
    private fun bleCycle(c: Context, now: Long) {
        // Without the permission, every tick reports a failed scan pass to the recorder.
        if (!bleGranted(c)) {
            RawRecorder.onBleScanDone(false); return
        }
        // Completing the running scan stops it, adds its run time to the current Win and tells the
        // recorder the pass is done.
        if (bleOn) {
            stopBle(c)
            win?.let { it.bleMs += now - bleSinceMs }
            RawRecorder.onBleScanDone(true)
        }
        // With no adapter or scanner, bleOn stays false, so the next tick tries to start a scan
        // again.
        val scanner = c.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner ?: return
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build()
        // An unfiltered low-power scan. bleOn and bleSinceMs are set only when startScan does not
        // throw.
        runCatching { scanner.startScan(null, settings, bleCallback) }
            .onSuccess { bleOn = true; bleSinceMs = now }
            .onFailure { Log.w(TAG, "BLE scan", it) }
    }

    @SuppressLint("MissingPermission")
    private fun stopBle(c: Context) {
        // Does nothing when no scan is running, so stop and bleCycle can both call it.
        if (!bleOn) return
        runCatching { c.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner?.stopScan(bleCallback) }
        bleOn = false
    }

    private val bleCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) = onAdvert(result)
        override fun onBatchScanResults(results: MutableList<ScanResult>) = results.forEach { onAdvert(it) }
        override fun onScanFailed(errorCode: Int) {
            Log.w(TAG, "BLE scan failed: $errorCode")
            // Clearing bleOn lets the next tick start a scan without trying to stop the failed
            // one.
            synchronized(lock) { bleOn = false }
        }
    }

    private fun onAdvert(result: ScanResult) {
        val c = app ?: return
        val addr = result.device?.address ?: return
        // Counts every result, repeats included; the window's ble set counts distinct addresses.
        crowdResults++
        Telemetry.bleAdvert()
        RawRecorder.onBleAdvert(addr, result.rssi)
        synchronized(lock) { win?.ble?.add(addr) }
        // Only manufacturer data under IdAdvertiser.COMPANY can carry a window key.
        result.scanRecord?.getManufacturerSpecificData(IdAdvertiser.COMPANY)?.let { onIdFrame(c, addr, it, result.rssi) }
    }

    /** Another phone's window key: its sighting is sealed to that key and kept under its lid. */
    private fun onIdFrame(c: Context, addr: String, f: ByteArray, rssi: Int) {
        // Byte layout: 0 and 1 are the prefix, 2 the version, 3 and 5-6 identify a pair of halves,
        // 4 is the frame kind, and the payload starts at 7. Shorter or mismatching frames are
        // dropped.
        if (f.size < 7 || f[0] != IdAdvertiser.PREFIX[0] || f[1] != IdAdvertiser.PREFIX[1] || f[2] != IdAdvertiser.VERSION) return
        val body = f.copyOfRange(7, f.size)
        val pk = synchronized(lock) {
            // Kind 0x01 carries the whole 32-byte key. 0x02 carries the first 16 bytes and 0x12
            // the last 16, paired by address, bytes 5-6 and byte 3.
            when (f[4].toInt()) {
                0x01 -> body.takeIf { it.size == 32 }
                0x02, 0x12 -> {
                    val k = "$addr/${f.copyOfRange(5, 7).hex()}/${f[3]}"
                    val halves = idHalves.getOrPut(k) { arrayOfNulls(2) }
                    halves[if (f[4].toInt() == 0x02) 0 else 1] = body
                    // Above 256 entries the pending halves are all dropped. A pair already
                    // complete in the local array still joins below.
                    if (idHalves.size > 256) idHalves.clear()
                    val (a, b) = halves
                    // When both halves are 16 bytes they are joined into the 32-byte key and the
                    // entry is removed; otherwise the code waits for the other half.
                    if (a != null && b != null && a.size == 16 && b.size == 16) { idHalves.remove(k); a + b } else null
                }
                else -> null
            }
        } ?: return
        val lid = IdKeys.lid(pk).hex()
        val cur = synchronized(lock) {
            // This phone's own advert, heard back, is ignored.
            if (lid == key?.lid?.hex()) return
            val cur = win ?: return
            // One sighting per key and window.
            if (!cur.ids.add(lid)) return
            cur
        }
        val now = System.currentTimeMillis()
        val l = liveFix()
        // The point holds w (window), r (RSSI) and t (time). With a live fix it also holds c (fine
        // cell), cp (public cell) and a (accuracy in whole metres).
        val pt = JSONObject().put("w", cur.w).put("r", rssi).put("t", now)
        if (l != null) {
            pt.put("c", fineCell(l)).put("cp", Cells.cell(l.latitude, l.longitude, Cells.PUBLIC_RES)).put("a", l.accuracy.toInt())
        }
        runCatching {
            // The blob is sealed to the other phone's key and stored under its lid and window. A
            // failure is reported to telemetry, and the window still counts the lid as seen.
            val blob = IdKeys.seal(pk, "hone-sighting-v1", pt.toString().toByteArray(), IdKeys.lid(pk))
            store?.putEncSighting(lid, cur.w, blob, now)
        }.onFailure { Telemetry.error(c, "sighting seal", it) }
    }

    // ── location ─────────────────────────────────────────────────────────────
    @SuppressLint("MissingPermission")
    private fun startLocation(c: Context) {
        // Without coarse location no fixes arrive, which publish reports as unlocated windows.
        if (!granted(c, Manifest.permission.ACCESS_COARSE_LOCATION)) return
        val lm = c.getSystemService(LocationManager::class.java) ?: return
        // Every enabled provider except passive: its last known fix seeds fix, then it sends
        // updates every 30 s with no distance threshold on the main looper.
        for (p in lm.getProviders(true).filter { it != LocationManager.PASSIVE_PROVIDER }) {
            runCatching { lm.getLastKnownLocation(p)?.let { onFix(c, it) } }
            runCatching { lm.requestLocationUpdates(p, 30_000L, 0f, locListener, Looper.getMainLooper()) }
        }
    }

    private val locListener = LocationListener { l -> app?.let { onFix(it, l) } }

    private fun onFix(c: Context, l: Location) {
        val prev = fix
        // A coarser fix only replaces a better one once that is a minute old.
        if (prev == null || l.accuracy <= prev.accuracy || ageMs(prev) > 60_000) fix = l
        // TravelGroup and the window get every fix, whether or not it replaced fix.
        TravelGroup.onFix(c, l)
        synchronized(lock) {
            val cur = win ?: return
            cur.acc += l.accuracy
            if (cur.best.let { it == null || l.accuracy <= it.accuracy }) cur.best = l
        }
        publish(c, System.currentTimeMillis())
    }

    /**
     * Measured on the elapsed-realtime clock, so changes to the wall clock do not affect it.
     */
    private fun ageMs(l: Location) = (SystemClock.elapsedRealtimeNanos() - l.elapsedRealtimeNanos) / 1_000_000

    /**
     * A fix with a negative age or older than ten minutes gives null.
     */
    private fun liveFix(): Location? = fix?.takeIf { ageMs(it) in 0..FIX_LIVE_MS }

    /** The private cell: as fine as the fix's accuracy allows. */
    private fun fineCell(l: Location): String? =
        Cells.resFor(l.accuracy)?.let { Cells.cell(l.latitude, l.longitude, it) }

    /** The public cell: the private one, no finer than [Cells.PUBLIC_RES]. */
    private fun publicCell(l: Location): Pair<String, Int>? {
        // A null from resFor yields no cell. Otherwise the resolution is capped at PUBLIC_RES and
        // returned along with the cell.
        val res = minOf(Cells.resFor(l.accuracy) ?: return null, Cells.PUBLIC_RES)
        return Cells.cell(l.latitude, l.longitude, res)?.let { it to res }
    }

    // ── Flipper ──────────────────────────────────────────────────────────────
    /** A frame heard from a Flipper (announce or commit). */
    fun onFlipperFrame(devId: String, kind: String, rssi: Int) {
        Telemetry.flipperFrame()
        RawRecorder.onFlipperFrame(devId, rssi)
        // Before start there is no Win, so the frame is not counted and is filed under
        // IdKeys.window().
        val w = synchronized(lock) { win?.also { it.flippers += devId }?.w } ?: IdKeys.window()
        val l = liveFix()
        runCatching {
            // With no store nothing is kept; failures are swallowed.
            store?.putFlipperFrame(devId, kind, w, l?.let { Cells.cell(it.latitude, it.longitude, Cells.PUBLIC_RES) },
                l?.let { fineCell(it) }, l?.accuracy, rssi, System.currentTimeMillis())
        }
        app?.let { publish(it, System.currentTimeMillis()) }
    }

    /** A verified Flipper commit of [count] readings in [group]. */
    fun onFlipperCommit(group: String, count: Int) {
        // Adds to the group's running total for the current window; nothing is recorded while win
        // is null.
        synchronized(lock) { win?.commits?.let { it[group] = (it[group] ?: 0) + count } }
    }

    // ── identity ─────────────────────────────────────────────────────────────
    /** Re-reads this phone's key material (hide key, hardware grant) and re-advertises. */
    fun reloadIdentity() {
        // Does nothing before start, since app is null.
        val c = app ?: return
        synchronized(lock) {
            key = null
            IdAdvertiser.stop(c)
            ensureAdvert(c, IdKeys.window())
        }
        publish(c, System.currentTimeMillis())
    }

    private fun ensureAdvert(c: Context, w: Long) {
        // Reuses the cached key while it belongs to window w. Otherwise it derives and caches a
        // new one; if that fails it logs and skips the advert until a later call succeeds.
        val k = key?.takeIf { it.window == w } ?: runCatching { windowKey(c, w) }
            .onFailure { Log.w(TAG, "window key", it) }.getOrNull()?.also { key = it } ?: return
        IdAdvertiser.ensure(c, k)
    }

    /** The window key Find My derives for this phone: from its hardware grant, else its seed. */
    private fun windowKey(c: Context, w: Long): IdKeys.WindowKey {
        val self = RoleKeys.devicePub(c).hex()
        // Looks for a grant whose device equals this phone's public key in hex; a failed lookup
        // counts as no grant.
        val g = runCatching { HwKeys.granted(c).firstOrNull { it.device == self } }.getOrNull()
        // With a grant, the share key comes from its generation and the period of w, and
        // seedDerived is set to true.
        g?.let { HwKeys.shareKey(self, it.generation, IdKeys.period(w)) }?.let {
            seedDerived = true
            return IdKeys.windowKey(it, w)
        }
        // Without a grant, thisSeed yields the hide-key seed (derived true) or the provisional one
        // (false).
        val (seed, derived) = RoleKeys.thisSeed(c)
        seedDerived = derived
        return IdKeys.windowKeyFromSeed(seed, w)
    }

    // ── router check ─────────────────────────────────────────────────────────
    private fun prefs(c: Context) = c.getSharedPreferences("hone_sightings", Context.MODE_PRIVATE)
    /**
     * The pending label lives in preferences until a scan sees it; onWifi then removes it.
     */
    private fun routerPending(c: Context) = prefs(c).getString("router_pending", null)

    /** Starts a router check: returns the label to put in the router's network name. */
    fun beginRouterRegistration(): String {
        val r = SecureRandom()
        // Four picks from 31 characters, which leave out I, L, O, 0 and 1, give labels like
        // HONE-K7PX; there are 31^4 = 923 521 possible labels.
        val label = "HONE-" + (1..4).map { "ABCDEFGHJKMNPQRSTUVWXYZ23456789"[r.nextInt(31)] }.joinToString("")
        // The label is stored and published only once the engine has a context; it is returned
        // either way.
        app?.let { c ->
            prefs(c).edit().putString("router_pending", label).apply()
            publish(c, System.currentTimeMillis())
        }
        return label
    }

    // ── window close ─────────────────────────────────────────────────────────
    private fun closeWindow(c: Context, cur: Win, nowW: Long) {
        val best = cur.best
        // The area lookup gets the window's best fix and its provider, with fused used when the
        // provider is null.
        val area = AreaLocator.current(c, best?.let { it to (it.provider ?: "fused") })
        // A failure here is reported, and the store updates below still run.
        runCatching { RawRecorder.closeWindow(cur.w, area) }.onFailure { Telemetry.error(c, "raw window", it) }
        val s = store ?: return
        val pub = best?.let { publicCell(it) }
        val cellf = best?.let { fineCell(it) }
        // A summary is written only if the window saw a Wi-Fi scan, a BLE device, a fix or a
        // Flipper.
        if (cur.scans > 0 || cur.ble.isNotEmpty() || best != null || cur.flippers.isNotEmpty()) {
            val j = summary(c, cur, pub?.second)
            // With no public cell, the AreaLocator's cell, inference flag, source and age go into
            // the summary, which is filed under unlocated.
            if (pub == null) {
                j.put("area_cell", area.cell).put("loc_inferred", area.inferred).put("loc_src", area.src)
                area.ageS?.let { j.put("loc_age_s", it) }
            }
            s.putSummary(pub?.first ?: "unlocated", cur.w, j.toString(), true)
        }
        // The fingerprint and router coverage need a fine cell; unlocated windows skip both.
        if (cellf != null) {
            // Each access point's readings are averaged under its tag: readings of -60 and -70
            // give -65.
            val avg = cur.aps.mapKeys { tag(it.key) }.mapValues { it.value.average().toInt() }
            if (avg.isNotEmpty()) s.addFingerprint(cellf, avg)
            val own = s.ownRouterTags()
            // An own router's coverage: its strongest signal in this cell and window.
            for ((bssid, levels) in cur.aps) tag(bssid).takeIf { it in own }?.let { s.putRouterCoverage(it, cur.w, cellf, levels.max()) }
        }
        // The store, recorded shas and travel group are pruned against the new window number.
        s.prune(nowW)
        RawRecorder.pruneShas(c, nowW)
        TravelGroup.prune(c)
    }

    private fun summary(c: Context, cur: Win, res: Int?): JSONObject {
        // The per-AP averages are sorted so the median can be read by index.
        val avg = cur.aps.values.map { it.average() }.sorted()
        val hist = IntArray(7)
        // Buckets: below -90, then 10 dB steps up to -40 and above.
        avg.forEach { v -> hist[listOf(-90, -80, -70, -60, -50, -40).count { v >= it }]++ }
        val wifi = JSONObject().put("ap_count", cur.aps.size).put("scans", cur.scans)
            .put("by_band", JSONObject(listOf("2g", "5g", "6g").associateWith { b -> cur.band.values.count { it == b } }))
            .put("rssi_hist", JSONArray(hist.toList()))
        // rssi_p50 takes index size/2, the upper middle for even counts: with four APs that is
        // index 2. rssi_max is the strongest single reading, not an average.
        if (avg.isNotEmpty()) wifi.put("rssi_p50", avg[avg.size / 2].toInt()).put("rssi_max", cur.aps.values.maxOf { it.max() })
        val accs = cur.acc.sorted()
        val best = cur.best
        // org.json drops a key put with null, so res and acc_m_p50 are left out when there is no
        // cell or no fix.
        return JSONObject().put("window", cur.w).put("res", res)
            .put("wifi", wifi)
            .put("ble", JSONObject().put("crowd", cur.ble.size).put("scan_s", cur.bleMs / 1000))
            .put("hone", JSONObject().put("devices", cur.ids.size + cur.flippers.size))
            .put("mobile_ap", cur.mobile.size)
            .put("flipper", JSONObject(cur.commits))
            .put("loc", JSONObject().put("samples", accs.size).put("acc_m_p50", accs.getOrNull(accs.size / 2)?.toInt()))
            .put("at_home", runCatching { HomeState.atHome(c, best?.latitude, best?.longitude, best?.accuracy ?: 0f) }.getOrDefault(false))
    }

    // ── live figures ─────────────────────────────────────────────────────────
    private fun granted(c: Context, p: String) = c.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    /**
     * From API 31 BLE scans need BLUETOOTH_SCAN; earlier versions need fine location.
     */
    private fun bleGranted(c: Context) = granted(c,
        if (Build.VERSION.SDK_INT >= 31) Manifest.permission.BLUETOOTH_SCAN else Manifest.permission.ACCESS_FINE_LOCATION)

    private fun publish(c: Context, now: Long) {
        val s = store
        // Store counts, band support and the fix are read outside the lock; only the window fields
        // are read under it.
        val counts = runCatching { s?.summaryCounts() }.getOrNull()
        val wm = c.getSystemService(WifiManager::class.java)
        // 2g is always listed; 5g and 6g appear only when WifiManager reports them, and 6g only
        // from API 30.
        val bands = buildList {
            add("2g")
            if (runCatching { wm?.is5GHzBandSupported == true }.getOrDefault(false)) add("5g")
            if (Build.VERSION.SDK_INT >= 30 && runCatching { wm?.is6GHzBandSupported == true }.getOrDefault(false)) add("6g")
        }
        // Without coarse location only that issue is given. Otherwise, from API 29, a missing
        // background grant adds the while-open note.
        val issues = buildList {
            if (!granted(c, Manifest.permission.ACCESS_COARSE_LOCATION)) add("no location permission: windows stay unlocated")
            else if (Build.VERSION.SDK_INT >= 29 && !granted(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                add("location only while HONE is open")
            if (!bleGranted(c)) add("no Bluetooth scan permission")
            if (!Cells.available()) add("no H3 library: cells unavailable")
            IdAdvertiser.lastError.takeIf { it.isNotEmpty() }?.let { add(it) }
        }
        val l = liveFix()
        val pub = l?.let { publicCell(it) }
        val fp = runCatching { s?.fingerprintCells() }.getOrNull() ?: 0
        synchronized(lock) {
            // Nothing is published before the first start creates a window.
            val cur = win ?: return
            // windowEndsMs is the start of window cur.w + 1; lidPrefix is the first 8 hex
            // characters of the lid, or empty with no key.
            _live.value = LiveCoverage(
                running = job?.isActive == true,
                window = cur.w, windowEndsMs = IdKeys.windowStartMs(cur.w + 1),
                cell = pub?.first, cellRes = pub?.second,
                locAccM = l?.accuracy, locAgeS = l?.let { ageMs(it) / 1000 }, locSrc = l?.provider ?: "",
                apCount = cur.aps.size,
                apByBand = cur.band.values.groupingBy { it }.eachCount(),
                apStrongest = lastScan.maxOfOrNull { it.level },
                apChannels = lastScan.groupingBy { channel(it.frequency) }.eachCount(),
                bandsSupported = bands,
                bleCrowd = cur.ble.size, honeDevices = cur.ids.size + cur.flippers.size, mobileAps = cur.mobile.size,
                wifiScansOk = wifiOk, wifiScansRefused = wifiRefused,
                wifiThrottled = if (Build.VERSION.SDK_INT >= 30) runCatching { wm?.isScanThrottleEnabled }.getOrNull() else null,
                lidPrefix = key?.lid?.hex()?.take(8) ?: "",
                advertising = IdAdvertiser.advertising, advertMode = IdAdvertiser.mode,
                seedDerived = seedDerived, issues = issues,
                summariesStored = counts?.first ?: 0, summariesQueued = counts?.second ?: 0,
                fingerprintCells = fp, routerPending = routerPending(c),
            )
        }
    }
}
