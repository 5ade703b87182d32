package network.hone.app.birds

import android.content.Context
import android.net.Uri
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * "Learn the call": fetches reference song recordings for one species from
 * the server and caches the audio clips in a small streaming cache so a
 * second play can be served from disk. Every recording carries its recordist
 * and license metadata.
 */
object BirdCalls {
    private const val MAX_BYTES = 120L * 1024 * 1024   // small, bounded call cache
    /**
     * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, above Int's maximum, so the Long literals are
     * required.
     */
    private const val MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000L  // evict after 30 days idle
    private const val MAX_FILES = 20                   // cap on cached resources

    @Volatile private var cache: SimpleCache? = null
    private val meta = HashMap<String, CallResult.Ok>() // session memo of server metadata

    /**
     * A 404 or 503 means no reference calls are available, which is an
     * expected state rather than an error. Network/parse failures are
     * reported as "unavailable" too.
     */
    fun fetch(latin: String): CallResult {
        // Only Ok results are memoized, so every Unavailable outcome is retried on the next call.
        synchronized(meta) { meta[latin] }?.let { return it }
        return try {
            val url = URL("https://app-server.example/api/birds/call/" + Uri.encode(latin))
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = 40_000
                setRequestProperty("User-Agent", "HONE-app/1.0")
            }
            if (conn.responseCode == 404 || conn.responseCode == 503) {
                conn.disconnect()
                return CallResult.Unavailable("reference calls are not available yet")
            }
            if (conn.responseCode >= 400) {
                conn.disconnect()
                return CallResult.Unavailable("could not load calls (HTTP ${conn.responseCode})")
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val arr = JSONObject(body).optJSONArray("recordings") ?: JSONArray()
            val list = (0 until arr.length()).map { arr.getJSONObject(it) }.mapNotNull { o ->
                val file = o.optString("file_url")
                if (!file.startsWith("https://")) return@mapNotNull null // only https file urls are accepted
                XcRecording(
                    xcId = o.optString("xc_id"), recordist = o.optString("recordist"),
                    license = o.optString("license"), licenseUrl = o.optString("license_url"),
                    quality = o.optString("quality"), fileUrl = file,
                    pageUrl = o.optString("page_url"), length = o.optString("length"),
                    type = o.optString("type"),
                )
            }
            if (list.isEmpty()) return CallResult.Unavailable("no reference recordings for this species")
            CallResult.Ok(list).also { ok -> synchronized(meta) { meta[latin] = ok } }
        } catch (e: Throwable) {
            // Catches every Throwable, including JSON parse errors, so callers only ever see Ok or
            // Unavailable.
            CallResult.Unavailable("could not load calls (offline?)")
        }
    }

    @Synchronized
    private fun cache(ctx: Context): SimpleCache {
        // Synchronized so only one SimpleCache is ever built for the "bird-calls" folder; Media3
        // rejects a second instance on the same directory.
        return cache ?: SimpleCache(
            File(ctx.applicationContext.cacheDir, "bird-calls"),
            LeastRecentlyUsedCacheEvictor(MAX_BYTES),
            StandaloneDatabaseProvider(ctx.applicationContext),
        ).also { cache = it }
    }

    /**
     * A DataSource factory that streams HTTPS audio and caches it (read-write).
     * Pass to a MediaSource for playback.
     */
    fun dataSource(ctx: Context): CacheDataSource.Factory {
        // Pruning failures are caught inside prune and ignored, so building the factory still
        // proceeds.
        prune(ctx)
        val upstream = DefaultHttpDataSource.Factory()
            .setUserAgent("HONE-app/1.0 (https://app-server.example)")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(10_000).setReadTimeoutMs(20_000)
        return CacheDataSource.Factory()
            .setCache(cache(ctx))
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    /** Stable per-recording cache key. */
    fun cacheKey(r: XcRecording): String = "xc-${r.xcId}"

    /**
     * Keep the call cache from growing without bound: drop clips idle past
     * MAX_AGE_MS, then keep only the MAX_FILES - 1 most recently touched.
     * Runs before a new data source factory is built.
     */
    private fun prune(ctx: Context): Result<Unit> = runCatching {
        val c = cache(ctx)
        val now = System.currentTimeMillis()
        // Copied to a list first because removeResource changes the cache's key set while it is
        // being walked.
        val keys = c.keys.toList()
        // A key with no cached spans maps to 0L, so it always counts as idle and is removed.
        val idle = keys.associateWith { k ->
            c.getCachedSpans(k).maxOfOrNull { it.lastTouchTimestamp } ?: 0L
        }
        idle.filter { now - it.value > MAX_AGE_MS }.keys.forEach { c.removeResource(it) }
        val remaining = idle.filter { now - it.value <= MAX_AGE_MS }
        // Keeps only the MAX_FILES - 1 (19) most recently touched resources, leaving room for the
        // clip about to be played under the MAX_FILES cap.
        remaining.entries.sortedByDescending { it.value }.drop(MAX_FILES - 1)
            .forEach { c.removeResource(it.key) }
    }
}
