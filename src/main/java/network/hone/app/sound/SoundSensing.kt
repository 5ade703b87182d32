/*
 * Runs a background microphone loop that records bursts of 5-second frames, scores each with the
 * Perch model, drops frames that sound like human speech, and folds the rest into 15-minute
 * windows of noise levels and species counts. start launches loop on a shared coroutine scope.
 * loop calls record and then processFrame, and it calls closeWindow whenever the wall-clock window
 * index changes. closeWindow appends a JSON report to a file and to the pending queue, which
 * drainReports empties. Each step publishes its state through live. stop cancels the job, and the
 * cancellation checks keep later writes from overwriting its "off". Playback pause and resume bump
 * pauseEpoch so that frames overlapping a reference call are discarded.
 */
package network.hone.app.sound

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.BatteryManager
import android.os.Build
import android.util.Log

import java.security.MessageDigest

import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import network.hone.app.birds.Energy
import network.hone.app.birds.Range
import network.hone.app.engage.Engagement
import network.hone.app.home.HomeState
import network.hone.app.raw.RawRecorder
import network.hone.app.service.NodeService
import network.hone.app.sightings.Cells
import network.hone.app.telemetry.Telemetry

import org.json.JSONObject

object SoundSensing {
    /**
     * isEnabled needs the stored notice_version to be at least this value, so raising it turns
     * sensing off until acceptNoticeAndEnable runs again.
     */
    const val NOTICE_VERSION = 1

    val NOTICE = """
        Check your local laws before turning on Sound sensing.

        Sound sensing (bird check and ambient noise) uses your microphone and listens regularly in the background.

        We built it to discard human speech: voices are detected and dropped on your phone, and no audio is stored or sent. Only noise levels and species leave the device.

        You can verify this yourself. The code is open source:
        $CODE_URL

        Some places restrict recording, even when no voice is kept. You are responsible for checking the law where you use HONE.
    """.trimIndent()

    const val CODE_URL =
        "https://git.example/hone/tree/main/clients/hone-android-native/app/src/main/java/network/hone/app/sound"
    private const val PREFS = "hone_sound"
    private const val TAG = "HoneSound"
    /**
     * Two frames per burst, or six when the device is charging or in focus mode.
     */
    private const val FRAMES_PER_BURST = 2
    /**
     * Window index is epoch milliseconds divided by this value, so each report covers 15 minutes;
     * for example, 1_800_000 ms falls in window 2.
     */
    private const val WINDOW_MS = 900_000L
    /**
     * Below this percentage and off power, the loop records nothing and checks again every 60 s.
     */
    const val LOW_BATTERY_PCT = 15
    /**
     * A species must score at least this to enter the window counts and the logs; the focus list
     * uses a lower bar of 0.30.
     */
    const val SPECIES_MIN = 0.50f
    /**
     * Return codes of record: a full frame, a failed or short read, or a capture that Android
     * reports as silenced.
     */
    private const val REC_OK = 0
    private const val REC_FAIL = 1
    private const val REC_SILENCED = 2
    /**
     * The wait is measured from the burst's start, so a long burst shortens the idle gap that
     * follows.
     */
    private const val BURST_EVERY_MS = 60_000L

    /**
     * SHA-256 of the report's serialized JSON text as 64 lowercase hex digits, so it depends on
     * the exact text toString produces.
     */
    fun reportHash(r: JSONObject): String =
        MessageDigest.getInstance("SHA-256").digest(r.toString().toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Both the flag and an accepted notice are needed; disable clears only the flag, so the
     * acceptance persists.
     */
    fun isEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("enabled", false) &&
            prefs(ctx).getInt("notice_version", 0) >= NOTICE_VERSION

    fun hasMic(ctx: Context): Boolean =
        ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Both deadlines are in epoch ms; focus is on while either lies in the future, which triples
     * the frames, skips the wait between bursts and fills the live focus list.
     */
    @Volatile private var focusUntilMs = 0L
    @Volatile var paidFocusUntilMs = 0L
    fun getFocusUntilMs(): Long = focusUntilMs
    fun setFocusUntilMs(value: Long) { focusUntilMs = value }
    private fun focused(): Boolean {
        val t = System.currentTimeMillis()
        return t < focusUntilMs || t < paidFocusUntilMs
    }

    /**
     * The single published state; every update is a read-copy-write of the current value.
     */
    private val _live = MutableStateFlow(SoundLive())
    val live: StateFlow<SoundLive> = _live.asStateFlow()
    private val pending = ArrayDeque<JSONObject>()
    private var job: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Cached only after Perch builds without error, so a missing model is tried again on the next
     * start.
     */
    private var perch: Perch? = null

    /**
     * apply updates the in-memory preferences at once, so the isEnabled check inside start already
     * sees the accepted notice.
     */
    fun acceptNoticeAndEnable(ctx: Context) {
        prefs(ctx).edit()
            .putInt("notice_version", NOTICE_VERSION)
            .putLong("notice_accepted_ms", System.currentTimeMillis())
            .putBoolean("enabled", true)
            .apply()
        start(ctx)
    }

    fun disable(ctx: Context) {
        prefs(ctx).edit().putBoolean("enabled", false).apply()
        stop()
    }

    @Volatile private var appCtx: Context? = null

    /**
     * The application context is kept for processFrame and logDetections, which have no context
     * parameter of their own.
     */
    fun start(ctx: Context) {
        val app = ctx.applicationContext
        appCtx = app
        if (!isEnabled(app)) { _live.value = SoundLive(enabled = false); return }
        // Only one loop runs; a second start while it is active does nothing.
        if (job?.isActive == true) return
        _live.value = _live.value.copy(enabled = true, status = "starting…")
        job = scope.launch {
            // runCatching also catches the CancellationException that cancel raises, hence the
            // check below.
            runCatching { loop(app) }.onFailure {
                // stop() cancels the loop; that is no failure and leaves stop's "off" standing.
                if (it is kotlinx.coroutines.CancellationException) return@onFailure
                Log.e(TAG, "sound loop failed", it)
                _live.value = _live.value.copy(listening = false, status = "error: ${it.message}")
            }
        }
    }

    /**
     * Cancellation is cooperative: a record call in progress finishes its blocking read first, and
     * the ensureActive after it drops that frame.
     */
    fun stop() {
        job?.cancel(); job = null
        _live.value = _live.value.copy(enabled = false, listening = false, status = "off")
    }

    @Volatile private var playbackPaused = false
    @Volatile private var quietUntilMs = 0L
    @Volatile private var pauseEpoch = 0L

    /**
     * Bumping the epoch marks any frame whose recording overlaps this call as tainted, even if
     * playback ends before that recording returns.
     */
    fun pauseForPlayback() {
        playbackPaused = true
        pauseEpoch++
        if (_live.value.enabled) _live.value = _live.value.copy(listening = false, status = "paused: playing a reference call")
    }

    /**
     * A 1.5 s quiet tail follows playback. The second epoch bump also catches a frame that started
     * during the pause; for example, a recording that starts at epoch 4 sees 6 after a pause and a
     * resume, so it is dropped.
     */
    fun resumeAfterPlayback() {
        if (!playbackPaused) return
        playbackPaused = false
        quietUntilMs = System.currentTimeMillis() + 1_500
        pauseEpoch++
    }

    private fun playbackHold(): Boolean =
        playbackPaused || System.currentTimeMillis() < quietUntilMs

    /**
     * Returns a snapshot and empties the queue, so each report goes to at most one caller.
     */
    @Synchronized fun drainReports(): List<JSONObject> {
        val out = pending.toList(); pending.clear(); return out
    }

    /**
     * Both early returns end the job normally, leaving their status text standing; a later start
     * can launch it again.
     */
    private suspend fun loop(ctx: Context) {
        if (!hasMic(ctx)) {
            _live.value = _live.value.copy(status = "microphone permission needed")
            return
        }
        val model = perch ?: runCatching { Perch(ctx) }.getOrElse {
            _live.value = _live.value.copy(status = "model missing: ${it.message}")
            return
        }.also { perch = it }
        var window = Window(System.currentTimeMillis() / WINDOW_MS)
        // One reused buffer of 160_000 floats, which is 5 s at 32 kHz; it is zeroed after every
        // use.
        val frame = FloatArray(160_000)
        Energy.restore(ctx)
        while (currentCoroutineContext().isActive) {
            val charging = onPower(ctx)
            val frames = if (charging || focused()) FRAMES_PER_BURST * 3 else FRAMES_PER_BURST
            val now = System.currentTimeMillis()
            val level = batteryPct(ctx)
            MicAlerts.battery(ctx, level, charging)
            // A null battery level never pauses the loop.
            if (level != null && level < LOW_BATTERY_PCT && !charging) {
                _live.value = _live.value.copy(listening = false, status = "paused: battery low ($level%)",
                    mic = "low_battery", batteryPct = level)
                delay(60_000); continue
            }
            // A burst that can't use the microphone ends early and backs off for this long.
            var backoffMs = 0L
            var i = 0
            while (i < frames) {
                // stop() cancels the loop: a burst switched off ends here, so nothing below writes
                // over stop's "off".
                currentCoroutineContext().ensureActive()
                val frameStartMs = System.currentTimeMillis()
                val bucket = frameStartMs / WINDOW_MS
                // The window is checked before each frame, so a window is reported only once a
                // frame starts in a later bucket.
                if (bucket != window.index) { closeWindow(ctx, window); window = Window(bucket) }
                if (playbackHold()) {
                    _live.value = _live.value.copy(listening = false, status = "paused: playing a reference call")
                    // Polls every 300 ms until the pause and its quiet tail are over.
                    while (playbackHold() && currentCoroutineContext().isActive) delay(300)
                }
                // Counting here means that frames dropped for playback still use up the burst's
                // quota.
                i++
                if (otherAppRecording(ctx)) {
                    _live.value = _live.value.copy(
                        listening = false,
                        status = "paused: microphone in use by another app",
                        mic = "other_app",
                        otherAppPauses = _live.value.otherAppPauses + 1,
                    )
                    backoffMs = 30_000
                    break
                }
                _live.value = _live.value.copy(listening = true, status = "listening", batteryPct = level)
                // Snapshot taken before the 5 s blocking read so that a pause during the read can
                // be detected afterwards.
                val epoch = pauseEpoch
                val rec = record(frame)
                // A frame whose read stop() waited out is dropped.
                currentCoroutineContext().ensureActive()
                when (rec) {
                    REC_FAIL -> {
                        _live.value = _live.value.copy(status = "mic busy or blocked")
                        backoffMs = 30_000
                        break
                    }
                    else -> Unit
                }
                // A reference call played while recording: the frame may contain it, so drop it.
                val quarantinedByPlayback = epoch != pauseEpoch || playbackHold()
                if (quarantinedByPlayback) {
                    frame.fill(0f); continue
                }
                // A frame counts as silenced when Android reports it so or when its RMS is near
                // zero.
                val silenced = rec == REC_SILENCED || isSilent(frame)
                if (silenced) {
                    // Without the microphone service type, Android itself silences the capture.
                    val healthy = (NodeService.fgsTypes and
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) != 0
                    // When the microphone type is present, silence is blamed on another app and
                    // backed off 30 s; when it is absent, an alert is raised and the backoff is 20
                    // s.
                    val gate = if (healthy) "other_app" else "silenced"
                    _live.value = _live.value.copy(
                        listening = false,
                        status = if (healthy) "paused: microphone in use by another app"
                                else "microphone silenced by Android: open HONE to resume",
                        mic = gate,
                        silencedFrames = _live.value.silencedFrames + 1,
                        otherAppPauses = _live.value.otherAppPauses + if (healthy) 1 else 0,
                    )
                    if (!healthy) MicAlerts.silenced(ctx)
                    // Silenced frames alone still make closeWindow store a report, but one with no
                    // processed frames is never queued.
                    window.silenced++
                    frame.fill(0f)
                    backoffMs = if (healthy) 30_000 else 20_000
                    break
                } else {
                    // The mic gate and the silenced alert are reset only once, on the first
                    // audible frame after a problem.
                    if (_live.value.mic != "ok") {
                        _live.value = _live.value.copy(mic = "ok")
                        MicAlerts.clearSilenced(ctx)
                    }
                    processFrame(model, frame, window)
                    frame.fill(0f)
                }
            }
            // processFrame adds 1 per frame, and this extra step puts a gap between bursts. With
            // seq 0, a burst gives frames 1 and 2, then the counter jumps to 4; the next frame is
            // 5, and 5 − 2 > 1, so a species heard again starts a new event.
            frameSeq += FRAMES_PER_BURST
            // A backoff skips the normal wait and restarts at the battery check.
            if (backoffMs > 0) { delay(backoffMs); continue }
            currentCoroutineContext().ensureActive()
            _live.value = _live.value.copy(listening = false, status = "waiting")
            // On power, bursts run back to back with no wait.
            if (charging) continue
            // Wait for the next burst, but start at once when focus mode begins.
            while (!focused() && System.currentTimeMillis() - now < BURST_EVERY_MS) delay(1_000)
        }
    }

    private fun processFrame(p: Perch, frame: FloatArray, win: Window) {
        val scores = p.classify(frame)
        win.frames++
        frameSeq++
        val humanScore = if (p.humanIdx.isEmpty()) null
            else p.humanIdx.fold(0f) { a, i -> maxOf(a, scores[i]) }
        // Any human class above 5% discards the frame before noise or species are taken, yet the
        // frame still counts in frames and framesHuman.
        if ((humanScore ?: 0f) > HUMAN_MAX) {
            win.framesHuman++
            runCatching { RawRecorder.onSpeechDropped(System.currentTimeMillis()) }
            _live.value = _live.value.copy(framesHeard = _live.value.framesHeard + 1,
                framesHuman = _live.value.framesHuman + 1)
            return
        }
        var sumSq = 0.0; var peakSample = 0f
        // 50 blocks of 3200 samples, each 0.1 s. The block level is 10·log10 of its mean square: a
        // constant amplitude of 0.1 gives 0.01, which is −20 dBFS. The 1e-12 floor turns a silent
        // block into −120 instead of −infinity.
        for (block in 0 until 50) { var s = 0.0
            for (i in block * 3200 until (block + 1) * 3200) { val v = frame[i]; s += v.toDouble() * v; peakSample = maxOf(peakSample, abs(v)) }
            val db = 10 * kotlin.math.log10(s / 3200 + 1e-12)
            win.blockDb.add(db); sumSq += s }
        // Peak in dBFS from the largest absolute sample; the 1e-9 floor gives −180 for an all-zero
        // frame, still above the window's starting −200.
        win.peak = maxOf(win.peak, 20 * kotlin.math.log10(peakSample + 1e-9))
        val frameDb = 10 * kotlin.math.log10(sumSq / 160_000 + 1e-12)
        val now = System.currentTimeMillis()
        // Up to five species scoring at least 0.50, passed through Range when a context is known,
        // best first.
        val top = scores.indices
            .filter { p.isSpecies[it] && scores[it] >= SPECIES_MIN }
            .filter { a ->
                val ctx = appCtx
                ctx == null || Range.allowed(ctx, p.names[a], scores[a])
            }
            .sortedByDescending { scores[it] }.take(5)
            .map { Detection(p.names[it], scores[it], now) }
        for (d in top) {
            val prev = win.species[d.name]
            // Each species keeps its highest confidence in the window and the number of frames it
            // topped.
            win.species[d.name] = max(prev?.first ?: 0f, d.conf) to ((prev?.second ?: 0) + 1)
            // A species heard in the directly preceding frame continues the same event.
            val last = win.lastSeq[d.name]
            if (last == null || frameSeq - last > 1)
                win.events[d.name] = (win.events[d.name] ?: 0) + 1
            win.lastSeq[d.name] = frameSeq
        }
        if (top.isNotEmpty()) logDetections(top, p.lastEmbedding, Playback.score(frame))
        appCtx?.let { ctx -> top.forEach { det ->
            VoiceprintShadow.observe(ctx, det.name, p.lastEmbedding, det.atMs, det.conf) } }
        // recent keeps the newest 20 detections; focus keeps up to 60 entries, at most 3 per frame
        // at 0.30 or more, and empties as soon as focus ends. Each embedding is copied so every
        // entry holds its own array.
        val prevLive = _live.value
        _live.value = prevLive.copy(
            framesHeard = prevLive.framesHeard + 1,
            lastLeq = frameDb,
            lastTop = top,
            windowSpecies = win.species.entries
                .map { Detection(it.key, it.value.first, now) }
                .sortedByDescending { it.conf },
            recent = (top + prevLive.recent).take(20),
            focus = if (!focused()) emptyList() else scores.indices
                .filter { p.isSpecies[it] && scores[it] >= 0.30f }
                .sortedByDescending { scores[it] }.take(3)
                .map { Detection(p.names[it], scores[it], now, p.lastEmbedding.copyOf()) }
                .let { found -> (found + prevLive.focus).take(60) },
        )
    }

    private fun closeWindow(ctx: Context, w: Window) {
        // Windows with neither processed nor silenced frames leave no report.
        if (w.frames == 0 && w.silenced == 0) return
        val sorted = w.blockDb.sorted()
        // Level exceeded during the given fraction of the window.
        fun pct(f: Double) = if (sorted.isEmpty()) null
            else sorted[((1 - f) * (sorted.size - 1)).toInt()]
        // Energy average rather than a mean of decibels: blocks at −20 and −40 give (0.01 +
        // 0.0001)/2 = 0.00505, about −23.0 dBFS.
        val leq = if (w.blockDb.isEmpty()) null else {
            var s = 0.0
            for (v in w.blockDb) s += Math.pow(10.0, v / 10.0)
            10 * kotlin.math.log10(s / w.blockDb.size)
        }
        val latlon = HomeState.fixOrHome(ctx)
        // With no location fix the cell is written as JSON null.
        val cell = latlon?.let { Cells.cell(it.latitude, it.longitude, 9) }
        val report = JSONObject().apply {
            put("v", 1)
            put("window", w.index)
            put("cell", cell ?: JSONObject.NULL)
            put("model", "perch-v2-int8-litert@arm")
            put("model_sha256", "9ccbfc424bf35efd1d1f4604a3339c2bb9e03b1c7f2ca7b8ccea7f0a026ceb0c")
            // Counts every processed frame at 5 s each, including frames dropped as human speech.
            put("listen_seconds", w.frames * 5)
            put("frames", w.frames)
            put("frames_discarded_human", w.framesHuman)
            put("silenced_frames", w.silenced)
            // Offset at the window's start in minutes; for example, UTC+5:30 gives 330.
            put("tz_min", java.util.TimeZone.getDefault()
                .getOffset(w.index * WINDOW_MS) / 60_000)
            put("species", org.json.JSONArray().apply {
                w.species.entries.sortedByDescending { it.value.first }.forEach {
                    put(org.json.JSONObject()
                        .put("name", it.key)
                        .put("conf_q8", (it.value.first * 255).toInt())
                        .put("frames", it.value.second)
                        .put("events", w.events[it.key] ?: 1))
                }
            })
            put("noise", JSONObject().apply {
                put("unit", "dBFS")
                leq?.let { put("leq", round1(it)) }
                pct(0.1)?.let { put("l10", round1(it)) }
                pct(0.5)?.let { put("l50", round1(it)) }
                pct(0.9)?.let { put("l90", round1(it)) }
                // Left out while peak is still the initial −200, meaning no frame was processed.
                if (w.peak > -199) put("peak", round1(w.peak))
            })
        }
        try {
            val dir = java.io.File(ctx.filesDir, "hone-node/sound")
            dir.mkdirs()
            java.io.File(dir, "reports.jsonl").appendText(report.toString() + "\n")
        } catch (e: Throwable) { }
        // Oldest reports are dropped once more than 96 are waiting.
        if (w.frames > 0) synchronized(this) { pending.addLast(report); while (pending.size > 96) pending.removeFirst() }
        _live.value = _live.value.copy(reportsStored = _live.value.reportsStored + 1)
        Log.i(TAG, "window ${w.index}: ${w.frames} frames, ${w.framesHuman} dropped, ${w.species.size} species")
    }

    /**
     * Saves the embedding as raw little-endian float32 under the first detection's time, then adds
     * one JSON line per detection. Confidence is written as a percentage with one decimal (0.8734
     * → 87.3) and the playback score with two decimals.
     */
    private fun logDetections(top: List<Detection>, emb: FloatArray, playbackScore: Float) {
        val ctx = appCtx ?: return
        val co = HomeState.fixOrHome(ctx)
        try {
            val dir = java.io.File(ctx.filesDir, "hone-node/sound/emb").apply { mkdirs() }
            val bb = java.nio.ByteBuffer.allocate(emb.size * 4)
                .order(java.nio.ByteOrder.LITTLE_ENDIAN)
            bb.asFloatBuffer().put(emb)
            // A failed write, here or to the log, still leaves the detections to telemetry, the
            // recorder and Engagement.
            runCatching { java.io.File(dir, "${top[0].atMs}.f32").writeBytes(bb.array()) }
            val detlog = java.io.File(ctx.filesDir, "hone-node/sound/detections.jsonl")
            detlog.parentFile?.mkdirs()
            runCatching { detlog.appendText(top.joinToString("") {
                JSONObject()
                    .put("t", it.atMs).put("name", it.name)
                    .put("conf", round1(it.conf * 100.0))
                    .apply {
                        if (Range.isRare(ctx, it.name)) put("rare", true)
                        put("pb", Math.round(100 * playbackScore) / 100.0)
                        if (co != null)
                            put("lat", co.latitude).put("lon", co.longitude).put("acc", co.accuracy)
                    }
                    .toString() + "\n"
            }) }
            Telemetry.birdDetection()
            top.forEach { d ->
                runCatching { RawRecorder.onBird(d.name, d.conf, "perch-v2", d.atMs) }
            }
            // The outer catch swallows errors from these calls too, so processFrame always goes on
            // to its live update.
            top.forEach { Engagement.onDetection(ctx, it.name, it.atMs, it.conf) }
        } catch (e: Throwable) {}
    }

    /**
     * Rounds to one decimal: −42.36 becomes −42.4.
     */
    private fun round1(v: Double) = Math.round(v * 10) / 10.0

    internal fun isSilent(frame: FloatArray): Boolean {
        var s = 0.0
        for (v in frame) s += v.toDouble() * v.toDouble()
        // An RMS below 1e-6 (about −120 dBFS) matches the all-zero data of a capture that Android
        // silenced.
        return sqrt(s / frame.size) < 1e-6
    }

    private fun otherAppRecording(ctx: Context): Boolean {
        val am = ctx.getSystemService(AudioManager::class.java) ?: return false
        val mode = am.mode
        if (mode == AudioManager.MODE_IN_CALL ||
            mode == AudioManager.MODE_IN_COMMUNICATION) return true
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            am.mode == AudioManager.MODE_CALL_SCREENING
    }

    private fun batteryPct(ctx: Context): Int? {
        // With a null receiver, registerReceiver only returns the sticky battery intent without
        // registering anything.
        val i = ctx.registerReceiver(null, android.content.IntentFilter(
            Intent.ACTION_BATTERY_CHANGED)) ?: return null
        val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Scaled to a percentage by integer division: level 7 of scale 10 gives 70.
        return if (level < 0 || scale <= 0) null else level * 100 / scale
    }

    @SuppressLint("MissingPermission")
    private fun record(out: FloatArray): Int {
        val rate = 32_000
        val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_FLOAT)
        if (min <= 0) return REC_FAIL
        // UNPROCESSED is not supported everywhere; fall back to the plain mic source.
        val ar = runCatching {
            AudioRecord(MediaRecorder.AudioSource.UNPROCESSED, rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT,
                // An uninitialized recorder still holds native resources, so it is released
                // before the fallback.
                maxOf(min, 128_000)).takeIf { it.state == AudioRecord.STATE_INITIALIZED || run { it.release(); false } }
                ?: AudioRecord(MediaRecorder.AudioSource.MIC, rate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT,
                    maxOf(min, 128_000))
        }.getOrNull() ?: return REC_FAIL
        return try {
            // Early returns inside try still run the finally, so the recorder is always released.
            if (ar.state != AudioRecord.STATE_INITIALIZED) return REC_FAIL
            ar.startRecording()
            var got = 0
            while (got < out.size) {
                val n = ar.read(out, got, out.size - got, AudioRecord.READ_BLOCKING)
                // Any zero or error result aborts the frame, even after part of it was read.
                if (n <= 0) return REC_FAIL
                got += n
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android Q, a capture that ran but was muted by the system is reported as
                // REC_SILENCED rather than REC_OK.
                if (runCatching { ar.getActiveRecordingConfiguration()?.isClientSilenced == true }
                        .getOrDefault(false)) REC_SILENCED else REC_OK
            } else REC_OK
        } finally {
            runCatching { ar.stop() }
            ar.release()
        }
    }

    private fun onPower(ctx: Context): Boolean =
        (ctx.registerReceiver(null, android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    const val HUMAN_MAX = 0.05f
    /**
     * Running frame counter used by processFrame to join detections from adjacent frames into one
     * event.
     */
    @Volatile private var frameSeq = 0L

    /**
     * Totals for one 15-minute bucket, filled by processFrame and the loop, then turned into a
     * report by closeWindow.
     */
    private class Window(val index: Long) {
        var frames = 0
        var framesHuman = 0
        var silenced = 0
        val species = HashMap<String, Pair<Float, Int>>()
        val blockDb = ArrayList<Double>()
        var peak = -200.0
        /**
         * events counts separate runs of consecutive frames per species, and lastSeq holds the
         * frameSeq at which each species was last heard.
         */
        val events = HashMap<String, Int>()
        val lastSeq = HashMap<String, Long>()
    }
}
