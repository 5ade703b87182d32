// Stands in for a Flipper Zero running HONE's firmware, as the app reaches it. Plugged in, it is a
// USB CDC-ACM serial device (Robolectric's UsbManager shadow lists it, with the app's permission);
// its line is a command line until `start_rpc_session`, then it answers the length-prefixed RPC
// the app sends (ping, device and power info, storage info, mkdir, md5, streamed writes, update,
// reboot) from an in-memory SD card that keeps the files written to it, so md5 sums are of the
// bytes it holds. Nearby, it is heard over Bluetooth: its announces and its commits of a sensor
// group's count (plain, or with sync on chained to the head the phone wrote to its SD card) are
// signed with its own Ed25519 device key and handed, in advert-sized fragments, to the BLE scans
// running. Robolectric's own UsbDeviceConnection shadow can't feed a bulk IN read, so a test that
// plugs it in registers its connection shadow: @Config(shadows = [FlipperStandIn.Connection::class]).
package stubs

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

class FlipperStandIn(
    /** The device key's seed; the device id is the first 8 bytes of its public key. */
    seed: ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) },
    /** The account written into its announces (at most 16 bytes). */
    val owner: String = "",
    val battery: Int = 76,
    val charging: Boolean = false,
    val version: String = "0.3.1-hone",
    private val sdBytes: Long = 32L shl 20,
) {
    private val key = Ed25519PrivateKeyParameters(seed, 0)
    val pubkey: ByteArray = key.generatePublicKey().encoded
    val id: String = pubkey.copyOf(8).joinToString("") { "%02x".format(it) }
    /** Its Bluetooth address (a random static one). */
    val address = "C0:" + pubkey.copyOfRange(8, 13).joinToString(":") { "%02X".format(it) }

    // The SD card: the HONE app's data folder is there from the start, as the firmware keeps it.
    private val files = HashMap<String, ByteArray>()
    private val dirs = hashSetOf("/ext", "/ext/apps_data", "/ext/apps_data/hone")
    private var staged: String? = null

    /** A copy of the file at [path] on its SD card, or null. */
    @Synchronized fun file(path: String): ByteArray? = files[path]?.copyOf()

    /** Every file path on its SD card. */
    @Synchronized fun paths(): Set<String> = files.keys.toSet()

    // ---- USB ------------------------------------------------------------------------------

    /** Plugs it into the phone (the user already allowed the app to use it). */
    fun plugIn(ctx: Context): UsbDevice {
        val comm = UsbInterface(0, 0, "CDC ACM", UsbConstants.USB_CLASS_COMM, 2, 1)
        comm.setEndpoints(arrayOf(UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 255)))
        val data = UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
        data.setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val config = UsbConfiguration(1, "", 0x80, 250).apply { setInterfaces(arrayOf(comm, data)) }
        val serial = object : IUsbSerialReader.Stub() { override fun getSerial(pkg: String?) = id }
        val dev = UsbDevice.Builder("/dev/bus/usb/001/${id.take(3)}", 0x0483, 0x5740, UsbConstants.USB_CLASS_MISC, 2, 1,
            "Flipper Devices Inc.", "Flipper $id", "1.0", arrayOf(config), id, false, false, false, false, false).build(serial)
        plugged = this
        shadowOf(ctx.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(dev, true)
        return dev
    }

    /** One open serial line: a command line, then an RPC session. */
    inner class Line {
        private val toHost = LinkedBlockingQueue<ByteArray>()
        private var held: ByteArray? = null
        private var text = StringBuilder()
        private var rpc = false
        private var buf = ByteArray(0)
        /** Open write streams by command id: the path, or null once refused. */
        private val writes = HashMap<Long, String?>()
        @Volatile var open = true

        /** The host raised DTR: the command line greets it. */
        fun dtr() { if (!rpc) toHost.put(">: ".toByteArray()) }

        fun read(into: ByteArray, len: Int, timeoutMs: Int): Int {
            if (!open) return -1
            val b = held ?: toHost.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS) ?: return -1
            val n = minOf(len, b.size)
            b.copyInto(into, 0, 0, n)
            held = if (n < b.size) b.copyOfRange(n, b.size) else null
            return n
        }

        fun write(b: ByteArray, len: Int): Int {
            if (!open) return -1
            synchronized(this@FlipperStandIn) {
                var i = 0
                while (i < len && !rpc) {
                    val c = b[i++]
                    toHost.put(byteArrayOf(c))   // the command line echoes what is typed
                    if (c == '\r'.code.toByte() || c == '\n'.code.toByte()) command(text.toString().trim()).also { text.clear() }
                    else text.append(c.toInt().toChar())
                }
                if (rpc && i < len) {
                    buf += b.copyOfRange(i, len)
                    while (true) {
                        val (frame, used) = frame(buf) ?: break
                        buf = buf.copyOfRange(used, buf.size)
                        handle(frame)
                    }
                }
            }
            return len
        }

        private fun command(cmd: String) {
            when (cmd) {
                "start_rpc_session" -> { toHost.put("\r\n".toByteArray()); rpc = true }
                "" -> toHost.put("\r\n>: ".toByteArray())
                else -> toHost.put("\r\ncommand not found: $cmd\r\n>: ".toByteArray())
            }
        }

        private fun reply(id: Long, status: Int, field: Int = 0, body: W? = null, more: Boolean = false) {
            val m = W().u(1, id).u(2, status.toLong()).u(3, if (more) 1 else 0)
            if (body != null) m.bytes(field, body.bytes())
            toHost.put(W().varint(m.bytes().size.toLong()).bytes() + m.bytes())
        }

        private fun handle(m: ByteArray) {
            val f = fields(m)
            val id = f[1] as? Long ?: 0L
            val more = (f[3] as? Long ?: 0L) != 0L
            val field = f.keys.firstOrNull { it > 3 } ?: return reply(id, ERROR_DECODE)
            val body = fields(f[field] as? ByteArray ?: ByteArray(0))
            fun str(n: Int) = (body[n] as? ByteArray)?.let { String(it) } ?: ""
            when (field) {
                5 -> reply(id, OK, 6, W().bytes(1, body[1] as? ByteArray ?: ByteArray(0)))
                32 -> info(id, 33, listOf("hardware.name" to "Flipper ${this@FlipperStandIn.id.take(6)}", "hardware.uid" to this@FlipperStandIn.id,
                    "firmware.version" to version, "firmware.branch" to "hone"))
                44 -> info(id, 45, listOf("charge.level" to "$battery", "charge.state" to if (charging) "charging" else "discharging"))
                28 -> if (str(1) in dirs && str(1).startsWith("/ext")) reply(id, OK, 29, W().u(1, sdBytes).u(2, sdBytes - used()))
                    else reply(id, ERROR_NOT_EXIST)
                13 -> reply(id, when {
                    str(1) in dirs || str(1) in files -> ERROR_EXIST
                    parent(str(1)) !in dirs -> ERROR_NOT_EXIST
                    else -> { dirs += str(1); OK }
                })
                14 -> files[str(1)]?.let { reply(id, OK, 15, W().bytes(1, md5(it).toByteArray())) } ?: reply(id, ERROR_NOT_EXIST)
                11 -> write(id, str(1), fields(body[2] as? ByteArray ?: ByteArray(0))[4] as? ByteArray ?: ByteArray(0), more)
                41 -> reply(id, OK, 42, W().u(1, stage(str(1)).toLong()))
                31 -> { reply(id, OK); reboot((body[1] as? Long ?: 0L).toInt()) }
                else -> reply(id, ERROR_NOT_IMPLEMENTED)
            }
        }

        private fun info(id: Long, field: Int, pairs: List<Pair<String, String>>) = pairs.forEachIndexed { i, (k, v) ->
            reply(id, OK, field, W().bytes(1, k.toByteArray()).bytes(2, v.toByteArray()), more = i < pairs.size - 1)
        }

        /** A streamed write: the first frame opens (empties) the file, each frame appends, the last one is answered. */
        private fun write(id: Long, path: String, chunk: ByteArray, more: Boolean) {
            if (id !in writes) {
                val err = when { path in dirs -> ERROR_EXIST; parent(path) !in dirs -> ERROR_NOT_EXIST; else -> OK }
                writes[id] = if (err == OK) path.also { files[it] = ByteArray(0) } else null
                if (err != OK) reply(id, err)
            }
            val p = writes[id]
            if (p != null && chunk.isNotEmpty()) {
                if (used() + chunk.size > sdBytes) { writes[id] = null; reply(id, ERROR_FULL) }
                else files[p] = files.getValue(p) + chunk
            }
            if (!more) { if (writes.remove(id) != null) reply(id, OK) }
        }

        /** Reboots: the session ends; into update mode it drops the staged package once read. */
        private fun reboot(mode: Int) {
            if (mode == REBOOT_UPDATE) staged = null
            open = false
        }
    }

    /** Checks an update package's manifest and the firmware file it names; 0 when staged. */
    private fun stage(manifest: String): Int {
        val fuf = files[manifest] ?: return 1
        val dir = parent(manifest)
        val fw = String(fuf).lines().firstOrNull { it.startsWith("Firmware:") }?.substringAfter(':')?.trim() ?: return 2
        if ("$dir/$fw" !in files) return 3
        staged = dir
        return 0
    }

    private fun used() = files.values.sumOf { it.size.toLong() }
    private fun parent(p: String) = p.substringBeforeLast('/', "")
    private fun md5(b: ByteArray) = hex(MessageDigest.getInstance("MD5").digest(b))
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    // ---- Bluetooth ------------------------------------------------------------------------

    private var seq = 0
    private var fid = 0

    /** Sends one signed announce: it reaches the scans running now and those started later. */
    fun announce(ctx: Context, syncOn: Boolean = false, historyMismatch: Boolean = false, rssi: Int = -58) {
        val ownerBytes = owner.toByteArray()
        require(ownerBytes.size <= 16)
        val flags = (if (charging) 0x01 else 0) or (if (historyMismatch) 0x04 else 0) or (if (syncOn) 0x08 else 0)
        val body = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN).put(pubkey)
            .putShort(CAPS.toShort()).putInt((System.currentTimeMillis() / 1000).toInt())
            .put(battery.toByte()).put(flags.toByte()).put(ownerBytes.copyOf(16)).array()
        val head = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).put('H'.code.toByte()).put('2'.code.toByte())
            .put(8).put(body.size.toByte()).put(pubkey, 0, 8).putInt(++seq).array()
        val signed = head + body
        send(ctx, 'A', signed + sign(signed), rssi)
    }

    /**
     * Sends one signed commit of [count] readings of its sensor [group]: plain ('C'), or with
     * [syncOn] ('S') the next seq after the head the phone last wrote to its SD card (1 when it
     * holds none), chained to that head. Returns the seq sent, 0 for a plain commit.
     */
    fun commit(ctx: Context, group: String, count: Int, syncOn: Boolean = false, rssi: Int = -58): Long {
        val g = GROUPS.indexOf(group)
        require(g >= 0 && (syncOn || g < 4)) { "no such group: $group" }
        val hash = MessageDigest.getInstance("SHA-256").digest("$id $group $count ${System.nanoTime()}".toByteArray())
        val last = file(HEAD_PATH)?.let { head(it, g) }
        val seq = if (syncOn) (last?.first ?: 0) + 1 else 0
        var msg = "{\"chain_id\":\"hone\",\"type\":\"SENSOR_DATA_COMMIT\",\"sensor_id\":\"flipper-$id-$group\"," +
            "\"owner\":\"$owner\",\"batch_hash\":\"${hex(hash)}\",\"reading_count\":$count," +
            "\"sensor_type\":\"${TYPES[g]}\",\"signed_by\":\"$owner\"}"
        if (syncOn) msg = msg.dropLast(1) + ",\"seq\":$seq" + (last?.let { ",\"prev_head\":\"${hex(it.second)}\"" } ?: "") + "}"
        val b = ByteBuffer.allocate(if (syncOn) 144 else 107).order(ByteOrder.LITTLE_ENDIAN)
            .put(pubkey, 0, 8).put(g.toByte()).putShort(count.toShort()).put(hash)
        if (syncOn) b.putInt(seq.toInt()).put(if (last != null) 1 else 0).put(last?.second ?: ByteArray(32))
        send(ctx, if (syncOn) 'S' else 'C', b.put(sign(msg.toByteArray())).array(), rssi)
        return seq
    }

    /** The head of [group] in a chain_head.in written for this Flipper: its seq and hash, or null. */
    private fun head(f: ByteArray, group: Int): Pair<Long, ByteArray>? {
        if (f.size < 20 || String(f, 0, 4) != "HSH1" || !f.copyOfRange(8, 16).contentEquals(pubkey.copyOf(8))) return null
        val b = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN)
        if (b.getInt(f.size - 4) != CRC32().apply { update(f, 0, f.size - 4) }.value.toInt()) return null
        return (0 until (f[5].toInt() and 0xFF)).map { 16 + it * 38 }
            .firstOrNull { f[it].toInt() == group && f[it + 1].toInt() != 0 }
            ?.let { (b.getInt(it + 2).toLong() and 0xFFFFFFFFL) to f.copyOfRange(it + 6, it + 38) }
    }

    private fun sign(m: ByteArray) = Ed25519Signer().run { init(true, key); update(m, 0, m.size); generateSignature() }

    /** Hands a frame to the BLE scans in advert-sized fragments of the given type. */
    private fun send(ctx: Context, type: Char, frame: ByteArray, rssi: Int) {
        val parts = frame.toList().chunked(23).map { it.toByteArray() }
        fid = (fid + 1) and 0xFF
        val adapter = ctx.getSystemService(BluetoothManager::class.java)!!.adapter
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        parts.forEachIndexed { i, p ->
            val md = byteArrayOf('H'.code.toByte(), type.code.toByte(), fid.toByte(), ((i shl 4) or parts.size).toByte()) + p
            val ad = byteArrayOf((md.size + 3).toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()) + md
            val r = ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(ad), rssi, SystemClock.elapsedRealtimeNanos())
            scanner.addScanResult(r)
            scanner.activeScans.filter { s -> s.scanFilters().isNullOrEmpty() || s.scanFilters()!!.any { it.matches(r) } }
                .forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r) }
        }
    }

    /** The UsbDeviceConnection of a plugged-in stand-in: control and bulk transfers reach its line. */
    @Implements(UsbDeviceConnection::class)
    class Connection {
        private val line by lazy { plugged!!.Line() }

        @Implementation fun claimInterface(intf: UsbInterface, force: Boolean): Boolean = plugged != null
        @Implementation fun releaseInterface(intf: UsbInterface): Boolean = true

        @Implementation
        fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
            // CDC SET_CONTROL_LINE_STATE with DTR up.
            if (requestType == 0x21 && request == 0x22 && value and 1 != 0) line.dtr()
            return 0
        }

        @Implementation
        fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
            if (endpoint.direction == UsbConstants.USB_DIR_IN) line.read(buffer, length, timeout) else line.write(buffer, length)

        @Implementation fun close() { line.open = false }
    }

    /** Protobuf wire format: varints and length-delimited fields. */
    private class W {
        private val out = ByteArrayOutputStream()
        fun varint(v: Long): W { var x = v; while (x and 0x7FL.inv() != 0L) { out.write(((x and 0x7F) or 0x80).toInt()); x = x ushr 7 }; out.write(x.toInt()); return this }
        fun u(f: Int, v: Long): W = if (v == 0L) this else varint((f shl 3).toLong()).varint(v)
        fun bytes(f: Int, b: ByteArray): W { varint(((f shl 3) or 2).toLong()).varint(b.size.toLong()); out.write(b); return this }
        fun bytes(): ByteArray = out.toByteArray()
    }

    companion object {
        @Volatile var plugged: FlipperStandIn? = null
            private set
        /** Its sensor groups as its commits number them, and each one's sensor type. */
        val GROUPS = listOf("subghz", "wifi", "tags", "ir", "blecrowd", "sightings")
        val TYPES = listOf("continuous", "continuous", "event", "event", "continuous", "event")
        /** Where the phone writes the chain heads for it. */
        const val HEAD_PATH = "/ext/apps_data/hone/chain_head.in"
        /** subghz, nfc, rfid, ibutton and ir: no Wi-Fi board. */
        const val CAPS = 0b011111
        const val OK = 0
        const val ERROR_DECODE = 2
        const val ERROR_NOT_IMPLEMENTED = 3
        const val ERROR_EXIST = 4
        const val ERROR_NOT_EXIST = 5
        const val ERROR_FULL = 6
        const val REBOOT_UPDATE = 2

        private fun varint(b: ByteArray, at: IntArray): Long? {
            var r = 0L; var s = 0
            while (at[0] < b.size && s <= 63) {
                val c = b[at[0]++].toLong() and 0xFF
                r = r or ((c and 0x7F) shl s)
                if (c < 0x80) return r
                s += 7
            }
            return null
        }

        /** One length-prefixed frame at the start of [b] and the bytes it took, or null if incomplete. */
        private fun frame(b: ByteArray): Pair<ByteArray, Int>? {
            val at = intArrayOf(0)
            val len = varint(b, at) ?: return null
            if (b.size - at[0] < len) return null
            return b.copyOfRange(at[0], at[0] + len.toInt()) to at[0] + len.toInt()
        }

        /** The first value of each field: Long for varints, ByteArray for length-delimited ones. */
        private fun fields(b: ByteArray): Map<Int, Any> {
            val out = LinkedHashMap<Int, Any>()
            val at = intArrayOf(0)
            while (at[0] < b.size) {
                val k = varint(b, at) ?: break
                val v: Any = when ((k and 7).toInt()) {
                    0 -> varint(b, at) ?: break
                    2 -> { val n = (varint(b, at) ?: break).toInt(); b.copyOfRange(at[0], at[0] + n).also { at[0] += n } }
                    1 -> { at[0] += 8; 0L }
                    5 -> { at[0] += 4; 0L }
                    else -> break
                }
                out.putIfAbsent((k ushr 3).toInt(), v)
            }
            return out
        }
    }
}
