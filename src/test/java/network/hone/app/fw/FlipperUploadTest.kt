package network.hone.app.fw

import kotlin.random.Random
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
import org.robolectric.annotation.Config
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
        val data = Random(7).nextBytes(20_000)
        val dir = "/ext/update/hone-test"
        val path = "$dir/firmware.dfu"

        // Preflight, then a first attempt whose link dropped after 8 KiB.
        UsbFlipper.open(app, usb).use { link ->
            val rpc = RpcSession(link)
            assertTrue(rpc.ping())
            assertEquals(true to 76, FirmwarePackage.batteryOk(rpc.powerInfo()))
            assertTrue(rpc.freeSpace("/ext")!! > data.size + 1_048_576)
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
            assertEquals(listOf(8192, 16384, 20_000), sent)
            assertEquals(FirmwarePackage.md5Hex(data), rpc.md5(path))
            assertArrayEquals(data, flipper.file(path))

            assertTrue(rpc.writeFile("$dir/update.fuf", "Firmware: firmware.dfu\n".toByteArray()) { })
            assertEquals(0L, rpc.update("$dir/update.fuf"))
            assertEquals("0.3.1-hone", FirmwarePackage.versionOf(rpc.deviceInfo()))
        }
    }
}
