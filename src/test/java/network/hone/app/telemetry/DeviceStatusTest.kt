/*
 * Checks that a forced device status upload succeeds once and that an unforced call right after
 * sends nothing. Both are counted through Telemetry.uploadStats.
 */
package network.hone.app.telemetry

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import network.hone.standin.StandIns
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceStatusTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test fun signedStatusIsAcceptedOnceAndNotResentUntilDue() {
        StandIns.start()
        File(ctx.filesDir, "hone-node").mkdirs()
        // A name unique to this run, so status rows from earlier runs do not mix in.
        File(ctx.filesDir, "hone-node/witness_account").writeText("kit" + System.nanoTime().toString(36))
        DeviceStatus.maybeSend(ctx, force = true)
        assertEquals(1L, Telemetry.uploadStats(ctx, "status", System.currentTimeMillis())["ok"])
        // This call is not forced and not yet due, so the ok count stays at 1.
        DeviceStatus.maybeSend(ctx)
        assertEquals(1L, Telemetry.uploadStats(ctx, "status", System.currentTimeMillis())["ok"])
    }
}
