/*
 * Reads a release manifest and its .sig from the update URL and tests FirmwarePackage.verify. With
 * the default keys the manifest is refused for the release key. With the manifest's own
 * signature.key passed in, it verifies and each listed file matches its download. A manifest
 * changed in one byte is refused even with that key.
 */
package network.hone.app.fw

import java.net.URL
import network.hone.standin.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirmwareReleaseTest {
    private val url = "https://updates.example/app/firmware/manifest.json"

    @Before fun standIn() { StandIns.start() }

    @Test fun releaseSignedByAnotherKeyIsRefusedAndItsFilesCheckAgainstTheTrustedKey() {
        val manifest = URL(url).readBytes()
        val sig = URL("$url.sig").readBytes()
        // The pinned release key stays in force: the stand-in signs with its own.
        val refused = assertThrows(FirmwarePackage.Refused::class.java) { FirmwarePackage.verify(manifest, sig) }
        assertTrue(refused.message!!.contains("release key"))

        val key = JSONObject(String(manifest)).getJSONObject("signature").getString("key")
        val rel = FirmwarePackage.verify(manifest, sig, keys = listOf(key))
        assertEquals("/ext/update/hone-standin/update.fuf", rel.start)
        for (f in rel.files) assertTrue(f.name, FirmwarePackage.matches(f, URL(URL(url), f.url).readBytes()))
        // Raises byte 10 by one, so the signature no longer matches the bytes.
        val tampered = manifest.copyOf().also { it[10] = (it[10] + 1).toByte() }
        assertThrows(FirmwarePackage.Refused::class.java) { FirmwarePackage.verify(tampered, sig, keys = listOf(key)) }
    }
}
