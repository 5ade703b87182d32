/*
 * Robolectric tests of RawUploader.flush draining RawRecorder's queue of .gz captures and their
 * .json metadata. On a metered network both captures stay queued. On Wi-Fi, a capture whose bytes
 * match its metadata's sha256 moves to storeDir and its .json leaves the queue. A capture whose
 * hash differs, or whose metadata cannot be parsed, moves under refused/. Each test starts
 * StandIns and writes a witness_account file before queueing.
 */
package network.hone.app.raw

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.MessageDigest
import network.hone.standin.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.IpCamera

@RunWith(RobolectricTestRunner::class)
class RawUploaderTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /** Queues one capture; its metadata names [claimed] as the capture's bytes. */
    private fun queue(name: String, body: ByteArray, claimed: ByteArray = body) {
        val q = RawRecorder.qdir(ctx).apply { mkdirs() }
        File(q, "$name.gz").writeBytes(body)
        // Lower-case hex SHA-256 of claimed, so passing a claimed that differs from body makes the
        // stored hash disagree with the .gz.
        val sha = MessageDigest.getInstance("SHA-256").digest(claimed).joinToString("") { "%02x".format(it) }
        File(q, "$name.json").apply {
            writeText(JSONObject().put("window", 1_990_000).put("cell", "872830828ffffff").put("sha256", sha).toString())
        }
    }

    @Test fun onWifiASignedCaptureIsStoredAndOneNotMatchingItsMetadataIsSetAsideOnAMeteredNetworkBothWait() {
        StandIns.start()
        File(ctx.filesDir, "hone-node").mkdirs()
        // The base-36 nanoTime suffix gives each run a distinct account name.
        File(ctx.filesDir, "hone-node/witness_account").writeText("jay" + System.nanoTime().toString(36))
        queue("a", byteArrayOf(1, 2, 3, 4))
        // b's metadata hashes the single byte 9, not its three bytes, so b fails the check.
        queue("b", byteArrayOf(5, 6, 7), claimed = byteArrayOf(9))

        // Robolectric's phone starts on a metered mobile network: fresh captures wait for Wi-Fi.
        RawUploader.flush(ctx)
        // Both captures are still waiting after the metered flush.
        assertEquals(2, RawUploader.queued(ctx))

        IpCamera.wifiOnLoopback(ctx)
        RawUploader.flush(ctx)

        assertTrue(File(RawUploader.storeDir(ctx), "a.gz").exists())
        assertTrue(File(RawRecorder.qdir(ctx), "refused/b.gz").exists())
        // Once a is stored, its metadata is gone from the queue too.
        assertFalse(File(RawRecorder.qdir(ctx), "a.json").exists())
        assertEquals(0, RawUploader.queued(ctx))
    }

    @Test fun aCaptureWhoseMetadataWasCutShortIsSetAsideAndTheQueueMovesOn() {
        StandIns.start()
        File(ctx.filesDir, "hone-node").mkdirs()
        File(ctx.filesDir, "hone-node/witness_account").writeText("jay" + System.nanoTime().toString(36))
        queue("a", byteArrayOf(1, 2, 3))
        queue("b", byteArrayOf(4, 5, 6))
        // The recording was interrupted while its metadata was written.
        File(RawRecorder.qdir(ctx), "a.json").writeText("{\"window\":1990000,\"ce")

        IpCamera.wifiOnLoopback(ctx)
        RawUploader.flush(ctx)

        assertTrue(File(RawUploader.storeDir(ctx), "b.gz").exists())
        assertTrue(File(RawRecorder.qdir(ctx), "refused/a.gz").exists())
        assertEquals(0, RawUploader.queued(ctx))
    }
}
