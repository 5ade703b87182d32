/*
 * Builds a nested status report of the device's sensors, permissions, network, battery, upload
 * queues, bird data and stations, then posts it signed to a telemetry endpoint. maybeSend is the
 * entry point. It calls build on every call and encodes the compact `state` sub-map canonically.
 * It then compares the encoded state and the clock against the last post the server answered to
 * decide whether to send. The two volatile fields hold that last time and state, and they change
 * only inside the synchronized maybeSend. birdsCounts feeds build three counts read from local
 * files and preferences.
 */
package network.hone.app.telemetry

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.io.File
import network.hone.app.account.AccountStore
import network.hone.app.birds.BirdsSync
import network.hone.app.birds.Catches
import network.hone.app.data.HoneAnnounceScanner
import network.hone.app.raw.RawRecorder
import network.hone.app.raw.RawUploader
import network.hone.app.service.NodeService
import network.hone.app.sightings.Cells
import network.hone.app.sightings.SightingsEngine
import network.hone.app.sound.SoundSensing
import network.hone.app.station.StationChain
import network.hone.app.station.StationService
import network.hone.app.station.StationStore
import network.hone.app.station.Stations
import org.json.JSONObject

/**
 * The state block (`kind: device_status`).
 *
 * Sent as a periodic heartbeat and whenever the compact `state` map changes.
 * The body is signed with the account key (or the seat account when no
 * account is set on this device).
 */
object DeviceStatus {
    /**
     * Endpoint that receives the signed status body through Telemetry.post.
     */
    const val URL = "https://telemetry.example/api/devices/status"

    /** Heartbeat period. */
    const val PERIOD_MS = 15 * 60 * 1000L

    /** Floor between two reports, even when state changed. */
    private const val MIN_GAP_MS = 60_000L

    private const val TAG = "HoneStatus"

    /**
     * Wall-clock time of the last post that got any server answer. It starts at 0, so the first
     * call is always due.
     */
    @Volatile private var lastSentMs = 0L
    /**
     * Canonical encoding of the `state` map at the last answered post. It starts empty, so the
     * first built state also counts as changed.
     */
    @Volatile private var lastState = ""

    /**
     * Decide and send.  Sends when the period is due (or [force] is set), or when
     * the state has changed and the minimum gap has passed.
     */
    @Synchronized
    fun maybeSend(ctx: Context, force: Boolean = false) {
        // One timestamp is used both for the report's ages and for the gating below, so they
        // agree.
        val now = System.currentTimeMillis()
        // A failure anywhere in assembly is reported and the call ends without touching lastSentMs
        // or lastState, so the next call builds again.
        val body = runCatching { build(ctx, now) }.getOrElse { e ->
            Telemetry.error(ctx, "status build", e); return
        }
        // Canonical.encode turns the ordered state map into a string, so any changed value
        // registers as a change. That includes a station's entry, since the `stations` list is
        // part of the map.
        val state = Canonical.encode(body["state"])
        // Example: with PERIOD_MS at 900,000 ms, a post answered at t=0 makes the next call due
        // from t=900,000 onward, whether or not the state changed.
        val due = force || now - lastSentMs >= PERIOD_MS
        // Example: the state changes 30 s after an answered post, which is inside the 60 s floor,
        // so nothing is sent. A call at 90 s still sees the difference and sends.
        val changed = state != lastState && now - lastSentMs >= MIN_GAP_MS
        if (!due && !changed) return

        // The seat account is used only when no account is set. Without either, the call is
        // skipped without advancing, so every later call retries.
        val account = Telemetry.account(ctx) ?: Telemetry.seatAccount(ctx)
        if (account == null) {
            Telemetry.skipped(ctx, "status", "no account on this device"); return
        }

        // Adds the account to a new map without changing the built body. The signature therefore
        // covers the account as well.
        val full = body + ("account" to account)
        val signed = runCatching { Telemetry.signedBody(ctx, account, full) }
            .getOrElse { e -> Telemetry.error(ctx, "status sign", e); return }
        // A null response is treated as offline below. Any non-null response is a server answer,
        // whatever its status.
        val resp = Telemetry.post(URL, signed)
        if (resp == null) {
            Telemetry.upload(ctx, "status", false, "offline")
        } else {
            // Only 2xx counts as a successful upload. Other codes are recorded with at most 120
            // characters of the response body.
            if (resp.code in 200..299) {
                Telemetry.upload(ctx, "status", true)
            } else {
                Telemetry.upload(ctx, "status", false, "HTTP ${resp.code} ${resp.body.take(120)}")
            }
            // Advance on any server answer, even an HTTP error; when offline nothing
            // is advanced, so the next call tries again.
            lastSentMs = now
            lastState = state
        }
        // Logs "offline" when there was no response.
        Log.i(TAG, "status -> ${resp?.code ?: "offline"}")
    }

    // ── assembly ───────────────────────────────────────────────────────────

    private fun granted(ctx: Context, p: String) =
        ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    /** Seconds since [ms], or null when [ms] was never set. */
    private fun ageS(ms: Long, now: Long): Long? = if (ms <= 0L) null else (now - ms) / 1000

    /**
     * Assembles the whole report as ordered maps, so key order stays stable for canonical
     * encoding. It runs on every maybeSend call, even when nothing ends up being sent, because the
     * state must be compared. Many sub-sections swallow failures with runCatching and fall back to
     * null, zero or false rather than failing the build.
     */
    fun build(ctx: Context, now: Long): Map<String, Any?> {
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // API 28 and later expose the long version code. Older releases only have the int field,
        // which is widened here.
        val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()

        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // A missing manager or a failed query both give null, which is reported as network "none".
        val net = runCatching { cm?.getNetworkCapabilities(cm.activeNetwork) }.getOrNull()
        // The first matching transport wins. A network that lists both wifi and VPN transports is
        // reported as "wifi".
        val netKind = when {
            net == null -> "none"
            net.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            net.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            net.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            net.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            else -> "other"
        }

        val fix = SightingsEngine.lastFix()
        // The age comes from elapsed-realtime nanoseconds, so wall-clock changes do not affect it.
        // Example: a 90,000,000,000 ns difference gives 90 s.
        val fixAgeS = fix?.let { (SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos) / 1_000_000_000L }
        // Reported only when the fix is less than an hour old.
        val cell = fix?.takeIf { (fixAgeS ?: Long.MAX_VALUE) < 3600 }
            ?.let { Cells.cell(it.latitude, it.longitude, 7) }

        // Sound.
        val live = SoundSensing.live.value
        // Sound is reported as running only when it is enabled, the mic permission is granted and
        // the live feed is listening or in a waiting or listening status.
        val soundOn = SoundSensing.isEnabled(ctx)
        val mic = granted(ctx, Manifest.permission.RECORD_AUDIO)
        val sound = soundOn && mic && (live.listening ||
            live.status == "waiting" || live.status == "listening")

        // On API 31 and later scanning needs BLUETOOTH_SCAN. Earlier releases gate scanning on
        // fine location.
        val btPerm = if (Build.VERSION.SDK_INT >= 31)
            granted(ctx, Manifest.permission.BLUETOOTH_SCAN) else granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        val bleOn = runCatching {
            ctx.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true
        }.getOrDefault(false)

        val meshDevices = HoneAnnounceScanner.devices.value.values
        // Newest lastSeenMs across the announced devices. With no devices it is 0, which later
        // reads as never seen.
        val flipperLast = meshDevices.maxOfOrNull { it.lastSeenMs } ?: 0L
        val flipperRecentMs = 5 * 60 * 1000L

        // A null receiver returns the sticky battery broadcast without registering anything. The
        // -1, 100 and 0 fallbacks cover a null intent.
        val batt = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = batt?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batt?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val plugged = batt?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        val charging = plugged != 0
        // Integer percentage. Example: level 3 on scale 5 gives 60. A negative level or a zero
        // scale yields null.
        val pct = if (level >= 0 && scale > 0) level * 100 / scale else null

        // True only when the power manager exists and reports this package as exempt.
        val optIgnored = (ctx.getSystemService(PowerManager::class.java))
            ?.isIgnoringBatteryOptimizations(ctx.packageName) == true

        // Permissions that do not exist on the running API level are reported as granted. Examples
        // are background location below 29, advertise below 31 and notifications below 33.
        val perms = linkedMapOf(
            "location_fine" to granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION),
            "location_background" to (Build.VERSION.SDK_INT < 29 ||
                granted(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION)),
            "record_audio" to mic,
            "bluetooth_scan" to btPerm,
            "bluetooth_advertise" to (Build.VERSION.SDK_INT < 31 ||
                granted(ctx, Manifest.permission.BLUETOOTH_ADVERTISE)),
            "notifications" to (Build.VERSION.SDK_INT < 33 ||
                granted(ctx, Manifest.permission.POST_NOTIFICATIONS)),
            "camera" to granted(ctx, Manifest.permission.CAMERA),
        )

        // Telemetry.account here may be null. postingState takes it as given, without the seat
        // fallback used in maybeSend.
        val account = Telemetry.account(ctx)
        val postingState = Telemetry.postingState(ctx, account)

        // Coverage summaries stored locally and how many are still queued.
        val counts = runCatching { SightingsEngine.storeOrNull()?.summaryCounts() }.getOrNull()
        // A missing store or a failed query reports zero summaries and zero queued.
        val summaries = counts?.first ?: 0
        val queued = counts?.second ?: 0

        val birds = birdsCounts(ctx, now)

        // Whether the node URL configured for the sensor is an https address.
        val nodeUrlPublic = runCatching {
            // A missing or unreadable settings file, or a missing key, gives an empty string, so
            // the flag is false.
            JSONObject(File(ctx.filesDir, "hone-node/sensor_settings.json").readText())
                .optString("node_url", "")
        }.getOrDefault("").startsWith("https://")

        // One "id:running:reachable" entry per configured station.
        val stationStates = StationStore.list(ctx).map { s ->
            val live = Stations.live.value[s.id]
            "${s.id.take(6)}:${live?.running == true}:${live?.reachable}"
        }

        // The fields that decide early reports. Fix freshness here uses ten minutes, and the
        // flipper flag uses the five-minute window. The 9999 fallback only applies when there is
        // no fix, and that case is already false.
        val state = linkedMapOf<String, Any?>(
            "sound" to soundOn,
            "mic" to mic,
            "perch" to sound,
            "gps" to (fix != null && (fixAgeS ?: 9999) < 10 * 60),
            "ble" to (bleOn && btPerm),
            "flipper" to (flipperLast > 0L && now - flipperLast < flipperRecentMs),
            "net" to netKind,
            "charging" to charging,
            "opt_exempt" to optIgnored,
            // The posting identity, not the account.
            "posting" to postingState,
            "perms" to perms,
            "service" to (Telemetry.serviceStartedMs > 0),
            "stations" to stationStates,
        )

        // The full body. Only `state` affects gating; everything else rides along on whatever post
        // is sent.
        return linkedMapOf(
            "v" to 1,
            "kind" to "device_status",
            "ts" to now / 1000,
            "device" to Telemetry.deviceId(ctx),
            "seat_pub" to Telemetry.seatPub(ctx),
            "seat_account" to Telemetry.seatAccount(ctx),
            // The phone has no operator-set name, so the device model stands in.
            "label" to Build.MODEL,
            "app" to mapOf(
                "version_code" to code,
                "version_name" to info.versionName,
                "commit" to "f3a4fb50",
                "package" to ctx.packageName,
            ),
            "uptime_s" to (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()) / 1000,
            "service_uptime_s" to ageS(Telemetry.serviceStartedMs, now),
            "android" to Build.VERSION.SDK_INT,
            "net" to linkedMapOf(
                "type" to netKind,
                "validated" to (net?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true),
                "metered" to (net != null && !net.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)),
            ),
            "cell7" to cell,
            "sensors" to linkedMapOf(
                "sound" to linkedMapOf(
                    "enabled" to soundOn,
                    "mic_permission" to mic,
                    "listening" to live.listening,
                    "status" to live.status.take(80),
                    "last_event_s" to ageS(Telemetry.birdLastMs, now),
                    "detections_session" to Telemetry.birdDetections.get(),
                    "mic" to live.mic,
                    "silenced_frames" to live.silencedFrames,
                    // How often another app's claim on the microphone has stopped the feed.
                    "other_app_pauses" to live.otherAppPauses,
                    "battery_pct" to live.batteryPct,
                    // Whether the service actually took the microphone's foreground-service type.
                    "fgs_types" to NodeService.fgsTypes,
                    "fgs_microphone" to (NodeService.fgsTypes and
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE != 0),
                    "publish_tiered" to BirdsSync.tiered(ctx),
                    "encounters" to runCatching { Catches.stats(ctx) }.getOrDefault(emptyMap()),
                ),
                "perch" to linkedMapOf(
                    "running" to sound,
                ),
                "gps" to linkedMapOf(
                    "fix_age_s" to fixAgeS,
                    "acc_m" to fix?.accuracy?.toInt(),
                    // Same value as `perms.location_fine`.
                    "permission" to perms["location_fine"],
                ),
                "ble" to linkedMapOf(
                    "on" to bleOn,
                    "permission" to btPerm,
                    "adverts" to SightingsEngine.crowdResults,
                    "last_event_s" to ageS(Telemetry.bleLastMs, now),
                ),
                "wifi" to linkedMapOf(
                    "scans" to Telemetry.wifiScans.get(),
                    "last_event_s" to ageS(Telemetry.wifiLastMs, now),
                ),
                "flipper" to linkedMapOf(
                    // Devices seen in the last ten minutes.
                    "devices" to meshDevices.count { now - it.lastSeenMs < 10 * 60 * 1000 },
                    "known" to meshDevices.size,
                    "last_seen_s" to ageS(flipperLast, now),
                    "frames" to Telemetry.flipperFrames.get(),
                    "last_frame_s" to ageS(Telemetry.flipperLastMs, now),
                    "commits_relayed" to meshDevices.sumOf { it.relayed },
                    "commits_pending_chain" to meshDevices.sumOf { it.queued },
                    "index_pending" to FlipperPublisher.pending(ctx),
                    "index" to Telemetry.uploadStats(ctx, "flipper", now),
                ),
            ),
            "birds" to linkedMapOf(
                "detections_today" to birds.first,
                "windows_pending" to birds.second,
                "photos_queued" to birds.third,
                "sightings" to Telemetry.uploadStats(ctx, "birds", now),
                "photos" to Telemetry.uploadStats(ctx, "photos", now),
            ),
            "coverage" to linkedMapOf(
                "summaries" to summaries,
                "queued" to queued,
                "chain" to Telemetry.uploadStats(ctx, "summary", now),
                "map" to Telemetry.uploadStats(ctx, "coverage_map", now),
                "usefulness" to CoverageSubmitter.usefulness(ctx),
                "raw" to linkedMapOf(
                    "queued" to RawUploader.queued(ctx),
                    "upload" to Telemetry.uploadStats(ctx, "raw", now),
                    "last_sizes" to RawRecorder.lastSizes(ctx),
                ),
            ),
            // What the phone has said to the chain, and whether it was accepted.
            "chain" to linkedMapOf(
                "sensor_accepted" to Telemetry.sensorAccepted.get(),
                "sensor_rejected" to Telemetry.sensorRejected.get(),
                "sensor_last_error" to Telemetry.sensorLastError.take(120).ifEmpty { null },
                "node_url_public" to nodeUrlPublic,
            ),
            "posting_key" to postingState,
            "stations" to StationStore.list(ctx).map { s ->
                val live = Stations.live.value[s.id]
                // Stations with no live entry report zeros, false or null rather than being
                // omitted.
                linkedMapOf(
                    "id" to s.id,
                    "tier" to s.tier,
                    "codec" to s.codec,
                    "rate" to s.rate,
                    "enabled" to s.enabled,
                    "has_cell" to (s.cell != null),
                    "running" to (live?.running ?: false),
                    "reachable" to live?.reachable,
                    "frames" to (live?.frames ?: 0L),
                    "birds" to (live?.birds ?: 0L),
                    "speech_dropped" to (live?.speechDropped ?: 0L),
                    "busy_dropped" to (live?.busyDropped ?: 0L),
                    "kbps" to (live?.kbps ?: 0),
                    "last_frame_s" to ageS(live?.lastFrameMs ?: 0L, now),
                    "last_error" to live?.lastError,
                )
            },
            "station_conditions" to linkedMapOf(
                "charging" to StationService.charging(ctx),
                "wifi" to StationService.onWifi(ctx),
            ),
            "station_chain_gate" to StationChain.state(ctx),
            "station_uploads" to Telemetry.uploadStats(ctx, "stations", now),
            // The app account, not the posting identity above.
            "app_account" to linkedMapOf(
                "signed_in" to AccountStore.signedIn(ctx),
                "verified" to AccountStore.verified(ctx),
                "referrer" to AccountStore.referrer(ctx),
            ),
            "battery" to linkedMapOf(
                "pct" to pct,
                "charging" to charging,
                "optimization_exempt" to optIgnored,
            ),
            "permissions" to perms,
            "last_crash" to Telemetry.lastCrash(ctx, now),
            "last_error" to Telemetry.lastError(ctx, now),
            "status_uploads" to Telemetry.uploadStats(ctx, "status", now),
            // Small and flat; changes here trigger an early report.
            "state" to state,
        )
    }

    /** Detections written today, bird windows not yet sent, and photos still queued. */
    private fun birdsCounts(ctx: Context, now: Long): Triple<Int, Long, Int> {
        // Counted from the detector's own file, skipped when the file is too large.
        val jsonl = File(ctx.filesDir, "hone-node/sound/detections.jsonl")
        // Milliseconds per day.
        val dayMs = 86_400_000L
        // Rounds down to midnight UTC of the current epoch day. Example: now 1,000,000,000,000
        // gives 999,993,600,000.
        val today = now - (now % dayMs)
        var detectionsToday = 0
        // Files of 8,000,000 bytes or more are not read, and the count stays 0. A read failure
        // keeps whatever was counted before it.
        if (jsonl.exists() && jsonl.length() < 8_000_000) runCatching {
            jsonl.forEachLine { line ->
                val t = line.indexOf("\"t\":")
                if (t >= 0) {
                    // Takes the digits right after the `"t":` key and compares them with today's
                    // start in milliseconds. Example: `"t":1700000000000,` yields 1700000000000. A
                    // space after the colon yields no digits, and that line is not counted.
                    val v = line.substring(t + 4).takeWhile { it.isDigit() }.toLongOrNull()
                    if (v != null && v >= today) detectionsToday++
                }
            }
        }

        // How far upload has fallen behind, read off the clock and the sent watermark.
        val watermark = ctx.getSharedPreferences("hone_birds", Context.MODE_PRIVATE)
            .getLong("sent_window", -1L)
        // Windows are 900,000 ms long, that is 15 minutes. Example: current window index 1000 and
        // watermark 995 give 1000 − 1 − 995 = 4 completed windows not yet sent. A watermark that
        // was never stored gives 0.
        val windowsPending = if (watermark < 0) 0L
            else ((now / 900_000L) - 1 - watermark).coerceAtLeast(0)

        var photos = 0
        // Each entry under the photos folder is treated as a day directory. A missing folder, or
        // an entry that is not a directory, lists as null and is skipped.
        for (day in File(ctx.filesDir, "birds/photos").listFiles() ?: emptyArray()) {
            for (f in day.listFiles { x -> x.extension == "json" } ?: emptyArray()) {
                if (runCatching { JSONObject(f.readText()).optString("status") == "queued" }
                        .getOrDefault(false)) photos++
            }
        }
        // Unparseable photo metadata is counted as not queued.
        return Triple(detectionsToday, windowsPending, photos)
    }
}
