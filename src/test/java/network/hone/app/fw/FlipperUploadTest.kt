/*
 * Takes the installer past the release check over USB to FlipperStandIn. An RpcSession over
 * UsbFlipper pings, reads battery and free space, makes the update folders, writes files with
 * progress callbacks, compares MD5s and starts an update. The first link leaves an 8 KiB partial
 * file, and on the second link its MD5 doesn't match, so the whole file is sent again. Two more
 * tests check that a BLE or USB link that never finishes session setup ends in
 * TimeoutCancellationException with the link closed.
 */
package network.hone.app.fw

import android.bluetooth.BluetoothManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import kotlin.random.Random
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.FlipperStandIn

/** The installer's steps past the release check (which no package here passes), over USB to the stand-in Flipper. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FlipperStandIn.Connection::class])
class FlipperUploadTest {
    @Test fun uploadIsVerifiedByMd5AndAPartialFileIsSentAgain() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val flipper = FlipperStandIn()
        val usb = flipper.plugIn(app)
        assertEquals("USB", FirmwareInstaller(app).link())
        // Seed 7 makes the 20 000 bytes the same on every run.
        val data = Random(7).nextBytes(20_000)
        val dir = "/ext/update/hone-test"
        val path = "$dir/firmware.dfu"

        // Preflight, then a first attempt whose link dropped after 8 KiB.
        UsbFlipper.open(app, usb).use { link ->
            val rpc = RpcSession(link)
            assertTrue(rpc.ping())
            assertEquals(true to 76, FirmwarePackage.batteryOk(rpc.powerInfo()))
            // Free space must exceed the file size plus 1 MiB.
            assertTrue(rpc.freeSpace("/ext")!! > data.size + 1_048_576)
            // This write fails while the folder is missing; the parent is made before the child.
            assertFalse(rpc.writeFile(path, data) { })   // its folder isn't made yet
            rpc.mkdir("/ext/update")
            rpc.mkdir(dir)
            assertNull(rpc.md5(path))
            assertTrue(rpc.writeFile(path, data.copyOf(8192)) { })
        }

        UsbFlipper.open(app, usb).use { link ->
            val rpc = RpcSession(link)
            assertNotEquals(FirmwarePackage.md5Hex(data), rpc.md5(path))
            val sent = ArrayList<Int>()
            assertTrue(rpc.writeFile(path, data) { sent += it })
            // Progress reports a running total per 8192-byte chunk: 8192, then 16384, then the
            // last 3616 bytes reach 20 000.
            assertEquals(listOf(8192, 16384, 20_000), sent)
            assertEquals(FirmwarePackage.md5Hex(data), rpc.md5(path))
            assertArrayEquals(data, flipper.file(path))

            assertTrue(rpc.writeFile("$dir/update.fuf", "Firmware: firmware.dfu\n".toByteArray()) { })
            assertEquals(0L, rpc.update("$dir/update.fuf"))
            assertEquals("0.3.1-hone", FirmwarePackage.versionOf(rpc.deviceInfo()))
        }
    }

    @Test fun aBluetoothLinkThatNeverFinishesSetupIsClosedAtTheTimeout() {
        val app = RuntimeEnvironment.getApplication()
        // No Flipper answers at this address, so GATT setup never completes.
        val device = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("C0:11:22:33:44:55")
        val e = runCatching { runBlocking { BleFlipper.open(app, device) } }.exceptionOrNull()
        assertTrue("$e", e is TimeoutCancellationException)
        assertTrue(shadowOf(shadowOf(device).bluetoothGatts.single()).isClosed)
    }

    @Test @Config(shadows = [Silent::class])
    fun aUsbLinkThatNeverEchoesTheSessionCommandIsClosed() {
        val app = RuntimeEnvironment.getApplication()
        val usb = FlipperStandIn().plugIn(app)
        val e = runCatching { runBlocking { UsbFlipper.open(app, usb) } }.exceptionOrNull()
        assertTrue("$e", e is TimeoutCancellationException)
        assertTrue(Silent.closed)
    }

    /** A USB serial line that takes what is written and never answers. */
    @Implements(UsbDeviceConnection::class)
    class Silent {
        @Implementation fun claimInterface(intf: UsbInterface, force: Boolean): Boolean = true
        @Implementation fun releaseInterface(intf: UsbInterface): Boolean = true
        @Implementation
        fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int = 0
        @Implementation
        fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
            if (endpoint.direction == UsbConstants.USB_DIR_IN) { Thread.sleep(timeout.toLong()); -1 } else length
        @Implementation fun close() { closed = true }

        /**
         * Kept in the companion so the test can read it after open fails; volatile because close
         * may run on another thread.
         */
        companion object { @Volatile var closed = false }
    }
}
