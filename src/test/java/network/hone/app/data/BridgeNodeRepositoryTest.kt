/*
 * Checks the repository from NodeRepositories.get against the chain. A phone whose
 * hone-node/witness_account names an account starts as witness even when started with isClock
 * false, and it reports an epoch, one peer per LiveChain.BOOTSTRAP entry and a seat under that
 * account. Stopping drops it to zero peers. A second start is logged once under HoneNode as
 * NodeException.AlreadyRunning and leaves the node running.
 */
package network.hone.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import network.hone.standin.StandIns
import network.hone.standin.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import uniffi.hone_miner.NodeException

@RunWith(RobolectricTestRunner::class)
class BridgeNodeRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun standIns() {
        StandIns.start()
        AndroidKeyStoreStandIn.install()
    }

    @Test fun linkedPhoneStartsAsWitnessAndStops() = runBlocking {
        File(app.filesDir, "hone-node").mkdirs()
        // The name is written with a trailing newline, yet the seat must start with exactly
        // "alice@", so the line break has to be dropped when the file is read.
        File(app.filesDir, "hone-node/witness_account").writeText("alice\n")
        val repo = NodeRepositories.get(app)

        repo.start(isMiner = false, isClock = false)
        val on = repo.observe().first()
        assertTrue(on.running)
        assertTrue("a linked account turns on witness mode", on.isClock)
        assertEquals(LiveChain.BOOTSTRAP.size, on.peers)
        assertNotNull("epoch from the chain", on.epoch)
        assertTrue(on.seat!!.startsWith("alice@"))

        repo.stop()
        val off = repo.observe().first()
        assertFalse(off.running)
        assertEquals(0, off.peers)
    }

    @Test fun secondStartReportsAlreadyRunning() = runBlocking {
        val repo = NodeRepositories.get(app)
        repo.start(isMiner = false, isClock = true)
        repo.start(isMiner = false, isClock = true)
        // The count of one holds only if the first start logs nothing under this tag.
        val failures = ShadowLog.getLogsForTag("HoneNode")
        assertEquals(1, failures.size)
        assertTrue(failures[0].throwable is NodeException.AlreadyRunning)
        assertTrue(repo.observe().first().running)
        repo.stop()
    }
}
