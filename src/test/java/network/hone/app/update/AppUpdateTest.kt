/*
 * Checks AppUpdate against the update server that StandIns starts before each test. A published
 * newer build is downloaded, and its length, last progress value and SHA-256 must all match what
 * was published. A hash mismatch must throw and leave no APK in the cache.
 */
package network.hone.app.update

import androidx.test.core.app.ApplicationProvider
import java.security.MessageDigest
import network.hone.standin.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Before fun standIn() { StandIns.start() }

    @Test fun newerBuildIsFoundDownloadedAndVerified() {
        val info = AppUpdate.available(ctx)
        assertNotNull("the updates server publishes a newer build", info)
        var last = 0L
        // The callback receives the bytes downloaded so far; its last value must equal the full
        // size.
        val apk = AppUpdate.download(ctx, info!!) { done, _ -> last = done }
        assertEquals(info.size, apk.length())
        assertEquals(info.size, last)
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(info.sha256, sha)
        assertTrue(apk.path.endsWith("hone-${info.versionCode}.apk"))
    }

    @Test(expected = IllegalStateException::class)
    fun downloadNotMatchingThePublishedHashIsRefused() {
        val info = AppUpdate.available(ctx)!!
        // The copied info carries a hash the file does not have, so download must throw; the
        // finally block checks that no APK was left under cacheDir/update.
        try { AppUpdate.download(ctx, info.copy(sha256 = "0".repeat(64))) { _, _ -> } }
        finally { assertTrue(java.io.File(ctx.cacheDir, "update/hone-${info.versionCode}.apk").exists().not()) }
    }
}
