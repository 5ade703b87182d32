/*
 * Tests BirdsSync.syncNow against data written straight into filesDir. Detections in a closed
 * quarter-hour window are uploaded once and appear in /species and /map. The sent_window
 * preference acts as a cursor, so a repeat sync sends nothing more. A photo queue with one image
 * deleted and one metadata file truncated still publishes the remaining photo.
 */
package network.hone.app.birds

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import network.hone.standin.StandIns
import org.json.JSONArray
import org.json.JSONObject
import network.hone.app.sightings.Cells
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BirdsSyncTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Creates the parent folders so that writing the file succeeds.
     */
    private fun file(name: String) = File(ctx.filesDir, name).apply { parentFile?.mkdirs() }

    @Test fun uploadedWindowShowsInTheNextSpeciesAndMapReads() {
        StandIns.start()
        val latin = "Sylvia atricapilla"
        file("hone-node/witness_account").writeText("ivy" + System.nanoTime().toString(36))
        // Window index is milliseconds divided by 900_000. Taking two less than now gives a closed
        // window; for example, now in window 1000 gives win 998.
        val win = System.currentTimeMillis() / 900_000 - 2
        // The cursor is set just behind win, so win is the first window still unsent.
        ctx.getSharedPreferences("hone_birds", Context.MODE_PRIVATE).edit().putLong("sent_window", win - 1).apply()
        // Two detections of one species, at the window's start and one minute later, both inside
        // win.
        file("hone-node/sound/detections.jsonl").writeText((0..1).joinToString("\n") {
            JSONObject().put("t", win * 900_000 + 60_000 * it).put("name", latin).put("conf", 80.0)
                .put("lat", 48.8566).put("lon", 2.3522).put("acc", 20.0).toString()
        } + "\n")
        // Sightings before the sync, or 0 when the species is not listed yet.
        val before = JSONArray(BirdsSync.getJson("/species")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .firstOrNull { it.getString("latin") == latin }?.getInt("sightings") ?: 0

        // The last closed window when the sync starts (a quarter hour may turn while it runs).
        val lastClosed = System.currentTimeMillis() / 900_000 - 1
        BirdsSync.syncNow(ctx)

        val after = JSONArray(BirdsSync.getJson("/species")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .first { it.getString("latin") == latin }
        // Two detections in one window add a single sighting.
        assertEquals(before + 1, after.getInt("sightings"))
        assertEquals(win, after.getLong("last_window"))
        // After the sync the cursor sits on the last closed window, and the range allows for a
        // quarter hour turning during the run.
        assertTrue(ctx.getSharedPreferences("hone_birds", Context.MODE_PRIVATE).getLong("sent_window", 0) in
            lastClosed..System.currentTimeMillis() / 900_000 - 1)
        // The resolution-7 cell computed from the same coordinates must appear in the map
        // response.
        val cell = Cells.cell(48.8566, 2.3522, 7)
        val map = JSONArray(BirdsSync.getJson("/map?res=7"))
        assertTrue((0 until map.length()).any { map.getJSONObject(it).getString("cell") == cell })

        // The window is behind the cursor now: a second sync sends nothing more.
        BirdsSync.syncNow(ctx)
        assertEquals(before + 1, JSONArray(BirdsSync.getJson("/species")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .first { it.getString("latin") == latin }.getInt("sightings"))
    }

    @Test fun aQueuedPhotoWithItsImageGoneOrItsMetadataCutShortHoldsBackNoOther() {
        StandIns.start()
        val latin = "Erithacus rubecula"
        file("hone-node/witness_account").writeText("ivy" + System.nanoTime().toString(36))
        val bmp = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
        assertTrue(Birds.addPhoto(ctx, latin, bmp, System.currentTimeMillis(), null))
        // The short sleeps give the three photos distinct timestamps.
        Thread.sleep(5)
        assertTrue(Birds.addPhoto(ctx, latin, bmp, System.currentTimeMillis(), null))
        Thread.sleep(5)
        assertTrue(Birds.addPhoto(ctx, latin, bmp, System.currentTimeMillis(), null))
        // One photo's image is gone, its metadata still queued; another's metadata was cut short.
        val (cut, gone, kept) = Birds.myPhotos(ctx, latin).map { it.file }
        assertTrue(gone.delete())
        // Metadata sits beside each image, with the .jpg suffix replaced by .json.
        File(cut.path.removeSuffix(".jpg") + ".json").writeText("{\"latin\":\"Erith")

        BirdsSync.syncNow(ctx)

        assertEquals("published", JSONObject(File(kept.path.removeSuffix(".jpg") + ".json").readText()).getString("status"))
        // Neither broken entry may be counted as a failed photo upload.
        assertEquals(0L, network.hone.app.telemetry.Telemetry.uploadStats(ctx, "photos", System.currentTimeMillis())["failed"])
    }
}
