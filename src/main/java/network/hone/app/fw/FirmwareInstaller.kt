/*
 * Fetches a signed firmware release over https into the app cache, then pushes it to the device
 * over USB or Bluetooth. It checks every file by md5, asks the device to start its update and
 * polls until it comes back. install runs the stages in a fixed order: manifest, download,
 * connect, preflight, upload, verify, start, reboot, confirm. Each stage sets a local step, so a
 * failure is reported against the stage it happened in. install returns nothing, so callers learn
 * progress and outcome only by collecting state.
 */
package network.hone.app.fw

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.readBytes
import kotlin.io.use
import kotlin.io.writeBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Downloads, verifies and installs the signed firmware package. Nothing is
 * written to the Flipper until the package has passed signature and hash
 * verification here on the phone. Manifest and files are only fetched over https.
 */
class FirmwareInstaller(private val ctx: Context) {

    /**
     * Failed.retry is false where retrying the same package cannot help: a refusal, a package the
     * device rejects, or a device that did not come back.
     */
    sealed class State {
        object Idle : State()
        /**
         * done and total are byte counts during DOWNLOAD and UPLOAD. detail holds a file name, the
         * link name during CHECK, or a waiting message.
         */
        data class Working(
            val step: Step,
            val done: Long = 0,
            val total: Long = 0,
            val detail: String = "",
        ) : State()
        data class Done(val version: String, val via: String) : State()
        data class Failed(val step: Step, val reason: String, val retry: Boolean = true) : State()
    }

    enum class Step {
        MANIFEST, DOWNLOAD, CONNECT, CHECK, UPLOAD, VERIFY, START, REBOOT, CONFIRM
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    /** Which link is free and usable right now, no prompt. */
    fun link(): String = when {
        // USB is checked first, as in connect. A USB device being present does not mean permission
        // has been granted.
        UsbFlipper.find(ctx) != null -> "USB"
        BleFlipper.bonded(ctx).isNotEmpty() -> "Bluetooth"
        else -> "none"
    }

    /** Fetch + verify the manifest; no device needed. */
    suspend fun fetchRelease(
        url: String = "https://updates.example/app/firmware/manifest.json",
        appVersionCode: Int,
    ): FirmwarePackage.Release =
        withContext(Dispatchers.IO) {
            // The signature is fetched from the manifest URL with ".sig" appended, so both come
            // from the same location.
            FirmwarePackage.verify(get(url), get("$url.sig"), appVersionCode = appVersionCode)
        }

    /** Full install over whichever link is free (permission prompt on USB). */
    suspend fun install(
        appVersionCode: Int,
        url: String = "https://updates.example/app/firmware/manifest.json",
    ) {
        // Kept outside try so the catch blocks can name the stage that threw.
        var step = Step.MANIFEST
        // Held outside try so finally can close it. It is set to null after the planned close
        // before the device reboots.
        var link: FlipperTransport? = null
        try {
            _state.value = State.Working(Step.MANIFEST)
            val release = fetchRelease(url, appVersionCode)

            step = Step.DOWNLOAD
            val local = download(release, url)

            // ---- link ----
            step = Step.CONNECT
            _state.value = State.Working(Step.CONNECT)
            link = connect()
            val rpc = RpcSession(link)
            if (!rpc.ping()) throw IllegalStateException("the Flipper did not answer")

            // ---- preflight on the phone: battery and SD space ----
            step = Step.CHECK
            _state.value = State.Working(Step.CHECK, detail = link.name)
            // level may be null; the message then shows "?".
            val (okBattery, level) = FirmwarePackage.batteryOk(rpc.powerInfo())
            if (!okBattery) {
                _state.value = State.Failed(step, "battery ${level ?: "?"}%: charge to 30% or plug in", true)
                return
            }
            val freeSd = rpc.freeSpace("/ext")
                ?: throw IllegalStateException("no SD card found")
            // 1 MiB of headroom is required: a 10,000,000-byte release needs at least 11,048,576
            // bytes free.
            if (freeSd < release.totalBytes + 1_048_576) {
                _state.value = State.Failed(step,
                    "SD card is full: needs ${release.totalBytes / 1024} KB free")
                return
            }

            // ---- upload the unpacked package ----
            step = Step.UPLOAD
            val remoteDir = release.uploadDir
            // The parent is created before uploadDir.
            rpc.mkdir("/ext/update")
            rpc.mkdir(remoteDir)
            var got = 0L
            for (fw in release.files) {
                val data = local.getValue(fw.name).readBytes()
                val remotePath = "$remoteDir/${fw.name}"
                // Resume: a file whose remote md5 already equals the local one is skipped. got
                // still advances by fw.size, so the progress total stays consistent.
                if (rpc.md5(remotePath) == FirmwarePackage.md5Hex(data)) {
                    got += fw.size  // already up: resume by hash
                    _state.value = State.Working(Step.UPLOAD, got, release.totalBytes, fw.name)
                    continue
                }
                // sent is added to got, which holds the bytes of the files already finished.
                val ok = rpc.writeFile(remotePath, data) { sent ->
                    _state.value = State.Working(Step.UPLOAD, got + sent, release.totalBytes, fw.name)
                }
                if (!ok) throw IllegalStateException("write of ${fw.name} failed")
                got += fw.size
            }

            // ---- verify what landed on the Flipper by md5 ----
            step = Step.VERIFY
            _state.value = State.Working(Step.VERIFY)
            // Every file is hashed again after the whole upload, including files skipped on
            // resume. The local bytes are re-read from the cache.
            for (fw in release.files) {
                val want = FirmwarePackage.md5Hex(local.getValue(fw.name).readBytes())
                val have = rpc.md5("$remoteDir/${fw.name}")
                if (have != want)
                    throw IllegalStateException("${fw.name} on the Flipper does not match; try again")
            }

            // ---- ask the Flipper to start the install ----
            step = Step.START
            _state.value = State.Working(Step.START)
            val code = rpc.update(release.start)
            if (code != 0L) {
                _state.value = State.Failed(step,
                    "the Flipper refused the package (code $code); nothing was changed", false)
                return
            }

            // ---- reboot; it flashes and comes back ----
            step = Step.REBOOT
            _state.value = State.Working(Step.REBOOT)
            rpc.rebootToUpdate()
            // The link the package went over, which Done reports. Read before it is closed: while
            // the Flipper drops off USB to flash, probing the links would not find it.
            val via = link.name
            // Errors from closing are ignored; the device is leaving the link anyway.
            runCatching { link.close() }
            link = null

            step = Step.CONFIRM
            // The six minutes count from before the 20 s wait. That leaves 340 s for polls spaced
            // at least 10 s apart.
            val deadline = System.currentTimeMillis() + 6 * 60_000
            delay(20_000)  // it flashes, then re-enumerates
            while (true) {
                if (System.currentTimeMillis() >= deadline) {
                    _state.value = State.Failed(step,
                        "the Flipper has not come back yet. Leave it on; it finishes on its own. " +
                        "Then reconnect and check its version.", false)
                    return
                }
                _state.value = State.Working(step, detail = "waiting for the Flipper to restart")
                // Fails while it is still flashing or re-enumerating.
                val version = runCatching {
                    // use closes each probe connection, whether or not the version could be read.
                    connect().use { FirmwarePackage.versionOf(RpcSession(it).deviceInfo()) }
                }.getOrNull()
                // This is a substring test: the reported version only has to contain the release
                // version.
                if (version != null && version.contains(release.version)) {
                    _state.value = State.Done(release.version, via)
                    return
                }
                // The device answered but with another version, so waiting longer would not help.
                if (version != null) {
                    _state.value = State.Failed(step, "the Flipper restarted on $version, not " +
                        "${release.version}; check its screen")
                    return
                }
                delay(10_000)
            }
        } catch (e: FirmwarePackage.Refused) {
            _state.value = State.Failed(step, "refused: ${e.message}", false)
        } catch (e: Exception) {
            _state.value = State.Failed(step, e.message ?: e.javaClass.simpleName)
        } finally {
            // After the planned close, link is null and nothing is closed twice.
            runCatching { link?.close() }
        }
    }

    /**
     * USB is used only when permission is granted. Otherwise the first bonded Bluetooth device is
     * used, and with neither it throws.
     */
    private suspend fun connect(): FlipperTransport {
        // USB preferred; Bluetooth is the fallback.
        UsbFlipper.find(ctx)?.let { usb ->
            if (UsbFlipper.permission(ctx, usb)) return UsbFlipper.open(ctx, usb)
        }
        BleFlipper.bonded(ctx).firstOrNull()?.let { return BleFlipper.open(ctx, it) }
        throw IllegalStateException("no Flipper: plug in the USB cable, or pair it over Bluetooth first")
    }

    /** Downloads every file of the release into the cache; cached files that still match their hash are reused. */
    private suspend fun download(rel: FirmwarePackage.Release, manifestUrl: String): Map<String, File> =
        withContext(Dispatchers.IO) {
            // One directory per release tag, so files from different releases never mix.
            val dir = File(ctx.cacheDir, "fw/${rel.tag}")
            dir.mkdirs()
            var got = 0L
            rel.files.associate { fw ->
                val f = File(dir, fw.name)
                // A cached file is read and checked against the signed hash on every run, not
                // trusted by its existence.
                if (!f.exists() || !FirmwarePackage.matches(fw, f.readBytes())) {
                    _state.value = State.Working(Step.DOWNLOAD, got, rel.totalBytes, fw.name)
                    // fw.url is resolved against the manifest URL, so "a.bin" next to
                    // ".../firmware/manifest.json" becomes ".../firmware/a.bin".
                    val bytes = get(URL(URL(manifestUrl), fw.url).toString())
                    if (!FirmwarePackage.matches(fw, bytes))
                        // A mismatch throws before writing, so rejected bytes never enter the
                        // cache.
                        throw FirmwarePackage.Refused("${fw.name} does not match the signed hash")
                    f.writeBytes(bytes)
                }
                got += fw.size
                _state.value = State.Working(Step.DOWNLOAD, got, rel.totalBytes, fw.name)
                // The map is keyed by file name; install looks files up with getValue.
                fw.name to f
            }
        }

    private fun get(url: String): ByteArray {
        // Every fetch passes through here, so the manifest, its signature and each file all need
        // https.
        require(url.startsWith("https://")) { "firmware must come over https" }
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 60_000
        }
        try {
            // Any status other than 200 fails the stage, with the code in the message.
            if (conn.responseCode != 200)
                throw IllegalStateException("download failed (${conn.responseCode})")
            // The whole body is read into memory before the caller checks it.
            return conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }
}
