package network.hone.app.birds

import android.content.Context
import android.location.Location
import android.util.Base64
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import network.hone.app.home.HomeState
import network.hone.app.sightings.Cells
import network.hone.app.sightings.RoleKeys
import org.json.JSONObject

/**
 * Birds contribution pipeline: uploads windowed sighting aggregates, occurrence windows,
 * opt-in detection labels and queued photos, and reads community aggregates back.
 *
 * Sightings are grouped into 15-minute windows and sent once per completed window.
 */
object BirdsSync {
 const val BASE = "https://birds.example/api/birds"
 const val PUBLIC_MAX_RES = 9
 private const val TAG = "HoneBirds"
 private const val WINDOW_MS = 900_000L

 fun tiered(ctx: Context): Boolean = prefs(ctx).getBoolean("publish_tiered", false)
 fun setTiered(ctx: Context, on: Boolean) { prefs(ctx).edit().putBoolean("publish_tiered", on).apply() }

 /** Client publish gate: a species heard at least twice in a window always publishes; a lone
  *  detection needs conf ≥ 70, or with tiered mode ≥ 60 in range, ≥ 85 out of range and
  *  ≥ 70 when the range is unknown. */
 fun publishable(conf: Double, heard: Int, inRange: Boolean?, tiered: Boolean): Boolean = when {
     // Checked first, so a species heard twice publishes whatever its confidence and tier.
     heard >= 2 -> true
     !tiered -> conf >= 70.0
     inRange == true -> conf >= 60.0
     inRange == null -> conf >= 70.0
     else -> conf >= 85.0
 }

 private fun prefs(ctx: Context) = ctx.getSharedPreferences("hone_birds", Context.MODE_PRIVATE)
 /** The account id uploads are made under, as known to Telemetry. */
 fun account(ctx: Context): String? = network.hone.app.telemetry.Telemetry.account(ctx)
 /** Public H3 cell for a fix: res 7 without a home point, on home Wi-Fi or inside the home radius
  *  (plus accuracy); elsewhere the finest res from 13 down to 5 whose edge covers the accuracy,
  *  capped at [maxRes] and [PUBLIC_MAX_RES]. Null when no res covers the accuracy. */
 fun publicCell(ctx: Context, lat: Double, lon: Double, acc: Float, maxRes: Int = 13): String? =
  if (!prefs(ctx).contains("home_lat")) Cells.cell(lat, lon, 7)
  else if (HomeState.onHomeWifi(ctx))
   Cells.cell(lat, lon, 7)
  else {
   val home = FloatArray(1)
   Location.distanceBetween(lat, lon, prefs(ctx).getFloat("home_lat", 0f).toDouble(), prefs(ctx).getFloat("home_lon", 0f).toDouble(), home)
   // Adding the accuracy coarsens any fix whose error circle could reach the home radius. The
   // radius defaults to 500 m.
   if (home[0] <= prefs(ctx).getFloat("home_radius_m", 500f) + acc) Cells.cell(lat, lon, 7)
   else (13 downTo 5).firstOrNull { Cells.EDGE_M[it] >= acc }?.let { Cells.cell(lat, lon, minOf(it, minOf(maxRes, PUBLIC_MAX_RES))) }
  }


 @Synchronized
 fun syncNow(ctx: Context) {
  // Each step is isolated, so a failure in one still lets the later steps run. @Synchronized stops
  // two syncs from reading the same cursor and sending a window twice.
  runCatching { pushSightings(ctx) }.onFailure { Log.w(TAG, "sightings: ${it.message}"); network.hone.app.telemetry.Telemetry.upload(ctx, "birds", false, it.message) }
  runCatching { pushWindows(ctx) }.onFailure { Log.w(TAG, "windows: ${it.message}"); network.hone.app.telemetry.Telemetry.upload(ctx, "windows", false, it.message) }
  runCatching { pushLabels(ctx) }.onFailure { Log.w(TAG, "labels: ${it.message}") }
  runCatching { pushPhotos(ctx) }.onFailure { Log.w(TAG, "photos: ${it.message}"); network.hone.app.telemetry.Telemetry.upload(ctx, "photos", false, it.message) }
 }

 // === sighting rows (windowed aggregates) ===

 private fun pushSightings(ctx: Context) {
  val shard = File(ctx.filesDir, "hone-node/sound/detections.jsonl")
  if (!shard.exists()) { network.hone.app.telemetry.Telemetry.skipped(ctx, "birds", "no detections yet"); return }
  val nowWin = System.currentTimeMillis() / WINDOW_MS
  if (!prefs(ctx).contains("sent_window")) prefs(ctx).edit().putLong("sent_window", nowWin - 1).apply()
  val sinceWin = prefs(ctx).getLong("sent_window", nowWin - 1)
  // The first run seeds the cursor at the last completed window, so detections recorded before it
  // are never uploaded.
  if (sinceWin >= nowWin - 1) return   // up to date through the last completed window
  val account = account(ctx) ?: run { network.hone.app.telemetry.Telemetry.skipped(ctx, "birds", "no account"); return }
  // window → cell → species → (best conf, frames)
  val agg = sortedMapOf<Long, MutableMap<String, MutableMap<String, Pair<Double, Int>>>>()
  // window|cell|name → (earliest detection time, highest playback value)
  val playback = HashMap<String, Pair<Long, Double>>()
  val marks = Birds.labels(ctx)   // "t|name" → user label (true = correct)
  val removed = marks.filterValues { !it }.keys   // detections labelled as wrong
  var noFix = 0
  shard.forEachLine { line ->
   val d = runCatching { JSONObject(line) }.getOrNull() ?: return@forEachLine
   // A detection labelled wrong is dropped before any window or location check.
   if ("${d.getLong("t")}|${d.getString("name")}" in removed) return@forEachLine
   val win = d.getLong("t") / WINDOW_MS
   // For example, t = 1_800_000 ms gives window 2. The current window is still open and waits
   // until it has ended.
   if (win <= sinceWin || win >= nowWin) return@forEachLine   // only completed windows after the cursor
   // Detections without a location fix are counted and reported once after the scan.
   if (!d.has("lat")) { noFix++; return@forEachLine }   // no fix: nothing is sent
   val cell = publicCell(ctx, d.getDouble("lat"), d.getDouble("lon"), d.optDouble("acc", 50.0).toFloat()) ?: return@forEachLine
   // out-of-range or rare species publish only when labelled as correct
   val range = network.hone.app.birds.Range.current(ctx)
   // When the range list is null, only the rare flag can hold a detection back.
   if (((range != null && d.getString("name") !in range) || d.optBoolean("rare")) &&
    marks["${d.getLong("t")}|${d.getString("name")}"] != true) return@forEachLine
   agg.getOrPut(win) { HashMap() }
    .getOrPut(cell) { HashMap() }
    .let { m ->
     val prev = m[d.getString("name")]
     // Keeps the highest confidence and counts every detection as one frame.
     m[d.getString("name")] = Pair(maxOf(prev?.first ?: 0.0, d.getDouble("conf")), (prev?.second ?: 0) + 1)
    }
   // earliest detection time and highest playback value per species
   val pbKey = "$win|$cell|${d.getString("name")}"
   val prevPb = playback[pbKey]
   // Long.MAX_VALUE and -1.0 are seeds, so the first detection sets both values.
   playback[pbKey] = Pair(minOf(prevPb?.first ?: Long.MAX_VALUE, d.getLong("t")), maxOf(prevPb?.second ?: -1.0, d.optDouble("pb", -1.0)))
  }
  if (noFix > 0) network.hone.app.telemetry.Telemetry.skipped(ctx, "birds", "$noFix detections without a location fix")
  val showName = prefs(ctx).getBoolean("show_name", false)
  val tieredMode = tiered(ctx)
  val range = network.hone.app.birds.Range.current(ctx)   // range list for the publish gate (null = unknown)
  for ((win, cells) in agg) {
   for ((cell, species) in cells) {
    // one envelope per cell-window covers every species; the window cursor advances only after
    // all its cells were answered (success or refusal), so a transient failure retries the window.
    // Lone detections under the tier's floor stay off the wire.
    val publish = species.filter { (sp, tally) -> publishable(tally.first, tally.second, range?.contains(sp), tieredMode) }
    // Skipping a cell-window still lets the cursor pass it at the end of the window.
    if (publish.isEmpty()) continue   // nothing publishable in this cell-window
    val env = JSONObject()
     .put("v", 1).put("sid", java.util.UUID.randomUUID().toString())
     .put("window", win).put("cell", cell)
     .put("model", "perch-v2-int8-litert@arm")
    val speciesArr = org.json.JSONArray()
    for ((name, tally) in publish) {
     // conf is on a 0–100 scale and 2.55 maps 100 to 255. For example, 70.0 gives 178.5, which
     // truncates to 178. coerceIn clamps values outside the range.
     val row = JSONObject().put("name", name).put("conf_q8", (tally.first * 2.55).toInt().coerceIn(0, 255)).put("frames", tally.second)
     playback["$win|$cell|$name"]?.let { (tFirst, pb) ->
      row.put("t", tFirst / 1000)
      // A playback value of -1.0 means none was recorded, and the field is left out. For example,
      // pb 0.5 becomes 127.
      if (pb >= 0.0) row.put("playback_q8", (pb * 255).toInt().coerceIn(0, 255))
     }
     speciesArr.put(row)
    }
    env.put("species", speciesArr)
    env.put("account", account)
    env.put("show_name", showName)
    env.put("occ", 1)
    env.put("home_set", this@BirdsSync.prefs(ctx).contains("home_lat"))
    try {
     val reply = post("$BASE/sightings", signed(ctx, account, env.toString()))
     reply.optJSONArray("first_in_area")?.let { a -> for (i in 0 until a.length()) network.hone.app.engage.Engagement.firstInArea(ctx, a.getString(i)) }
     network.hone.app.telemetry.Telemetry.upload(ctx, "birds", true)
    }
    catch (e: Refused) { network.hone.app.telemetry.Telemetry.upload(ctx, "birds", false, e.message) }   // refused: not retried
   }
   // Windows come out of the sorted map in ascending order, so this cursor only moves forward. An
   // IllegalStateException from post leaves this method before this line, so the failed window and
   // all later ones are sent again next sync.
   prefs(ctx).edit().putLong("sent_window", win).apply()   // everything in this window was sent or refused
  }
  // advance past the last completed window even when nothing was sent
  if (sinceWin < nowWin - 1) prefs(ctx).edit().putLong("sent_window", nowWin - 1).apply()
 }

 // === occurrence windows ===

 private fun pushWindows(ctx: Context) {
  val local = File(ctx.filesDir, "hone-node/sound/reports.jsonl")
  if (!local.exists()) return
  val account = account(ctx) ?: return
  val nowWin = System.currentTimeMillis() / WINDOW_MS
  // first run starts four windows back
  if (!prefs(ctx).contains("occ_sent_window")) prefs(ctx).edit().putLong("occ_sent_window", nowWin - 4).apply()
  val sinceWin = prefs(ctx).getLong("occ_sent_window", nowWin - 1)
  if (sinceWin >= nowWin - 1) return

  // detections labelled as wrong ("t|name") are left out of the species lists
  val removedNames = Birds.labels(ctx).filterValues { !it }.keys
  // public cell per species and window, from local detections (first seen wins)
  val shard = File(ctx.filesDir, "hone-node/sound/detections.jsonl").takeIf { it.exists() }
  val cellsByWindow = HashMap<Long, HashMap<String, String>>()  // window → (species → cell)
  shard?.forEachLine { line ->
   val d = runCatching { JSONObject(line) }.getOrNull() ?: return@forEachLine
   val win = d.getLong("t") / WINDOW_MS
   if (win <= sinceWin || win >= nowWin || !d.has("lat")) return@forEachLine
   if ("${d.getLong("t")}|${d.getString("name")}" in removedNames) return@forEachLine
   val cell = publicCell(ctx, d.getDouble("lat"), d.getDouble("lon"), d.optDouble("acc", 50.0).toFloat(), PUBLIC_MAX_RES) ?: return@forEachLine
   // The first located detection in file order sets the cell for a species in that window.
   cellsByWindow.getOrPut(win) { HashMap() }.putIfAbsent(d.getString("name"), cell)
  }

  var highWater = sinceWin
  local.forEachLine { rline ->
   val r = runCatching { JSONObject(rline) }.getOrNull() ?: return@forEachLine
   val win = r.optLong("window", -1L)
   if (win <= sinceWin || win >= nowWin) return@forEachLine
   // reports without a cell are skipped; cells finer than res 7 are folded to their res-7 parent
   val reportCell = r.optString("cell", "").takeIf { it.isNotEmpty() && it != "null" } ?: return@forEachLine
   val cell = (if (Cells.res(reportCell) > 7) Cells.parent(reportCell, 7) else reportCell)
     ?: return@forEachLine
   // For example, 12 frames with 4 discarded as human give 8 bird frames.
   val bird = r.optInt("frames") - r.optInt("frames_discarded_human")
   // a window without bird frames still goes out when it has silenced frames
   val silenced = r.optInt("silenced_frames")
   if (bird <= 0 && silenced == 0) return@forEachLine   // nothing observed, no row
   val species = org.json.JSONArray()
   r.optJSONArray("species")?.let { arr ->
    for (i in 0 until arr.length()) {
     val s = arr.getJSONObject(i)
     val name = s.getString("name")
     // Only species with a located, non-removed detection in this window are listed.
     val seenCell = cellsByWindow[win]?.get(name) ?: continue   // no public cell for this species in this window
     // events falls back to frames, then to 1.
     species.put(JSONObject().put("name", name).put("cell", seenCell).put("conf_q8", s.optInt("conf_q8")).put("events", s.optInt("events", s.optInt("frames", 1))))
    }
   }
   val env = JSONObject()
    .put("v", 1).put("sid", "w$win")
    .put("window", win).put("cell", cell)
    .put("frames", maxOf(0, bird))
    .put("human", r.optInt("frames_discarded_human"))
    .put("silenced", silenced)
    .put("tz_min", r.optInt("tz_min", 0))
    .put("source", "phone")
    .put("model", "perch-v2-int8-litert@arm")
    .put("species", species)
    .put("account", account)
   try {
    post("$BASE/windows", signed(ctx, account, env.toString()))
    network.hone.app.telemetry.Telemetry.upload(ctx, "windows", true)
   } catch (e: Refused) { network.hone.app.telemetry.Telemetry.upload(ctx, "windows", false, e.message) }   // refused: not retried
   highWater = maxOf(highWater, win)
  }
  // cursor moves to the highest sent window, at least the last completed one
  prefs(ctx).edit().putLong("occ_sent_window", maxOf(highWater, nowWin - 1)).apply()
 }

 // === detection labels (opt-in, default off) ===

 /** Whether the user's correct/wrong labels from labels.jsonl are uploaded; labels newer than
  *  labels_sent_at are sent. */
 fun labelsOptIn(ctx: Context): Boolean = prefs(ctx).getBoolean("labels_opt_in", false)
 fun setLabelsOptIn(ctx: Context, on: Boolean) { prefs(ctx).edit().putBoolean("labels_opt_in", on).apply() }

 private fun pushLabels(ctx: Context) {
  if (!labelsOptIn(ctx)) return
  val labelsFile = File(ctx.filesDir, "hone-node/sound/labels.jsonl")
  if (!labelsFile.exists()) return
  val account = account(ctx) ?: return
  val since = prefs(ctx).getLong("labels_sent_at", 0)
  val arr = org.json.JSONArray()
  var newest = since
  labelsFile.forEachLine { line ->
   val l = runCatching { JSONObject(line) }.getOrNull() ?: return@forEachLine
   val at = l.optLong("at")
   if (at <= since) return@forEachLine
   // Labels past the first 200 do not raise newest.
   if (arr.length() >= 200) return@forEachLine   // at most 200 labels per upload
   arr.put(JSONObject().put("latin", l.getString("name")).put("conf_q8", (l.optDouble("conf", 0.0) * 2.55).toInt().coerceIn(0, 255)).put("label", l.getBoolean("ok")).put("t", l.getLong("t")))
   newest = maxOf(newest, at)
  }
  if (arr.length() == 0) return
  val body = JSONObject().put("v", 1).put("opt_in", true).put("labels", arr).put("account", account).toString()
  post("$BASE/labels", signed(ctx, account, body))
  // Reached only after post returns. Neither Refused nor IllegalStateException is caught here, so
  // on any failure the same labels are sent again next sync.
  prefs(ctx).edit().putLong("labels_sent_at", newest).apply()
 }

 // === pull: species reported around the last fix (res-7 cell) ===

 data class Around(val latin: String, val status: String, val p: Double, val listeners: Int)
 fun around(ctx: Context): List<Around>? {
  val fix = network.hone.app.sightings.SightingsEngine.lastFix() ?: return null
  val cell = Cells.cell(fix.latitude, fix.longitude, 7) ?: return null
  /**
   * Any fetch or parse failure returns null, while a reply without a species array returns an
   * empty list.
   */
  val j = runCatching { JSONObject(getJson("/occupancy?cell=$cell")) }.getOrNull() ?: return null
  val arr = j.optJSONArray("species") ?: return emptyList()
  return (0 until arr.length()).map { i -> val o = arr.getJSONObject(i); Around(o.getString("latin"), o.getString("status"), o.optDouble("p"), o.optInt("listeners")) }
 }

 // === photos ===

 private fun pushPhotos(ctx: Context) {
  val dir = File(ctx.filesDir, "birds/photos")
  val account = account(ctx) ?: return
  val showName = prefs(ctx).getBoolean("show_name", false)
  dir.listFiles().orEmpty().forEach { sp ->
   sp.listFiles { f -> f.extension == "json" }.orEmpty().forEach { meta ->
    // Metadata cut short (e.g. by a crash while the photo was stored) is passed over.
    val m = runCatching { JSONObject(meta.readText()) }.getOrNull() ?: return@forEach
    // only queued photos with a recorded UFL agreement are uploaded
    if (m.optString("status") == "queued" && m.has("ufl_agreed_ms")) {
     val jpg = File(sp, meta.nameWithoutExtension + ".jpg")
     // A photo whose image is gone stays queued and is passed over, so it holds back no other.
     if (!jpg.exists()) return@forEach
     val body = JSONObject().put("v",1).put("latin", m.getString("latin")).put("t", m.getLong("t"))
      .put("license", "UFL").put("ufl_agreed_ms", m.getLong("ufl_agreed_ms"))
      .let { body -> m.optJSONObject("evidence")?.let { body.put("evidence", it) } ?: body }
      .put("account", account).put("show_name", showName)
     // the image travels beside the signed payload, not inside it
     val envelope = signed(ctx, account, body.toString())
      .put("jpeg_b64", Base64.encodeToString(jpg.readBytes(), Base64.NO_WRAP))
     try {
      val resp = post("$BASE/photos", envelope)
      m.put("status", "published").put("id", resp.optString("id"))
      network.hone.app.telemetry.Telemetry.upload(ctx, "photos", true)
     } catch (e: Refused) {
      m.put("status", "refused").put("error", e.message?.take(160))
      network.hone.app.telemetry.Telemetry.upload(ctx, "photos", false, e.message)
     }
     // Rewriting the status keeps a published or refused photo from going again. An
     // IllegalStateException skips this write, leaves the photo queued and stops the remaining
     // photos in this pass.
     meta.writeText(m.toString())
    }
   }
  }
 }

 // === signing ===

 fun canSign(ctx: Context) = RoleKeys.has(ctx, "posting")
 private fun signed(ctx: Context, account: String, payload: String): JSONObject {
  // the same signer Telemetry signs with
  val s = network.hone.app.telemetry.Telemetry.signer(ctx, account)
  val env = network.hone.app.telemetry.Canonical.envelope(payload, s.keyType, s.seed)
  return JSONObject(env)
 }

 // === http ===

 class Refused(val code: Int, msg: String) : Exception(msg)

 /** 4xx = the server refused this request: [Refused] is thrown and callers advance their cursor.
  *  5xx/429/no connection throw IllegalStateException, so the cursors stay in place and the
  *  window is retried on the next sync. */
 private fun post(url: String, body: JSONObject): JSONObject {
  val s = body.toString(); val r = network.hone.app.telemetry.Telemetry.post(url, s)
   ?: throw IllegalStateException("offline")
  /**
   * 429 is checked before the 4xx rule so rate limiting is retried instead of refused.
   */
  if (r.code == 429 || r.code >= 500) throw IllegalStateException("HTTP ${r.code} ${r.body.take(160)}")
  if (r.code >= 400) throw Refused(r.code, "HTTP ${r.code} ${r.body.take(160)}")
  /**
   * An empty or non-JSON success body yields an empty object.
   */
  return runCatching { JSONObject(r.body) }.getOrDefault(JSONObject())
 }

 /** GET a path under [BASE]; connection and HTTP errors propagate to the caller. */
 fun getJson(path: String, readTimeoutMs: Int = 20_000): String {
  val conn = (URL("$BASE$path").openConnection() as HttpURLConnection).apply {
   connectTimeout = 10_000; readTimeout = readTimeoutMs
   setRequestProperty("User-Agent", "HONE-app/1.0")
  }
  return conn.inputStream.bufferedReader().use { it.readText() }
 }

 /** The bytes behind a URL, cached on disk under a hash of the URL. */
 fun cachedBytes(ctx: Context, url: String): ByteArray {
  val h = java.security.MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
   .joinToString("") { "%02x".format(it) }.take(32)
  val file = File(ctx.filesDir, "birds/cache/$h")
  file.parentFile?.mkdirs()
  // A zero-length file is treated as missing and fetched again.
  if (file.exists() && file.length() > 0) return file.readBytes()
  val bytes = getBytes(url)
  file.writeBytes(bytes)
  return bytes
 }

 /** Bytes from a URL; paths without a scheme are resolved against the API host. */
 fun getBytes(url: String): ByteArray {
  // The "http" prefix also matches https.
  val conn = URL(if (url.startsWith("http")) url else "https://birds.example$url").openConnection() as HttpURLConnection
  conn.connectTimeout = 10_000; conn.readTimeout = 20_000
  return conn.inputStream.use { it.readBytes() }
 }
}
