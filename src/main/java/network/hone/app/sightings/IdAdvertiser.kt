package network.hone.app.sightings

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.util.Log

// Advertises the current window's id key as BLE manufacturer data, either as one
// extended frame or as two legacy frames.
object IdAdvertiser {
    const val COMPANY = 0xFFFF
    const val VERSION: Byte = 2
    val PREFIX = byteArrayOf('h'.code.toByte(), 'K'.code.toByte())

    @Volatile var advertising = false
        private set
    @Volatile var lastError = ""
        private set
    @Volatile var mode = "" // "extended" | "legacy x2" (diagnostic)
        private set
    // elapsedRealtime of the last start request.
    private var startingAt = 0L

    private val sets = ArrayList<AdvertisingSetCallback>()
    private var currentWindow = Long.MIN_VALUE

    fun hasPermission(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 31 ||
            ctx.checkSelfPermission("android.permission.BLUETOOTH_ADVERTISE") ==
            PackageManager.PERMISSION_GRANTED

    // Extended: one frame carrying the whole pk. Legacy: pk split over two
    // frames, 0x02 with pk[0..16) and 0x12 with pk[16..32).
    fun frames(k: IdKeys.WindowKey, extended: Boolean): List<ByteArray> {
        // The header is 4 bytes: the prefix, VERSION, then only the low 8 bits of window, so
        // windows 256 apart share this byte. frame[4] is the kind byte 0x01, 0x02 or 0x12.
        val head = PREFIX + byteArrayOf(VERSION, (k.window and 0xFF).toByte())
        // The legacy split needs pk to hold at least 32 bytes, or copyOfRange throws.
        return if (extended) listOf(head + byteArrayOf(0x01) + k.tag + k.pk)
        else listOf(
            head + byteArrayOf(0x02) + k.tag + k.pk.copyOfRange(0, 16),
            head + byteArrayOf(0x12) + k.tag + k.pk.copyOfRange(16, 32),
        )
    }

    @Synchronized
    fun ensure(ctx: Context, key: IdKeys.WindowKey) {
        // Nothing to do while this window is advertising or its start is still pending.
        val now = SystemClock.elapsedRealtime()
        // For the same window, this skips a restart while a set is live or a start was requested
        // under 10 s ago. A failed start clears currentWindow, so the next call restarts every set.
        if (key.window == currentWindow && (advertising || now - startingAt < 10_000)) return
        if (!hasPermission(ctx)) { lastError = "no BLUETOOTH_ADVERTISE permission"; return }
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter
        val adv = adapter?.bluetoothLeAdvertiser
        if (adapter == null || adv == null) {
            lastError = "no BLE advertiser (Bluetooth off?)"; advertising = false; return
        }
        // Old sets are stopped first so only this window's frames stay on air. advertising stays
        // false until a new set reports success.
        stopAll(adv)
        currentWindow = key.window
        startingAt = now
        val extended = adapter.isLeExtendedAdvertisingSupported &&
            adapter.leMaximumAdvertisingDataLength >= 43
        mode = if (extended) "extended" else "legacy x2"
        // In legacy mode, advertising turns true as soon as either of the two sets succeeds; if the
        // other fails, the next call starts both again.
        for (f in frames(key, extended)) start(adv, f, key.window, extended)
    }

    private fun start(adv: BluetoothLeAdvertiser, frame: ByteArray, window: Long, extended: Boolean) {
        val params = AdvertisingSetParameters.Builder()
            .setLegacyMode(!extended)
            .setConnectable(false).setScannable(false)
            .setInterval(1600) // ~1 s
            .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_MEDIUM)
        if (extended) params.setPrimaryPhy(BluetoothDevice.PHY_LE_1M)
            .setSecondaryPhy(BluetoothDevice.PHY_LE_1M)
        val data = AdvertiseData.Builder()
            .addManufacturerData(COMPANY, frame)
            .setIncludeDeviceName(false).setIncludeTxPowerLevel(false).build()
        // One callback object per set, captured so it can be stopped individually.
        val cb = object : AdvertisingSetCallback() {
            override fun onAdvertisingSetStarted(set: AdvertisingSet?, txPower: Int, status: Int) {
                // This locks the same monitor as the @Synchronized methods, because the callback
                // runs outside them.
                synchronized(IdAdvertiser) {
                    if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                        advertising = true; lastError = ""
                        Log.i(TAG, "id advert started w=$window mode=$mode frag=${"%02x".format(frame[4])} tx=$txPower")
                    } else {
                        Log.w(TAG, "id advert start failed status=$status mode=$mode")
                        sets.remove(this) // don't leak a failed set
                        startingAt = 0L // allow prompt retry instead of the 10 s wait
                        currentWindow = Long.MIN_VALUE // even if the other half is live
                        lastError = "advertise failed ($status)"
                    }
                }
            }
        }
        // The callback is registered before the start so a failure callback can remove it and
        // stopAll can reach it.
        sets.add(cb)
        runCatching { adv.startAdvertisingSet(params.build(), data, null, null, null, cb) }
            .onFailure {
                lastError = it.message ?: "advertise error"
                Log.e(TAG, "startAdvertisingSet", it)
            }
    }

    private fun stopAll(adv: BluetoothLeAdvertiser?) {
        sets.forEach { runCatching { adv?.stopAdvertisingSet(it) } }
        sets.clear(); advertising = false
    }

    @Synchronized
    fun stop(ctx: Context) {
        stopAll(ctx.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeAdvertiser)
        // Clears the window so the next ensure starts sets again instead of returning early.
        currentWindow = Long.MIN_VALUE
    }

    private const val TAG = "HoneSight"
}
