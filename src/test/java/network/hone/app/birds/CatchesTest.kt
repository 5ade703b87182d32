/*
 * Unit-tests Catches scoring and replay detection on handmade Detection lists, and how a photo's
 * stored status affects the shiny shown on its Collection card.
 */
package network.hone.app.birds

import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import java.io.File
import network.hone.app.sound.Detection
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatchesTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Only the kind and probability vary; the other Prior arguments stay fixed.
     */
    private fun prior(kind: String, p: Double) = Catches.Prior(kind, p, 1.5, 0.0, null, "local")
    /**
     * With no embedding values given, the Detection has a null embedding.
     */
    private fun call(conf: Float, vararg emb: Float) = Detection("Parus major", conf, 0L, if (emb.isEmpty()) null else emb)

    @Test fun aCatchNeedsThreeCallsAndMoreEvidenceWhenTheSpeciesIsOutOfRange() {
        val strong = List(3) { call(0.9f) }
        // Two strong calls fall short even in season; three are enough.
        assertFalse(Catches.score(strong.take(2), prior("in_season", 0.20)).caught)
        assertTrue(Catches.score(strong, prior("in_season", 0.20)).caught)
        // With an out-of-range prior of 0.003, three calls fail and a fourth tips the score.
        assertFalse(Catches.score(strong, prior("out", 0.003)).caught)
        assertTrue(Catches.score(strong + call(0.9f), prior("out", 0.003)).caught)
    }

    @Test fun nearlyIdenticalCallsLookReplayed() {
        // The first and third embeddings differ only in the last component, 0.1 against 0.11, so
        // the calls look replayed; the middle call has no embedding. In the second list the
        // embeddings point different ways.
        assertTrue(Catches.looksReplayed(listOf(call(0.9f, 1f, 0f, 0.1f), call(0.8f), call(0.9f, 1f, 0f, 0.11f))))
        assertFalse(Catches.looksReplayed(listOf(call(0.9f, 1f, 0f, 0f), call(0.9f, 0f, 1f, 0f), call(0.9f))))
    }

    @Test fun aPhotoTheServerRefusedEarnsNoShiny() {
        val bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        assertTrue(Birds.addPhoto(ctx, "Parus major", bmp, 1L, null))
        assertEquals(Collection.Shiny.PHOTO, Collection.card(ctx, "Parus major", null).shiny)
        // BirdsSync marks a photo the server refused this way.
        val meta = File(ctx.filesDir, "birds/photos/Parus_major").listFiles { f -> f.extension == "json" }!!.single()
        meta.writeText(JSONObject(meta.readText()).put("status", "refused").toString())
        assertNull(Collection.card(ctx, "Parus major", null).shiny)
    }
}
