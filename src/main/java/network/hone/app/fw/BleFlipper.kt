/*
 * Connects to a paired device's serial GATT service over BLE and presents it as a byte transport.
 * The companion's open() starts the connection and suspends on Cb.ready. The callback completes
 * ready only after a fixed chain of steps: MTU request, service discovery, subscribing TX and FLOW
 * one descriptor at a time, then reading the initial flow credit. After that, send() and Cb share
 * the callback's volatile fields. Incoming TX values go to the incoming channel, FLOW values
 * overwrite credit, and each write completion resolves writeDone.
 */
package network.hone.app.fw

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import java.util.UUID
import kotlin.math.min

/**
 * Flipper BLE Serial: a GATT client for the Flipper's serial service. The
 * service exposes an RPC serial port (TX = device -> host indications,
 * RX = host -> device writes) and a 4-byte flow-control characteristic that
 * advertises how much the Flipper can currently receive; the writer keeps
 * inflight bytes at or below that and waits for more credit before writing
 * the rest.
 */
class BleFlipper private constructor(private val gatt: BluetoothGatt, private val callback: Cb) :
    FlipperTransport {

    override val name = "Bluetooth"
    override val incoming: Channel<ByteArray>
        get() = callback.incoming

    private val lock = Mutex()
    /**
     * Subtracts the 3-byte ATT header from the MTU. With the default 23 this gives 20, and with
     * 517 it gives 514, which is clamped to 512.
     */
    override val chunk: Int get() = (callback.mtu - 3).coerceIn(20, 512)

    /**
     * The mutex keeps chunks from concurrent callers from interleaving, because writeDone holds
     * only one pending write at a time.
     */
    override suspend fun send(b: ByteArray) = lock.withLock {
        var i = 0
        while (i < b.size) {
            // Each chunk is limited by both MTU and credit. With credit 100 and chunk 182, the
            // budget is 100. With credit 0, the loop polls every 20 ms until a FLOW value raises
            // the credit.
            val budget = callback.credit.coerceAtMost(chunk)
            if (budget <= 0) {
                delay(20)
                continue
            }
            val part = b.copyOfRange(i, min(b.size, i + budget))
            // A fresh deferred is set before writing, so onCharacteristicWrite completes this
            // chunk rather than an earlier one.
            callback.writeDone = CompletableDeferred()
            val rxChar = callback.rx ?: error("serial characteristic missing")
            // API 33 and later takes the value as an argument, while older APIs read it from the
            // characteristic object.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeCharacteristic(rxChar, part, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
            } else {
                @Suppress("DEPRECATION")
                run {
                    rxChar.value = part; rxChar.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    gatt.writeCharacteristic(rxChar)
                }
            }
            // A non-success status or a disconnect yields false and throws IllegalStateException.
            // A 10 s stall throws a timeout. Either way, the remaining bytes are not sent.
            check(withTimeout(10_000) { callback.writeDone!!.await() }) { "Bluetooth write failed" }
            // Locks the same monitor onValue uses, so this decrement and a credit overwrite from a
            // notification cannot interleave.
            synchronized(callback) { callback.credit -= part.size }
            i += part.size
        }
    }

    override fun close() {
        // Errors are swallowed so close can be called on an already failed connection.
        try { gatt.disconnect(); gatt.close() } catch (_: Throwable) {}
    }

    /** GATT callback collecting incoming data, flow credit and write completions. */
    class Cb : BluetoothGattCallback() {
        /**
         * Unlimited capacity means trySend from the binder callback never drops data for lack of
         * space.
         */
        val incoming = Channel<ByteArray>(Channel.UNLIMITED)
        /**
         * Only the first completion counts. It is true once setup finishes, and false on
         * disconnect or a missing service.
         */
        val ready = CompletableDeferred<Boolean>()
        @Volatile var credit = 0
        @Volatile var mtu = 23
        @Volatile var rx: BluetoothGattCharacteristic? = null
        @Volatile var writeDone: CompletableDeferred<Boolean>? = null
        /**
         * GATT accepts one outstanding operation at a time, so descriptor writes are queued and
         * issued one per onDescriptorWrite.
         */
        private val descQueue = ArrayDeque<BluetoothGattDescriptor>()

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) {
            // Connecting starts the chain. Any other state fails both a pending open and a pending
            // write.
            if (state == BluetoothProfile.STATE_CONNECTED) g.requestMtu(512)
            else { ready.complete(false); writeDone?.complete(false) }
        }
        override fun onMtuChanged(g: BluetoothGatt, newMtu: Int, status: Int) { mtu = newMtu; g.discoverServices() }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // A missing service completes ready with false, so open throws.
            val svc = g.getService(SERVICE) ?: return ready.complete(false).let { }
            rx = svc.getCharacteristic(RX)
            val tx = svc.getCharacteristic(TX)
            val flow = svc.getCharacteristic(FLOW)
            listOfNotNull(tx, flow).forEach {
                g.setCharacteristicNotification(it, true)
                // TX is subscribed with indications and FLOW with notifications, matching the
                // values written into each descriptor.
                it.getDescriptor(CCCD)?.let { d ->
                    d.value = if (it == tx) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    descQueue.add(d)
                }
            }
            nextDesc(g)
        }
        private fun nextDesc(g: BluetoothGatt) {
            val d = descQueue.removeFirstOrNull()
            // The write status is not checked. The queue advances regardless.
            if (d != null) { g.writeDescriptor(d); return }
            // Subscriptions done: read current flow credit, then we're open.
            g.getService(SERVICE)?.getCharacteristic(FLOW)?.let { g.readCharacteristic(it); return }
            // Reached only when there is no FLOW characteristic to read.
            ready.complete(true)
        }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = nextDesc(g)
        @Deprecated("API < 33")
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // The value is applied before ready completes, so the first send already sees the
            // initial credit.
            onValue(c, c.value ?: ByteArray(0)); ready.complete(true)
        }
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, v: ByteArray, status: Int) {
            // Same as the legacy overload, but the value arrives as a parameter.
            onValue(c, v); ready.complete(true)
        }
        @Deprecated("API < 33")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) = onValue(c, c.value ?: ByteArray(0))
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, v: ByteArray) = onValue(c, v)
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // The write completes true only for GATT_SUCCESS.
            writeDone?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }
        private fun onValue(c: BluetoothGattCharacteristic, v: ByteArray) {
            when (c.uuid) {
                TX -> incoming.trySend(v)
                // Values shorter than 4 bytes are ignored, and bytes after the fourth are unused.
                FLOW -> if (v.size >= 4) {
                    synchronized(this) {
                        // Big-endian 32-bit. For example, bytes 00 00 04 00 give a credit of 1024.
                        credit = ((v[0].toInt() and 0xff) shl 24) or ((v[1].toInt() and 0xff) shl 16) or
                            ((v[2].toInt() and 0xff) shl 8) or (v[3].toInt() and 0xff)
                    }
                }
                else -> Unit
            }
        }
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("8fe5b3d5-2e7f-4a98-2a48-7acc60fe0000")
        val TX: UUID = UUID.fromString("19ed82ae-ed21-4c9d-4145-228e61fe0000")   // device -> host
        val RX: UUID = UUID.fromString("19ed82ae-ed21-4c9d-4145-228e62fe0000")   // host -> device
        val FLOW: UUID = UUID.fromString("19ed82ae-ed21-4c9d-4145-228e63fe0000") // flow-control credit
        /**
         * The descriptor written above to switch notifications or indications on.
         */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        @SuppressLint("MissingPermission")
        fun bonded(ctx: Context): List<BluetoothDevice> = runCatching {
            // runCatching turns a permission failure into an empty list. Devices with a null name
            // never match the prefix.
            ctx.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices
                ?.filter { it.name.orEmpty().startsWith("Flipper") }?.toList() ?: emptyList()
        }.getOrDefault(emptyList())

        @SuppressLint("MissingPermission")
        suspend fun open(ctx: Context, d: BluetoothDevice): BleFlipper {
            val cb = Cb()
            // Uses a direct connection over LE transport. All later progress arrives through cb.
            val gatt = d.connectGatt(ctx, false, cb, BluetoothDevice.TRANSPORT_LE)
            // A timeout closes the client too before it is rethrown.
            val ok = try { withTimeout(20_000) { cb.ready.await() } } catch (e: Throwable) { runCatching { gatt.close() }; throw e }
            // False comes from a disconnect or a missing service during setup.
            if (!ok) {
                runCatching { gatt.close() }
                error("Flipper serial service not found; is Bluetooth on and paired?")
            }
            return BleFlipper(gatt, cb)
        }
    }
}
