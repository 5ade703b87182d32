/*
 * Implements a USB host transport that talks to the device over bulk endpoints on its CDC data
 * interface. The expected call order is find, then permission, then open; anything else stays on
 * the companion object. open claims the interfaces, raises the serial control lines, and builds an
 * instance whose constructor starts a reader thread. That thread pushes each bulk read into
 * incoming, while send writes chunks directly on the caller's thread. open then performs the RPC
 * handshake, and close stops the reader and releases the interfaces.
 */
package network.hone.app.fw

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel

/**
 * Native Android USB-host transport for a stock Flipper Zero over
 * android.hardware.usb.
 *
 * Composite device: CDC-ACM control interface + CDC-Data interface. We bulk
 * IN/OUT on the Data interface's endpoints.
 */
class UsbFlipper private constructor(
    private val conn: UsbDeviceConnection,
    private val outEp: UsbEndpoint,
    private val inEp: UsbEndpoint,
    private val ifaces: List<UsbInterface>,
) : FlipperTransport {
    override val name = "USB"
    override val chunk = 8192
    /**
     * The channel is unbounded, so the reader's trySend never fails for lack of capacity, and each
     * read arrives as its own array.
     */
    override val incoming = Channel<ByteArray>(Channel.UNLIMITED)
    /**
     * Marked volatile so the reader thread sees the write made by close().
     */
    @Volatile private var open = true

    /**
     * The reader starts as soon as the object is constructed. Being a daemon thread, it does not
     * keep the process alive, and reads that time out or fail (n <= 0) are skipped.
     */
    private val reader = Thread({
        val buf = ByteArray(16384)
        while (open) {
            val n = conn.bulkTransfer(inEp, buf, buf.size, 200) // 200 ms poll so close() is prompt
            // The data is copied because buf is reused by the next read.
            if (n > 0) incoming.trySend(buf.copyOf(n))
        }
    }, "flipper-usb").apply { isDaemon = true; start() }

    override suspend fun send(b: ByteArray) {
        var off = 0
        while (off < b.size) {
            // Writes go out in slices of at most 16384 bytes. For example, a 20000-byte message is
            // sent as 16384 bytes and then 3616, and a short write advances off only by n.
            val n = conn.bulkTransfer(outEp, b.copyOfRange(off, minOf(b.size, off + 16384)),
                minOf(16384, b.size - off), 5000)
            // A zero or negative result aborts the send with IllegalStateException, and any bytes
            // already written stay written.
            if (n <= 0) error("USB write failed")
            off += n
        }
    }

    override fun close() {
        open = false
        // Each release is wrapped separately, so one failure neither skips the others nor prevents
        // conn.close().
        ifaces.forEach { runCatching { conn.releaseInterface(it) } }
        conn.close()
    }

    companion object {
        const val VID = 0x0483
        const val PID = 0x5740
        private const val ACTION = "network.hone.app.USB_PERMISSION"

        /**
         * Returns the first attached device that matches both VID and PID, or null if there is no
         * USB service or no match.
         */
        fun find(ctx: Context): UsbDevice? {
            return (ctx.getSystemService(UsbManager::class.java) ?: return null).deviceList.values
                .firstOrNull { it.vendorId == VID && it.productId == PID }
        }

        /** Ask the OS for a per-app grant; resolves once the user answers. */
        suspend fun permission(ctx: Context, d: UsbDevice): Boolean {
            val mgr = ctx.getSystemService(UsbManager::class.java) ?: return false
            // A device that is already granted returns immediately without showing any prompt.
            if (mgr.hasPermission(d)) return true
            val done = CompletableDeferred<Boolean>()
            val rx = object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    // CompletableDeferred keeps only the first value, so any repeated broadcasts
                    // are ignored.
                    done.complete(i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                }
            }
            if (Build.VERSION.SDK_INT >= 33)
                ctx.registerReceiver(rx, IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED)
            else @Suppress("UnspecifiedRegisterReceiverFlag") ctx.registerReceiver(rx, IntentFilter(ACTION))
            try {
                // setPackage makes the intent explicit to this app, and FLAG_MUTABLE lets the
                // system add EXTRA_PERMISSION_GRANTED to it.
                val pi = PendingIntent.getBroadcast(ctx, 0,
                    Intent(ACTION).setPackage(ctx.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                mgr.requestPermission(d, pi)
                // Throws TimeoutCancellationException after 120 s, and the receiver is
                // unregistered on every exit path.
                return withTimeout(120_000) { done.await() }
            } finally { runCatching { ctx.unregisterReceiver(rx) } }
        }

        /** Claim the CDC-Data interface and return a ready transport. */
        suspend fun open(ctx: Context, d: UsbDevice): UsbFlipper {
            val mgr = ctx.getSystemService(UsbManager::class.java) ?: error("no USB host")
            val conn = mgr.openDevice(d) ?: error("cannot open USB device")
            // first() throws NoSuchElementException if the device has no CDC-Data interface.
            val cdc = (0 until d.interfaceCount).map { d.getInterface(it) }
                .first { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }
            // The control interface is optional, and listOfNotNull below drops it when it is
            // absent.
            val ctrl = (0 until d.interfaceCount).map { d.getInterface(it) }
                .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM }
            val ifaces = listOfNotNull(ctrl, cdc)
            // Passing force = true detaches any kernel driver holding the interface.
            ifaces.forEach { conn.claimInterface(it, true) }

            val eps = (0 until cdc.endpointCount).map { cdc.getEndpoint(it) }
                .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            // Both a bulk OUT and a bulk IN endpoint are required; first() throws if either is
            // missing.
            val outEp = eps.first { it.direction == UsbConstants.USB_DIR_OUT }
            val inEp = eps.first { it.direction == UsbConstants.USB_DIR_IN }

            // Assert DTR/RTS (CDC SET_CONTROL_LINE_STATE) so the Flipper
            // delivers RX bytes.
            val ctrlIf = ctrl?.id ?: 0
            // Request type 0x21 is host-to-device, class, interface. Value 0x03 sets bit 0 (DTR)
            // and bit 1 (RTS), and the return value is ignored.
            conn.controlTransfer(0x21, 0x22, 0x03, ctrlIf, null, 0, 1000)

            val t = UsbFlipper(conn, outEp, inEp, ifaces)
            delay(300)                                   // settle
            // The reader has already been running during the delay, so this drains whatever
            // arrived before the handshake.
            while (t.incoming.tryReceive().isSuccess) {} // drop boot noise
            // Switch the device CLI into RPC mode and wait for the echo; a failed send or a missing
            // echo closes the transport before the error is rethrown.
            try {
                t.send("start_rpc_session\r".toByteArray())
                var got = ""
                // Chunks are accumulated because the echo may be split across reads, for example
                // "start_rpc" followed by "_session\r\n".
                withTimeout(5_000) {
                    while (!got.contains("start_rpc_session"))
                        got += String(t.incoming.receive())
                }
            } catch (e: Throwable) { runCatching { t.close() }; throw e }
            delay(200)
            // Drops any trailing echo and prompt bytes so callers start with a clean RPC stream.
            while (t.incoming.tryReceive().isSuccess) {}
            return t
        }
    }
}
