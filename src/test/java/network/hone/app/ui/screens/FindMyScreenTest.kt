/*
 * Drives the Find My screens of the full app, opened from Devices through "Find my things" and
 * "Keys and sharing". The tests write sealed sightings, shares and key bundles directly into
 * SightingStore and the app's files, then read the results back from the list's status lines. A
 * single phone plays both sides of a grant, switching accounts by rewriting the witness_account
 * file between steps. Helpers scroll the first scrollable container to a row before typing into it
 * or tapping it, and wait by retrying that scroll until the row exists. Account names carry a
 * per-instance suffix so that tests don't find each other's accounts.
 */
package network.hone.app.ui.screens

import android.content.Intent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.ExperimentalTestApi
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.security.KeyFactory
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import java.security.SecureRandom
import kotlinx.coroutines.runBlocking
import network.hone.app.MainActivity
import network.hone.app.data.ActiveKeyVault
import network.hone.app.sightings.Cells
import network.hone.app.sightings.FindMy
import network.hone.app.sightings.HwKeys
import network.hone.app.sightings.IdKeys
import network.hone.app.sightings.RoleKeys
import network.hone.app.sightings.SightingStore
import network.hone.app.sightings.hex
import network.hone.app.sightings.unhex
import network.hone.app.telemetry.Canonical
import network.hone.app.ui.AppMode
import network.hone.standin.StandIns
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.DERSet
import org.bouncycastle.asn1.DERTaggedObject
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Tall enough that the whole Find My list stays composed: a row scrolled out of view would cancel
// the action its card is still running.
@Config(qualifiers = "h3000dp")
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
class FindMyScreenTest {
    /**
     * An empty rule, so every test launches MainActivity itself through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The current nanoTime in base 36, appended to account names so each test instance has its own
     * names.
     */
    private val tag = System.nanoTime().toString(36)
    /**
     * A fresh random 32-byte key on every call.
     */
    private fun seed() = ByteArray(32).also { SecureRandom().nextBytes(it) }
    /**
     * Writes the account name the phone acts as to hone-node/witness_account, creating its
     * directory if needed.
     */
    private fun actAs(account: String) =
        File(app.filesDir, "hone-node/witness_account").apply { parentFile?.mkdirs() }.writeText(account)

    /**
     * Waits up to 15 000 ms for a node with this text, matched whole or as a substring.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Brings a row of the Find My list into view. */
    private fun at(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring))

    /** Waits until the Find My list holds [text] (its status line sits at the top). */
    private fun seen(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { runCatching { at(text, substring) }.isSuccess }

    /**
     * Scrolls to the labelled field, then types into it.
     */
    private fun type(label: String, text: String) { at(label); compose.onNodeWithText(label).performTextInput(text) }
    /**
     * Scrolls to the row, then clicks it.
     */
    private fun tap(text: String) { at(text); compose.onNodeWithText(text).performClick() }

    /** Opens Find things from the Devices tab, then its "Keys and sharing" (Find My). */
    private fun openFindMy(then: () -> Unit = {}) {
        // The first "Devices" node is taken as the tab; then runs the optional check while Find
        // things is open, before going on to Keys and sharing.
        compose.onAllNodesWithText("Devices").onFirst().performClick()
        compose.onNodeWithText("Find my things").performScrollTo().performClick()
        then()
        waitFor("Keys and sharing")
        compose.onNodeWithText("Keys and sharing").performScrollTo().performClick()
        waitFor("Find My")
    }

    /**
     * Each test starts with StandIns.start() and the app switched into Hone mode.
     */
    @Before fun setUp() {
        StandIns.start()
        AppMode.setHone(app, true)
    }

    @Test fun hideKeyAndANamedDevicesSightingShowInFindThingsWithItsPlace() {
        val hide = seed()
        val bike = IdKeys.ed25519Pub(seed()).hex()
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use {
            openFindMy { waitFor("No things yet", substring = true) }
            // A malformed key is refused and nothing is stored.
            type("this phone's hide key (64-hex)", "12ab")
            tap("Save hide key")
            seen("Expected 64 hex characters (0-9, a-f); got 4")
            compose.onNodeWithText("hide key saved").assertDoesNotExist()
            assertFalse(RoleKeys.has(app, "hide"))
            // 32 random bytes give the 64 hex characters the field accepts.
            type("this phone's hide key (64-hex)", hide.hex())
            tap("Save hide key")
            seen("hide key stored on this phone")
            compose.onNodeWithText("hide key saved").assertExists()

            type("device", bike)
            type("name", "Bike")
            tap("Save name")
            // The saved device is listed by name and the first 12 hex characters of its key.
            seen("Bike · ${bike.take(12)}…")

            // A passing phone seals what it saw of the bike to the bike's window key.
            val wk = IdKeys.windowKeyFromSeed(IdKeys.deviceSeed(hide, bike.unhex()), IdKeys.window())
            val cell = Cells.cell(52.3702, 4.8952, 11)!!
            // r is the signal strength shown in dBm, c and cp are the cells at resolutions 11 and
            // 9, and a is the accuracy shown as "within about 8 m".
            val saw = JSONObject().put("w", wk.window).put("r", -63).put("t", System.currentTimeMillis())
                .put("c", cell).put("cp", Cells.cell(52.3702, 4.8952, 9)).put("a", 8)
            // Sealed with the "hone-sighting-v1" label and filed under the window key's lid, the
            // same way a passing phone would upload it.
            SightingStore(app).use { it.putEncSighting(wk.lid.hex(), wk.window,
                IdKeys.seal(wk.pk, "hone-sighting-v1", saw.toString().toByteArray(), wk.lid), System.currentTimeMillis()) }

            tap("← Back")
            // The sighting is only found after a new search of the store.
            compose.onNodeWithText("Search again").performScrollTo().performClick()
            waitFor("Seen just now · within about 8 m")
            compose.onNodeWithText("Bike").assertExists()
            compose.onNodeWithText("cell $cell · -63 dBm · via this phone").assertExists()
            compose.onNodeWithText("Show on a map").performScrollTo().performClick()
            val (lat, lon) = Cells.center(cell)!!
            // The map link uses the center of the resolution-11 cell as both position and query,
            // labelled with the device name.
            assertEquals("geo:$lat,$lon?q=$lat,$lon(Bike)", shadowOf(app).nextStartedActivity.dataString)
        }
    }

    @Test fun sharingThisPhoneWritesTheGrantTheGranteeReadsUntilItIsRevoked() {
        // Random keys and per-test names; the grantor's active key and the grantee's memo key are
        // registered as account keys with StandIns.account.
        val grantor = "gina$tag"; val grantee = "hal$tag"
        val active = seed(); val memo = seed()
        val password = "correct horse battery"
        StandIns.account(grantor, 0, Canonical.hex(Canonical.pubOf(active)))
        StandIns.account(grantee, 0, null, memo = Canonical.hex(Canonical.pubOf(memo)))
        actAs(grantor)
        RoleKeys.set(app, "hide", seed())
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { scenario ->
            scenario.onActivity { act ->
                runBlocking { ActiveKeyVault.import(act, active.hex(), password.toCharArray(), Canonical.hex(Canonical.pubOf(active)), false) }
            }
            openFindMy()
            // Share and Revoke both stop at a signature prompt; this fills in the password and
            // signs.
            fun signWithPassword() {
                waitFor("Confirm signature")
                compose.onNodeWithText("Password").performTextInput(password)
                compose.onNodeWithText("Unlock and sign").performClick()
            }
            type("grantee pubkey (npub or hex)", grantee)
            tap("Share")
            signWithPassword()
            seen("share -> $grantee: 200", substring = true)

            // The grantee's phone reads the grant with its memo key.
            actAs(grantee)
            RoleKeys.set(app, "memo", memo)
            FindMy.setGrantors(app, listOf(grantor))
            tap("Refresh")
            seen("shared with me: 1")
            // The shared device is this phone's own device key, since one phone plays both sides.
            val device = RoleKeys.devicePub(app).hex()
            seen("@$grantor · $device")
            // The store holds exactly one shared device, and it is this phone's key.
            assertEquals(device, SightingStore(app).use { it.sharedDevices().single().device })

            actAs(grantor)
            tap("Revoke")
            signWithPassword()
            // The revoke status names "This phone" as the revoked device; after the grantee's next
            // refresh the share count is 0.
            seen("revoke This phone -> $grantee: 200", substring = true)
            actAs(grantee)
            tap("Refresh")
            seen("shared with me: 0")
        }
    }

    /** What the wallet host sends back for an exported hardware key: [key] wrapped to its RSA key
     *  the way Android imports a wrapped key (SecureKeyWrapper), as an HMAC-SHA256 key. */
    private fun wrapFor(spkiB64: String, key: ByteArray): String {
        // Reads the RSA public key from the base64 SubjectPublicKeyInfo the phone exported.
        val wrapKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(spkiB64)))
        // A random 32-byte AES transport key and a 12-byte GCM nonce cut from a random seed.
        val transport = seed(); val iv = seed().copyOf(12)
        val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding")
        // RSA-OAEP with SHA-256 as the digest and SHA-1 for MGF1.
        rsa.init(Cipher.ENCRYPT_MODE, wrapKey, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT))
        // KeyDescription: raw format (3), algorithm [2] HMAC (128), digest [5] SHA-256 (4).
        val description = DERSequence(arrayOf(ASN1Integer(3), DERSequence(arrayOf(
            DERTaggedObject(true, 2, ASN1Integer(128)), DERTaggedObject(true, 5, DERSet(ASN1Integer(4)))))))
        val gcm = Cipher.getInstance("AES/GCM/NoPadding")
        gcm.init(Cipher.ENCRYPT_MODE, SecretKeySpec(transport, "AES"), GCMParameterSpec(128, iv))
        // The DER of the key description is bound as GCM additional data, so the import must
        // present the same description to decrypt.
        gcm.updateAAD(description.getEncoded("DER"))
        val sealed = gcm.doFinal(key)
        // The sequence holds version 0, the RSA-wrapped transport key, the nonce, the description,
        // the ciphertext without its last 16 bytes and, last, the 16-byte GCM tag; the whole is
        // returned as base64 DER.
        return Base64.getEncoder().encodeToString(DERSequence(arrayOf(ASN1Integer(0), DEROctetString(rsa.doFinal(transport)),
            DEROctetString(iv), description, DEROctetString(sealed.copyOf(sealed.size - 16)),
            DEROctetString(sealed.copyOfRange(sealed.size - 16, sealed.size)))).getEncoded("DER"))
    }

    @Test fun hardwareKeyExportsAndTheGrantForItImportsAndPassesItsSelfTest() {
        actAs("gina$tag")
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use {
            openFindMy()
            seen("hardware key: not created yet")
            // Export writes a JSON file to the external files dir with the account, the hardware
            // key id and the RSA key to wrap for.
            tap("Export")
            seen("hardware key exported: ", substring = true)
            val export = JSONObject(File(app.getExternalFilesDir(null), HwKeys.EXPORT_FILE).readText())
            assertEquals("gina$tag", export.getString("account"))
            // Until a grant is imported, the hardware key is listed as held in software.
            seen("hardware key ${export.getString("hw_key").take(12)}… in software")

            // The wallet host grants this phone's device seed; the self-test vectors are derived
            // from the seed itself, the hardware derives from its PRK.
            val device = RoleKeys.devicePub(app).hex()
            val deviceSeed = seed()
            val now = IdKeys.window()
            // Lids for the current window and for the window 3000 earlier, so the self-test checks
            // two windows.
            val lids = JSONArray(listOf(now, now - 3000).map { w -> JSONObject().put("w", w).put("lid", IdKeys.windowKeyFromSeed(deviceSeed, w).lid.hex()) })
            val wk = IdKeys.windowKeyFromSeed(deviceSeed, now)
            // A test sighting sealed to the current window key, which the self-test must be able
            // to open.
            val sighting = JSONObject().put("w", now).put("blob", Base64.getEncoder().encodeToString(
                IdKeys.seal(wk.pk, "hone-sighting-v1", "{\"r\":-60}".toByteArray(), wk.lid)))
            val bundle = File(app.getExternalFilesDir(null), HwKeys.BUNDLE_FILE)
            // The grant wraps the seed's PRK to the phone's RSA key for its one device at
            // generation 0, and carries the self-test vectors.
            fun grant(hwKey: String) = JSONObject().put("owner", "gina$tag").put("hw_key", hwKey)
                .put("devices", JSONArray().put(JSONObject().put("device", device).put("generation", 0)
                    .put("wrapped", wrapFor(export.getString("wrap_spki"), IdKeys.seedPrk(deviceSeed)))))
                .put("selftest", JSONObject().put("device", device).put("lids", lids).put("sighting", sighting))
            // A grant made for another phone's hardware key is refused and kept.
            bundle.writeText(grant("00".repeat(32)).toString())
            tap("Import")
            // A bundle naming a hardware key other than the exported one is refused, and its file
            // is left in place.
            seen("import failed: bundle is for another phone's hardware key")
            bundle.writeText(grant(export.getString("hw_key")).toString())
            tap("Import")
            seen("imported 1 device seed(s) into software")
            // A bundle that imports is deleted from the external files dir.
            assertFalse(bundle.exists())
            seen("grant from @gina$tag: 1 device(s)")
            tap("Self-test")
            // Both lids match and the sighting opens, proving the imported seed derives the same
            // keys.
            seen("self-test: lids 2/2 match · test sighting decrypted")
            tap("Forget grant")
            // Forgetting the grant clears it from the status.
            seen("no grant imported")
        }
    }

    @Test fun showOnAMapWithNoMapAppLeavesFindThingsOpen() {
        val hide = seed()
        val bike = IdKeys.ed25519Pub(seed()).hex()
        RoleKeys.set(app, "hide", hide)
        // Derives the same window key the first test builds, but the hide key and device name are
        // stored directly instead of through the UI.
        val wk = IdKeys.windowKeyFromSeed(IdKeys.deviceSeed(hide, bike.unhex()), IdKeys.window())
        val saw = JSONObject().put("w", wk.window).put("r", -63).put("t", System.currentTimeMillis())
            .put("c", Cells.cell(52.3702, 4.8952, 11)).put("a", 8)
        SightingStore(app).use {
            it.putOwnedDevice("Bike", bike)
            it.putEncSighting(wk.lid.hex(), wk.window,
                IdKeys.seal(wk.pk, "hone-sighting-v1", saw.toString().toByteArray(), wk.lid), System.currentTimeMillis())
        }
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use {
            compose.onAllNodesWithText("Devices").onFirst().performClick()
            compose.onNodeWithText("Find my things").performScrollTo().performClick()
            waitFor("Seen just now · within about 8 m")
            // No app on this phone handles map links.
            shadowOf(app).checkActivities(true)
            compose.onNodeWithText("Show on a map").performScrollTo().performClick()
            compose.waitForIdle()
            // The screen must stay on Find things, with the bike still shown.
            compose.onNodeWithText("Bike").assertExists()
        }
    }

    /**
     * "gina<tag>" with device "x1" and "gina<tag>x" with device "1" join to the same text, so the
     * list must not treat them as one row.
     */
    @Test fun sharesWhoseGrantorAndDeviceJoinToTheSameTextBothShow() {
        SightingStore(app).use {
            it.replaceShared("gina$tag", listOf(SightingStore.Shared("gina$tag", "x1", "", "{}")))
            it.replaceShared("gina${tag}x", listOf(SightingStore.Shared("gina${tag}x", "1", "", "{}")))
        }
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use {
            openFindMy()
            seen("@gina$tag · x1")
            // Both rows must be found, each under its own grantor.
            seen("@gina${tag}x · 1")
        }
    }
}
