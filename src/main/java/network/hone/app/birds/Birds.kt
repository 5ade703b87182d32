package network.hone.app.birds

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import java.io.File
import java.net.URLDecoder
import org.json.JSONObject

/**
 * Bird-sound module. Reads the detection stream written under `<filesDir>/hone-node/sound/`
 * (`detections.jsonl`, `reports.jsonl`) and keeps its own state under `<filesDir>/birds/`.
 */
object Birds {
    private const val TAG = "HoneBirds"

    // Binomial → common name table from the assets. Loaded once; empty if missing or unreadable.
    @Volatile private var names: Map<String, String>? = null
    fun english(ctx: Context, latin: String): String? {
        // A failed load stores an empty map rather than null, so it is not retried.
        if (names == null) names = runCatching {
            val s = ctx.assets.open("birds/names_en.json").bufferedReader().readText()
            val o = JSONObject(s); o.keys().asSequence().associateWith { o.getString(it) }
        }.getOrElse { emptyMap() }
        return names!![latin]
    }
    // `sound/` lives under the node's data root; `birds/` is this module's own directory.
    private fun soundDir(ctx: Context) = File(ctx.filesDir, "hone-node/sound")
    private fun birdDir(ctx: Context) = File(ctx.filesDir, "birds").also { it.mkdirs() }

    /**
     * "Showing" for a detection: the user's label wins — a confirmed sighting counts no
     * matter how far it is, a rejection nothing. Unlabeled falls back to the auto-tagged
     * rarity and the local range.
     */
    fun counts(ctx: Context, h: Heard): Boolean =
        h.label == true || h.label != false && !h.rare && !Range.isRare(ctx, h.name)

    fun unlikelyHere(ctx: Context, latin: String): Boolean = Range.isRare(ctx, latin)

    private fun heardRaw(ctx: Context): List<Heard> {
        val out = ArrayList<Heard>()
        val det = File(soundDir(ctx), "detections.jsonl")
        if (det.exists()) det.forEachLine { l ->
            runCatching {
                val o = JSONObject(l)
                out += Heard(o.getLong("t"), o.getString("name"), o.getDouble("conf"),
                    o.optDouble("lat").takeIf { !it.isNaN() }, o.optDouble("lon").takeIf { !it.isNaN() },
                    o.optBoolean("rare"), acc = o.optDouble("acc").takeIf { !it.isNaN() })
            }
        }
        // Aggregate windows not already covered by per-event rows (windows end at t+900s).
        val oldest = out.minOfOrNull { it.t } ?: Long.MAX_VALUE
        val rep = File(soundDir(ctx), "reports.jsonl")
        if (rep.exists()) rep.forEachLine { l ->
            runCatching {
                val o = JSONObject(l)
                // Reports count in 15-minute windows: the index times 900,000 ms is the start, and
                // one more window is the end. For example, window 2 starts at 1,800,000 and ends
                // at 2,700,000. A window is added only if it ended at or before the oldest
                // per-event row. With no per-event rows, oldest is Long.MAX_VALUE, so every window
                // is kept.
                val end = o.getLong("window") * 900_000L + 900_000L
                if (end > oldest) return@runCatching
                val arr = o.getJSONArray("species")
                for (i in 0 until arr.length()) {
                    val s = arr.getJSONObject(i)
                    out += Heard(o.getLong("window") * 900_000L, s.getString("name"),
                        s.getInt("conf_q8") * 100.0 / 255, null, null)
                }
            }
        }
        return out.sortedByDescending { it.t }
    }

    /** heardRaw with personal verdicts applied (the label wins). */
    fun heard(ctx: Context): List<Heard> {
        val lab = labels(ctx)
        return heardRaw(ctx).map { h ->
            val v = lab[key(h.t, h.name)] ?: return@map h
            h.copy(label = v)
        }
    }

    private fun key(t: Long, name: String) = "$t|$name"
    // One JSON line per verdict, append-only.
    private fun labelFile(ctx: Context) = File(soundDir(ctx), "labels.jsonl")
    fun labels(ctx: Context): Map<String, Boolean> {
        val f = labelFile(ctx); if (!f.exists()) return emptyMap()
        val out = HashMap<String, Boolean>()
        // Later lines overwrite earlier ones for the same time and name, so the last verdict
        // appended wins. Unparsable lines are skipped.
        f.forEachLine { l -> runCatching { JSONObject(l) }.getOrNull()?.let { out[key(it.getLong("t"), it.getString("name"))] = it.getBoolean("ok") } }
        return out
    }
    fun label(ctx: Context, h: Heard, ok: Boolean) {
        // emb records whether an embedding existed when the verdict was given.
        labelFile(ctx).appendText(JSONObject().put("t", h.t).put("name", h.name).put("ok", ok)
            .put("conf", h.conf).put("at", System.currentTimeMillis())
            .put("emb", File(soundDir(ctx), "emb/${h.t}.f32").exists()).toString() + "\n")
    }
    /** (confirmed, rejected) embedding-backed verdicts — what a personal head can train on. */
    fun trainingCounts(ctx: Context): Pair<Int, Int> {
        // Keys are "t|name", and embeddings are stored per time only. Two species labeled at the
        // same t share one embedding check.
        val lab = labels(ctx).filterKeys { File(soundDir(ctx), "emb/${it.substringBefore('|')}.f32").exists() }
        return lab.values.count { it } to lab.values.count { !it }
    }

    /**
     * A field guide of your own heard list: one card per species, in-range ones first, then
     * most recent, with the best confidence heard.
     */
    fun mySpecies(ctx: Context): List<MySpecies> {
        val range = Range.current(ctx)
        // Rejected detections are dropped. Out-of-range species are kept only at 85% confidence or
        // more. With no range, every species is kept.
        return heard(ctx).filter { it.label != false && (range == null || range.contains(it.name) || it.conf >= 85) }
            .groupBy { it.name }.map { (name, hs) ->
                MySpecies(name, english(ctx, name), hs.size, hs.minOf { it.t }, hs.maxOf { it.t },
                    hs.maxOf { it.conf }, hs,
                    (range != null && name !in range || hs.any { it.rare }) && hs.none { it.label == true })
            }.sortedWith(compareBy<MySpecies> { it.rare }.thenByDescending { it.last })
    }

    // Sentinel for a cached miss.
    private val NONE = SpeciesImage(File(""), "", "", "")

    // One lock serializes the miss path so many cards for a never-seen species fire one
    // fetch chain instead of one each.
    private val imgLock = Any()

    /**
     * A reference photo of [latin]: your own photo if there is one, else a community photo,
     * else one from Wikipedia/Wikimedia Commons. Results and misses are cached on the phone.
     */
    fun image(ctx: Context, latin: String): SpeciesImage? {
        // Your own photos win.
        myPhotos(ctx, latin).firstOrNull()?.let {
            return SpeciesImage(it.file, "you", "UFL", "")
        }
        val dir = File(birdDir(ctx), "img").also { it.mkdirs() }
        // Spaces become underscores, both for the cache file names and as the Wikipedia title.
        val key = latin.replace(' ', '_')
        val meta = File(dir, "$key.json"); val jpg = File(dir, "$key.jpg")
        // NONE is matched by identity and turned into null for callers.
        imageCached(meta, jpg)?.let { hit -> return hit.takeIf { it !== NONE } }   // fast path, no lock
        // Slow path: lock, then re-check — a thread queued behind the lock may now find
        // it cached, so it must not re-fetch.
        synchronized(imgLock) {
            imageCached(meta, jpg)?.let { return it.takeIf { h -> h !== NONE } }
            // Three independent sources, each allowed to fail.
            val img = runCatching { community(ctx, latin, jpg) }
                    .onFailure { Log.w(TAG, "community img $latin: ${it.message}") }.getOrNull()
                ?: runCatching { commonsFile(wikipediaFile(key), jpg) }
                    .onFailure { Log.w(TAG, "wikipedia img $latin: ${it.message}") }.getOrNull()
                ?: runCatching { commonsFile(wikidataFile(latin), jpg) }
                    .onFailure { Log.w(TAG, "wikidata img $latin: ${it.message}") }.getOrNull()
            // The miss marker is written only after all three sources fail, and it blocks retries
            // for a day.
            if (img == null) { meta.writeText("{\"none\":true}"); return null }
            meta.writeText(JSONObject().put("credit", img.credit).put("license", img.license)
                .put("page", img.pageUrl).toString())
            return img
        }
    }

    /** Pure cache check shared by the fast path and the in-lock re-check. Returns a hit
     *  (possibly the NONE miss sentinel — callers map that to null) or null = not cached. */
    private fun imageCached(meta: File, jpg: File): SpeciesImage? {
        if (!meta.exists()) return null
        // A file being rewritten under the lock can read empty or partial: not cached yet.
        val o = runCatching { JSONObject(meta.readText()) }.getOrNull() ?: return null
        if (o.optBoolean("none")) {
            // A cached miss expires after a day, so the lookup is then retried.
            return if (System.currentTimeMillis() - meta.lastModified() < 24 * 3600_000L) NONE else null
        }
        if (!jpg.exists()) return null
        return SpeciesImage(jpg, o.getString("credit"), o.getString("license"), o.getString("page"))
    }

    // ── Community photos ─────────────────────────────────────────────────
    /** The first community photo of [latin] from BirdsSync, saved to [out]; null if there is none. */
    private fun community(ctx: Context, latin: String, out: File): SpeciesImage? {
        val o = JSONObject(BirdsSync.getJson("/species/" + enc(latin)))
        val arr = o.optJSONArray("photos") ?: return null
        if (arr.length() == 0) return null
        val p = arr.getJSONObject(0)
        out.writeBytes(BirdsSync.cachedBytes(ctx, p.getString("url")))
        return SpeciesImage(out, p.optString("account").ifEmpty { "HONE community" }, "UFL", "")
    }

    /**
     * The media file name a Wikipedia article offers as the bird's portrait
     * (REST summary → `originalimage.source` → bare file name).
     */
    private fun wikipediaFile(key: String): String? {
        val sum = JSONObject(get("https://en.wikipedia.org/api/rest_v1/page/summary/${enc(key)}"))
        return sum.optJSONObject("originalimage")?.optString("source")
            ?.substringBefore("?")?.substringAfterLast("/")?.let { URLDecoder.decode(it, "UTF-8") }
    }

    private fun wikidataFile(latin: String): String? {
        // P225 taxon name → P18 image, for species with no English article.
        val literal = latin.replace("\\", "\\\\").replace("\"", "\\\"")
        val sparql =
            "SELECT ?img WHERE { ?i wdt:P225 \"$literal\" ; wdt:P18 ?img } LIMIT 1"
        val res = JSONObject(get("https://query.wikidata.org/sparql?format=json&query=${enc(sparql)}"))
            .getJSONObject("results").getJSONArray("bindings")
        if (res.length() == 0) return null
        // The binding value is a file URL; its last segment, decoded, is the Commons file name.
        return URLDecoder.decode(res.getJSONObject(0).getJSONObject("img").getString("value").substringAfterLast("/"), "UTF-8")
    }

    /** Fetch a Commons file at ≤640 px (`iiurlwidth`), save the thumb and return it with
     *  its artist and license. */
    private fun commonsFile(fileName: String?, out: File): SpeciesImage? {
        if (fileName.isNullOrBlank()) return null
        val info = JSONObject(get("https://commons.wikimedia.org/w/api.php?" +
            "action=query&format=json&prop=imageinfo&iiprop=url|extmetadata" +
            "&iiurlwidth=640&titles=${enc("File:$fileName")}"))
            .getJSONObject("query").getJSONObject("pages")
        // Pages are keyed by page id, so the first key is taken rather than a fixed name.
        val ii = info.getJSONObject(info.keys().next()).getJSONArray("imageinfo").getJSONObject(0)
        val md = ii.getJSONObject("extmetadata")
        fun md(k: String) = md.optJSONObject(k)?.optString("value") ?: ""
        val license = md("LicenseShortName").ifEmpty { "see source" }
        // Artist comes as HTML; tags are stripped to leave plain text.
        val artist = md("Artist").replace(Regex("<[^>]+>"), "").trim().ifEmpty { "Unknown" }
        val thumb = ii.optString("thumburl").ifEmpty { ii.getString("url") }      // 640px
        out.writeBytes(getBytes(thumb))
        return SpeciesImage(out, artist, license, ii.optString("descriptionurl"))   // page = attribution
    }

    /** Decode a photo subsampled by powers of two to roughly [maxPx] wide; null on failure. */
    fun bitmap(f: File, maxPx: Int = 640): Bitmap? = runCatching {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, o)
        var s = 1
        // Halves only while the result stays at least maxPx wide. For example, width 3000 and
        // maxPx 640 give s = 4, which decodes 750 px wide.
        while (o.outWidth / (s * 2) >= maxPx) s *= 2
        BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = s })
    }.getOrNull()

    // ── Your photos (UFL) ──

    /** Store a picked photo as your evidence for [latin] under UFL. */
    fun addPhoto(ctx: Context, latin: String, uri: Uri, uflAgreedMs: Long): Boolean = runCatching {
        // A stream that does not decode to a bitmap returns false.
        val bmp = ctx.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
            ?: return false
        addPhoto(ctx, latin, bmp, uflAgreedMs, null)
    }.getOrElse { false }

    /**
     * Store a photo as your evidence for [latin] under UFL, queued. [evidence], if given,
     * is saved with the photo's metadata.
     */
    fun addPhoto(ctx: Context, latin: String, src: Bitmap, uflAgreedMs: Long,
        evidence: org.json.JSONObject?): Boolean = runCatching {
        // Downscale on the way in: at most 2048 px on the long side.
        val max = 2048
        // Only shrinks. 4096×3072 gives s = 0.5, so 2048×1536; smaller images pass through
        // unscaled.
        val s = minOf(1f, max.toFloat() / maxOf(src.width, src.height))
        val bmp = if (s < 1f) Bitmap.createScaledBitmap(src, (src.width * s).toInt(),
            (src.height * s).toInt(), true) else src
        val dir = File(birdDir(ctx), "photos/${latin.replace(' ', '_')}").apply { mkdirs() }
        // One timestamp names both the jpg and its json, which is how myPhotos pairs them.
        val t = System.currentTimeMillis()
        File(dir, "$t.jpg").outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        File(dir, "$t.json").writeText(org.json.JSONObject()
            .put("latin", latin).put("t", t).put("license", "UFL")
            .put("ufl_agreed_ms", uflAgreedMs).put("status", "queued")
            .apply { if (evidence != null) put("evidence", evidence) }.toString())
        true
    }.getOrElse { false }

    fun myPhotos(ctx: Context, latin: String): List<MyPhoto> {
        val dir = File(birdDir(ctx), "photos/${latin.replace(' ', '_')}")
        // A jpg whose metadata is missing or unreadable is left out.
        return (dir.listFiles()?.filter { it.extension == "jpg" } ?: emptyList()).mapNotNull { jpg ->
            val meta = File(dir, "${jpg.nameWithoutExtension}.json")
            runCatching { JSONObject(meta.readText()) }.getOrNull()
                ?.let { MyPhoto(jpg, latin, it.getLong("t"), it.optString("status", "queued")) }
        }.sortedByDescending { it.t }
    }

    // ── net ─────────────────────────────────────────────────────────────────
    private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20")
    private fun conn(url: String) = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
        connectTimeout = 10_000; readTimeout = 15_000
        setRequestProperty("User-Agent", "HONE-app/1.0 (https://birds.example)")
    }
    private fun get(url: String) = conn(url).inputStream.bufferedReader().use { it.readText() }
    private fun getBytes(url: String) = conn(url).inputStream.use { it.readBytes() }
}
