// Stands in for the birds service (birds.example/api/birds, sightings.example for stations,
// chain-api.example/api/birds/chain_rows), the reference-call server (app-server.example) and the
// Wikipedia/Wikidata/Commons look-ups. Signed sightings, occurrence windows, labels and photos are
// stored; the species, map, occupancy, range, spots, catch_prior and chain_rows reads aggregate
// them. Reference calls are short tones synthesised per species; the encyclopaedia knows no articles.
package network.hone.standin

import com.uber.h3core.H3Core
import java.io.ByteArrayOutputStream
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class BirdsServer(private val chain: Chain) {
    class Sighting(val id: String, val account: String, val show: Boolean, val latin: String, val cell: String,
                   val window: Long, val confQ8: Int, val frames: Int, val source: String)
    class Occurrence(val account: String, val cell: String, val window: Long, val species: Set<String>)
    class Photo(val id: String, val account: String, val show: Boolean, val latin: String, val t: Long, val jpeg: ByteArray)

    val sightings = ArrayList<Sighting>()
    private val windows = HashMap<String, Occurrence>()
    val labels = ArrayList<JSONObject>()
    private val photos = ArrayList<Photo>()
    private val seen = HashSet<String>()
    private val h3 by lazy { H3Core.newInstance() }

    @Synchronized
    fun handle(c: Call, path: String): Answer {
        if (c.method == "POST") {
            val e = Sig.open(c.json()) ?: return Answer.error(403, "bad signature")
            val p = e.payload
            val account = p.optString("account")
            if (!signerMayPost(e, account)) return Answer.error(403, "posting key does not match @$account")
            return when (path) {
                "/sightings" -> sightings(p, account)
                "/windows" -> {
                    val names = p.optJSONArray("species")?.objects()?.map { it.getString("name") }.orEmpty().toSet()
                    windows["$account|${p.optString("sid")}"] = Occurrence(account, p.getString("cell"), p.getLong("window"), names)
                    Answer.json(JSONObject().put("ok", true))
                }
                "/labels" -> { p.optJSONArray("labels")?.objects()?.forEach { labels += it.put("account", account) }; Answer.json(JSONObject().put("ok", true)) }
                "/photos" -> {
                    val jpeg = runCatching { Base64.getDecoder().decode(c.json().getString("jpeg_b64")) }.getOrNull()
                        ?: return Answer.error(400, "no photo")
                    val id = Sig.sha256(jpeg).take(16)
                    photos += Photo(id, account, p.optBoolean("show_name"), p.getString("latin"), p.getLong("t"), jpeg)
                    Answer.json(JSONObject().put("id", id))
                }
                "/chain_rows" -> chainRows(account, p.optLong("after"))
                else -> Answer.NOT_FOUND
            }
        }
        val s = path.trim('/').split('/')
        return when {
            path == "/species" -> Answer.json(JSONArray(sightings.groupBy { it.latin }.map { (latin, l) ->
                JSONObject().put("latin", latin).put("sightings", l.size).put("cells", l.map { it.cell }.distinct().size)
                    .put("photos", photos.count { it.latin == latin }).put("last_window", l.maxOf { it.window })
                    .put("rare", l.count { rare(it) })
            }.sortedByDescending { it.getInt("sightings") }))
            s[0] == "species" && s.size == 2 -> Answer.json(JSONObject().put("latin", s[1])
                .put("sightings", JSONArray(sightings.filter { it.latin == s[1] }.map { o ->
                    JSONObject().put("id", o.id).put("window", o.window).put("conf_q8", o.confQ8).put("res", h3.getResolution(o.cell))
                        .put("source", o.source).apply { if (o.show) put("account", o.account); if (rare(o)) put("rare", "unconfirmed") }
                }))
                .put("photos", JSONArray(photos.filter { it.latin == s[1] }.map { p ->
                    JSONObject().put("id", p.id).put("url", "/api/birds/photos/${p.id}.jpg").put("t", p.t)
                        .apply { if (p.show) put("account", p.account) }
                })))
            s[0] == "photos" && s.size == 2 -> photos.firstOrNull { "${it.id}.jpg" == s[1] }?.let { Answer(200, it.jpeg, "image/jpeg") } ?: Answer.NOT_FOUND
            path == "/map" -> {
                val res = c.query["res"]?.toIntOrNull() ?: 9
                Answer.json(JSONArray(sightings.mapNotNull { o -> parent(o.cell, res)?.let { it to o } }.groupBy({ it.first }, { it.second })
                    .map { (cell, l) -> JSONObject().put("cell", cell).put("sightings", l.size).put("species", l.map { it.latin }.distinct().size) }))
            }
            path == "/occupancy" -> Answer.json(JSONObject().put("species", JSONArray(occupancy(c.query["cell"].orEmpty()).map { (latin, o) ->
                JSONObject().put("latin", latin).put("status", o.first).put("p", o.second).put("listeners", o.third) })))
            path == "/range" -> Answer.json(JSONObject().put("species", JSONArray(inArea(c.query["cell"].orEmpty()).map { it.latin }.distinct())))
            path == "/spots" -> Answer.json(JSONObject().put("spots", JSONArray(spots(c.query["cell"].orEmpty()))))
            path == "/catch_prior" -> Answer.json(prior(c.query["cell"].orEmpty(), c.query["latin"].orEmpty()))
            else -> Answer.NOT_FOUND
        }
    }

    /** A posting-key envelope must carry the account's on-chain posting key, when it has one. */
    private fun signerMayPost(e: Sig.Envelope, account: String): Boolean {
        val posting = chain.account(account)?.keys?.optString("posting").orEmpty()
        return account.isNotEmpty() && (e.keyType != "posting" || posting.isEmpty() || posting == e.pub)
    }

    private fun sightings(p: JSONObject, account: String): Answer {
        val cell = p.getString("cell")
        if (!h3.isValidCell(cell)) return Answer.error(400, "bad cell")
        val first = JSONArray()
        if (seen.add("$account|${p.optString("sid")}")) for (o in p.getJSONArray("species").objects()) {
            val latin = o.getString("name")
            if (sightings.none { it.latin == latin && it.cell == cell }) first.put(latin)
            sightings += Sighting(Sig.sha256("${p.optString("sid")}|$latin").take(16), account, p.optBoolean("show_name"), latin,
                cell, p.getLong("window"), o.optInt("conf_q8"), o.optInt("frames", 1), p.optString("source", "phone"))
        }
        return Answer.json(JSONObject().put("ok", true).put("first_in_area", first))
    }

    private fun parent(cell: String, res: Int): String? {
        val r = h3.getResolution(cell)
        return if (r < res) null else if (r == res) cell else h3.cellToParentAddress(cell, res)
    }

    private fun inArea(area: String): List<Sighting> =
        if (!h3.isValidCell(area)) emptyList() else sightings.filter { parent(it.cell, h3.getResolution(area)) == area }

    /** Unconfirmed rare: no other listener has reported the species in the sighting's res-3 area. */
    private fun rare(s: Sighting) = inArea(h3.cellToParentAddress(s.cell, 3)).none { it.latin == s.latin && it.account != s.account }

    /** latin -> (status, share of the cell's occurrence windows listing it, listeners). */
    private fun occupancy(cell: String): Map<String, Triple<String, Double, Int>> {
        val occ = windows.values.filter { it.cell == cell }
        val heard = inArea(cell)
        val recent = System.currentTimeMillis() / WINDOW_MS - 7 * 96
        return (heard.map { it.latin } + occ.flatMap { it.species }).distinct().associateWith { latin ->
            val p = if (occ.isEmpty()) 0.0 else occ.count { latin in it.species }.toDouble() / occ.size
            val listeners = (heard.filter { it.latin == latin }.map { it.account } + occ.filter { latin in it.species }.map { it.account }).distinct().size
            val status = when {
                p >= 0.3 -> "Regular here"
                heard.any { it.latin == latin && it.window >= recent } -> "Heard recently"
                else -> "Heard before"
            }
            Triple(status, p, listeners)
        }
    }

    private fun spots(cell: String): List<JSONObject> =
        inArea(cell).filter { h3.getResolution(it.cell) >= 9 }.groupBy { parent(it.cell, 9)!! }.map { (spot, l) ->
            val byAccount = l.groupBy { it.account }.mapValues { (_, mine) ->
                val mornings = mine.filter { (it.window % 96) / 4 in 4..9 }.map { it.window / 96 }.distinct().size
                mornings to mine.map { it.latin }.distinct().size
            }
            val (keeper, record) = byAccount.maxByOrNull { it.value.first * it.value.second }!!
            val center = h3.cellToLatLng(spot)
            JSONObject().put("spot", spot).put("lat", center.lat).put("lon", center.lng)
                .put("kinds", l.map { it.latin }.distinct().size).put("listeners", byAccount.size)
                .put("keeper", if (l.any { it.account == keeper && it.show }) keeper else JSONObject.NULL)
                .put("keeper_hash", Sig.sha256(keeper).take(12))
                .put("keeper_mornings", record.first).put("keeper_kinds", record.second)
        }

    private fun prior(cell: String, latin: String): JSONObject {
        if (!h3.isValidCell(cell)) return JSONObject().put("kind", "unknown").put("prior_p", 0.05)
        val area = inArea(h3.cellToParentAddress(cell, 3))
        val mine = area.filter { it.latin == latin }
        val kind = when {
            area.isEmpty() -> "unknown"
            mine.any { System.currentTimeMillis() / WINDOW_MS - it.window < 60 * 96 } -> "in_season"
            mine.isNotEmpty() -> "off_season"
            else -> "out"
        }
        val occ = occupancy(cell)[latin]
        return JSONObject().put("kind", kind).put("prior_p", PRIOR_P.getValue(kind)).put("T", 1.5)
            .put("area_p", occ?.second ?: 0.0).put("status", occ?.first ?: JSONObject.NULL)
    }

    /** The account's own sightings after [after] as bird.sp metrics (2 when heard in several frames). */
    private fun chainRows(account: String, after: Long): Answer {
        val mine = sightings.filter { it.account == account && it.window > after }
        val rows = mine.map { s ->
            JSONObject().put("cell", s.cell).put("window", s.window)
                .put("metric", ("bird.sp:" + s.latin.lowercase().replace(' ', '_').filter { it in "abcdefghijklmnopqrstuvwxyz0123456789._" }).take(40))
                .put("value", if (s.frames >= 2) 2 else 1)
        }
        return Answer.json(JSONObject().put("rows", JSONArray(rows)).put("upto", mine.maxOfOrNull { it.window } ?: after))
    }

    /** app-server.example/api/birds/call/{latin}: one synthesised recording per species. */
    fun calls(c: Call): Answer {
        val rest = c.path.removePrefix("/api/birds/call/")
        val latin = rest.substringBefore('/')
        if (!latin.matches(Regex("[A-Z][a-z]+ [a-z-]+"))) return Answer.NOT_FOUND
        if (rest.endsWith("/1.wav")) return Answer(200, tone(latin), "audio/wav")
        return Answer.json(JSONObject().put("recordings", JSONArray().put(JSONObject()
            .put("xc_id", Sig.sha256(latin).take(8)).put("recordist", "HONE stand-in").put("license", "CC0")
            .put("license_url", "https://creativecommons.org/publicdomain/zero/1.0/").put("quality", "A")
            .put("file_url", "https://app-server.example/api/birds/call/${latin.replace(" ", "%20")}/1.wav")
            .put("page_url", "").put("length", "0:02").put("type", "song"))))
    }

    /** Two seconds of 16 kHz mono PCM: a falling whistle whose pitch comes from the name. */
    private fun tone(latin: String): ByteArray {
        val rate = 16_000; val n = rate * 2
        val f0 = 2_000 + (latin.hashCode() and 0x7ff)
        val out = ByteArrayOutputStream()
        fun le(v: Int, bytes: Int) = repeat(bytes) { out.write(v shr (8 * it) and 0xff) }
        out.write("RIFF".toByteArray()); le(36 + 2 * n, 4); out.write("WAVEfmt ".toByteArray())
        le(16, 4); le(1, 2); le(1, 2); le(rate, 4); le(2 * rate, 4); le(2, 2); le(16, 2)
        out.write("data".toByteArray()); le(2 * n, 4)
        var phase = 0.0
        for (i in 0 until n) {
            phase += 2 * Math.PI * f0 * (1.0 - 0.4 * (i % (rate / 2)) / (rate / 2.0)) / rate
            le((Math.sin(phase) * 8000).toInt(), 2)
        }
        return out.toByteArray()
    }

    /** The encyclopaedia look-ups: no article, no Wikidata image, no Commons file. */
    fun wiki(c: Call): Answer = when (c.host) {
        "query.wikidata.org" -> Answer.json(JSONObject().put("results", JSONObject().put("bindings", JSONArray())))
        "commons.wikimedia.org" -> Answer.json(JSONObject().put("query", JSONObject().put("pages", JSONObject().put("-1", JSONObject().put("missing", "")))))
        else -> Answer.NOT_FOUND
    }

    companion object {
        const val WINDOW_MS = 900_000L
        val PRIOR_P = mapOf("in_season" to 0.20, "off_season" to 0.03, "unknown" to 0.05, "out" to 0.003)
    }
}
