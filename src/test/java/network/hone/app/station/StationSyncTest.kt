/*
 * Checks that StationSync posts each finished detection window once, as a station sighting,
 * counted through the sightings field of the species list.
 */
package network.hone.app.station

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URL
import network.hone.standin.StandIns
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StationSyncTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Reads the species list over HTTP and returns the sightings count for the Latin name, or 0
     * when the name is not listed.
     */
    private fun heardCount(latin: String): Int {
        val all = JSONArray(URL("https://birds.example/api/birds/species").readText())
        return (0 until all.length()).map { all.getJSONObject(it) }.firstOrNull { it.getString("latin") == latin }?.getInt("sightings") ?: 0
    }

    @Test fun finishedWindowsArePostedOnceAsStationSightings() {
        StandIns.start()
        File(ctx.filesDir, "hone-node").mkdirs()
        File(ctx.filesDir, "hone-node/witness_account").writeText("wren-sync")
        val now = System.currentTimeMillis()
        val st = Station("0f1e2d3c4b5a6978", "Hedge", "127.0.0.9", 8554, "/live", null, "PCMU", 8000, "C",
            "87195da49ffffff", "host", true, now - 3_600_000)
        StationStore.save(ctx, st)
        val before = heardCount("Sylvia atricapilla")
        // Two frames in the last finished window, one in the window still filling.
        val last = (now / StationPipeline.WINDOW_MS - 1) * StationPipeline.WINDOW_MS + 1_000   // both frames inside it
        File(StationStore.dataDir(ctx, st.id), "detections.jsonl").writeText(listOf(last, last + 5_000, now).joinToString("") {
            JSONObject().put("t", it).put("name", "Sylvia atricapilla").put("conf", 64.0).toString() + "\n"
        })
        StationSync.maybeFlush(ctx, force = true)
        // Two frames of one species in one window raise the count by one, not two.
        assertEquals(before + 1, heardCount("Sylvia atricapilla"))
        // A second flush sends nothing again.
        StationSync.maybeFlush(ctx, force = true)
        assertEquals(before + 1, heardCount("Sylvia atricapilla"))
    }
}
