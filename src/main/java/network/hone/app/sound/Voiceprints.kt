/*
 * Wraps a native voice-tracking handle. `open` loads the library once, reads any saved state from
 * filesDir and builds the handle; after that each method forwards to one native call and parses
 * its JSON result. All public methods are synchronized on the instance, so native calls on one
 * handle never overlap. A handle of 0 marks the object as closed, and every method then returns an
 * empty or default value instead of calling native code.
 */
package network.hone.app.sound

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Tracker of individual bird voices, backed by the native hone_voiceprint
 * library. State persists to app-private storage (filesDir).
 */
class Voiceprints private constructor(private val file: File, private var handle: Long) : AutoCloseable {

    @Synchronized
    fun observe(species: String, embedding: FloatArray, tMs: Long, conf: Float): JSONObject? {
        if (handle == 0L) return null
        // A null from native gives null here too, so callers cannot tell a closed tracker from a
        // call that produced no result.
        val r = nativeObserve(handle, species, embedding, tMs, conf) ?: return null
        return JSONObject(r)
    }

    @Synchronized
    fun setLocation(lat: Double, lon: Double, tzMin: Int): Boolean {
        if (handle == 0L) return false
        return nativeSetLocation(handle, lat, lon, tzMin)
    }

    @Synchronized
    fun drainEvents(): JSONArray {
        if (handle == 0L) return JSONArray()
        // A null from native is read as an empty array, the same as when closed.
        return JSONArray(nativeQuery(handle, 0, 0, null) ?: "[]")
    }

    @Synchronized
    fun candidates(): JSONArray {
        if (handle == 0L) return JSONArray()
        return JSONArray(nativeQuery(handle, 1, 0, null) ?: "[]")
    }

    @Synchronized
    fun status(birdId: String): JSONObject? {
        if (handle == 0L) return null
        val r = nativeQuery(handle, 3, 0, birdId) ?: return null
        return JSONObject(r)
    }

    /** Full report as a JSON string, limited by [maxBytes]; "{}" when closed. */
    @Synchronized
    fun report(maxBytes: Int): String {
        if (handle == 0L) return "{}"
        return nativeQuery(handle, 2, maxBytes, null) ?: "{}"
    }

    @Synchronized
    fun name(birdId: String, name: String): String? {
        // When closed this returns the text "closed" rather than null.
        if (handle == 0L) return "closed"
        return nativeName(handle, birdId, name)
    }

    @Synchronized
    fun link(a: String, b: String): String? {
        if (handle == 0L) return null
        return nativeLink(handle, a, b)
    }

    @Synchronized
    fun save() {
        if (handle == 0L) return
        // State goes to a sibling .tmp file that is then renamed over the target, so a write that
        // fails midway leaves the earlier file in place; failures are only logged.
        val bytes = nativeSave(handle) ?: return
        runCatching {
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeBytes(bytes)
            tmp.renameTo(file)
        }.onFailure { Log.w(TAG, "save failed", it) }
    }

    @Synchronized
    override fun close() {
        if (handle != 0L) {
            // Saving has to come before nativeFree because save needs a live handle; zeroing the
            // handle afterwards makes a second close do nothing.
            save()
            nativeFree(handle)
            handle = 0L
        }
    }

    companion object {
        private const val TAG = "Voiceprints"

        /**
         * Evaluated once, when the companion is first used; a load failure is caught, and `open`
         * then returns null.
         */
        private val loaded: Boolean = runCatching { System.loadLibrary("hone_voiceprint") }.isSuccess

        /**
         * Open or create at filesDir/hone-node/sound/voiceprints.json.
         * Null if the native lib failed to load or refused the state.
         */
        fun open(ctx: Context, conf: JSONObject = JSONObject()): Voiceprints? {
            if (!loaded) return null
            val dir = File(ctx.filesDir, "hone-node/sound")
            val file = File(dir, "voiceprints.json").also { it.parentFile?.mkdirs() }
            // A file that exists but cannot be read is passed as null, the same as no file.
            val prior = if (file.exists()) runCatching { file.readBytes() }.getOrNull() else null
            val h = nativeNew(conf.toString(), prior)
            return if (h != 0L) Voiceprints(file, h) else null
        }

        /** Maps a probability to a spoken confidence word. */
        fun phrase(p: Double): String = when {
            // Thresholds are checked from the top down, so 0.75 fails 0.9 and lands on "likely";
            // exactly 0.5 gives "possibly".
            p >= 0.9 -> "very likely"
            p >= 0.7 -> "likely"
            p >= 0.5 -> "possibly"
            else -> "unsure"
        }

        @JvmStatic
        private external fun nativeFree(h: Long)

        @JvmStatic
        private external fun nativeLink(h: Long, a: String, b: String): String?

        @JvmStatic
        private external fun nativeName(h: Long, id: String, name: String): String?

        @JvmStatic
        private external fun nativeNew(cfg: String, state: ByteArray?): Long

        @JvmStatic
        private external fun nativeObserve(h: Long, species: String, emb: FloatArray, t: Long, conf: Float): String?

        // kind: 0 = drained events, 1 = candidates, 2 = report (arg = max bytes), 3 = status of bird [id]
        @JvmStatic
        private external fun nativeQuery(h: Long, kind: Int, arg: Int, id: String?): String?

        @JvmStatic
        private external fun nativeSave(h: Long): ByteArray?

        @JvmStatic
        private external fun nativeSetLocation(h: Long, lat: Double, lon: Double, tzMin: Int): Boolean
    }
}
