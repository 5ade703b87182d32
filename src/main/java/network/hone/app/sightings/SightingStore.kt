/*
 * Stores the app's location data in one SQLite database: public cell summaries with a numeric send
 * state, encrypted sightings, Flipper frames, owned and shared device keys, own-router coverage
 * and a per-cell RSSI fingerprint. Summaries move between states through putSummary, hold and
 * park, their release calls, markSummary and the requeue calls. queuedSummaries reads only state
 * 1, while summariesAfter reads every row. setName, replaceShared and addFingerprint each wrap
 * their steps in one transaction, and prune trims the windowed tables by age.
 */
package network.hone.app.sightings

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Local store for public summaries, encrypted sightings, Flipper frames, owned/shared devices
 *  and the RSSI fingerprint layer. */
class SightingStore(ctx: Context) : SQLiteOpenHelper(ctx, "sightings.db", null, 2) {

    /**
     * A fresh install at version 2 gets the version 1 tables here plus the version 2 tables from
     * createV2, so it needs no upgrade step.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // summaries; queued=1 → eligible for send, 0 → not queued, 2 → held, 3 → parked
        db.execSQL("""CREATE TABLE public_summary(cell TEXT NOT NULL, window INTEGER NOT NULL,
            json TEXT NOT NULL, queued INTEGER NOT NULL DEFAULT 1, submitted_at INTEGER,
            PRIMARY KEY(cell, window))""")
        // Frames received from a connected Flipper
        db.execSQL("""CREATE TABLE flipper_frame(dev TEXT NOT NULL, kind TEXT NOT NULL,
            window INTEGER NOT NULL, cell9 TEXT, cellf TEXT, acc REAL,
            rssi INTEGER, ts INTEGER NOT NULL)""")
        db.execSQL("CREATE INDEX flipper_frame_w ON flipper_frame(window)")
        // Registered own routers and their per-window coverage.
        db.execSQL("CREATE TABLE own_router(tag TEXT PRIMARY KEY, label TEXT, registered_at INTEGER)")
        // The composite key keeps one RSSI per tag, window and fine cell, and putRouterCoverage
        // overwrites it.
        db.execSQL("CREATE TABLE own_router_cov(tag TEXT NOT NULL, window INTEGER NOT NULL, cellf TEXT NOT NULL, rssi INTEGER, PRIMARY KEY(tag, window, cellf))")
        createV2(db)
    }

    /**
     * Shared by onCreate and onUpgrade. These are plain CREATE statements without IF NOT EXISTS,
     * so the tables must be absent when this runs.
     */
    private fun createV2(db: SQLiteDatabase) {
        // Encrypted sightings keyed by lookup id.
        db.execSQL("CREATE TABLE enc_sighting(lid TEXT NOT NULL, window INTEGER NOT NULL, blob BLOB NOT NULL, ts INTEGER NOT NULL)")
        db.execSQL("CREATE INDEX enc_sighting_lid ON enc_sighting(lid)")
        db.execSQL("CREATE TABLE owned_device(label TEXT PRIMARY KEY, pub TEXT NOT NULL)")
        // Devices other grantors shared with this account, with their key material.
        db.execSQL("CREATE TABLE shared_device(grantor TEXT NOT NULL, device TEXT NOT NULL, label TEXT, keys TEXT NOT NULL, fetched_at INTEGER, PRIMARY KEY(grantor, device))")
        // Local fingerprint: per-cell sum of observed tag RSSI and sample count, averaged on read.
        db.execSQL("CREATE TABLE fingerprint(cellf TEXT NOT NULL, tag TEXT NOT NULL, rssi_sum REAL NOT NULL, n INTEGER NOT NULL, updated INTEGER, PRIMARY KEY(cellf, tag))")
        // fingerprintsFor's first query filters by tag alone, which the (cellf, tag) primary key
        // cannot serve.
        db.execSQL("CREATE INDEX fingerprint_tag ON fingerprint(tag)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only a version 1 database is migrated. owned_device is dropped and rebuilt, so
        // owned-device rows from version 1 do not carry over.
        if (oldVersion < 2) {
            db.execSQL("DROP TABLE IF EXISTS rid_sighting")
            db.execSQL("DROP TABLE IF EXISTS owned_device")
            createV2(db)
        }
    }

    /**
     * Upsert keyed on (cell, window). REPLACE rewrites the whole row, so submitted_at returns to
     * null and the state becomes 1 or 0, even for a row that was held, parked or submitted.
     */
    fun putSummary(cell: String, window: Long, json: String, queue: Boolean) {
        writableDatabase.insertWithOnConflict("public_summary", null, ContentValues().apply {
            put("cell", cell); put("window", window); put("json", json); put("queued", if (queue) 1 else 0)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Returns (all rows, rows in any nonzero state), so held and parked rows count as queued here.
     * COALESCE turns the NULL sum of an empty table into 0. For example, states 1, 0 and 3 give
     * (3, 2).
     */
    fun summaryCounts(): Pair<Int, Int> = readableDatabase.rawQuery(
        "SELECT COUNT(*), COALESCE(SUM(CASE WHEN queued>0 THEN 1 ELSE 0 END),0) FROM public_summary", null
    ).use { it.moveToFirst(); it.getInt(0) to it.getInt(1) }

    /**
     * Only state 1 is read, oldest window first.
     */
    fun queuedSummaries(limit: Int): List<Triple<String, Long, String>> =
        readableDatabase.rawQuery(
            "SELECT cell, window, json FROM public_summary WHERE queued=1 ORDER BY window LIMIT ?",
            arrayOf("$limit")
        ).use { c -> buildList { while (c.moveToNext()) add(Triple(c.getString(0), c.getLong(1), c.getString(2))) } }

    /**
     * This is the only shown writer of submitted_at, so the -1 and -2 markers that the requeue
     * calls look for arrive through submittedAt here.
     */
    fun markSummary(cell: String, window: Long, submittedAt: Long) {
        writableDatabase.update("public_summary", ContentValues().apply {
            put("queued", 0); put("submitted_at", submittedAt)
        }, "cell=? AND window=?", arrayOf(cell, "$window"))
    }

    /** Holds a summary locally (queued=2) until released. */
    fun holdSummary(cell: String, window: Long) {
        // Matches by primary key, so at most one row changes, and a missing row is a silent no-op.
        writableDatabase.update("public_summary",
            ContentValues().apply { put("queued", 2) }, "cell=? AND window=?", arrayOf(cell, "$window"))
    }
    fun releaseHeld(): Int = writableDatabase.update("public_summary",
        ContentValues().apply { put("queued", 1) }, "queued=2", null)

    /** Re-queues rows marked submitted_at=-1, except unlocated ones. */
    fun requeueMapOnly(): Int = writableDatabase.update("public_summary",
        ContentValues().apply { put("queued", 1); putNull("submitted_at") }, "queued=0 AND submitted_at=? AND cell<>'unlocated'", arrayOf("-1"))
    /** Re-queues rows marked submitted_at=-1 or -2. */
    fun requeueSendAll(): Int = writableDatabase.update("public_summary",
        ContentValues().apply { put("queued", 1); putNull("submitted_at") }, "queued=0 AND submitted_at IN (-1, -2)", null)

    /** Parks a summary on-device (queued=3) until released. */
    fun parkSummary(cell: String, window: Long) {
        // State 3 is separate from held rows: releaseHeld leaves it alone, and only releaseParked
        // returns it to 1.
        writableDatabase.update("public_summary",
            ContentValues().apply { put("queued", 3) }, "cell=? AND window=?", arrayOf(cell, "$window"))
    }
    fun releaseParked(): Int = writableDatabase.update("public_summary",
        ContentValues().apply { put("queued", 1) }, "queued=3", null)

    /** All summaries, whatever their queue state, after a rowid watermark in rowid order. */
    fun summariesAfter(rowid: Long, limit: Int): List<SummaryRow> =
        readableDatabase.rawQuery(
            "SELECT rowid, cell, window, json FROM public_summary WHERE rowid > ? ORDER BY rowid LIMIT ?",
            arrayOf("$rowid", "$limit")
        ).use { c -> buildList { while (c.moveToNext()) add(SummaryRow(c.getLong(0), c.getString(1), c.getLong(2), c.getString(3))) } }

    /**
     * A caller passes the last rowid it saw back into summariesAfter to continue from there.
     */
    data class SummaryRow(val rowid: Long, val cell: String, val window: Long, val json: String)

    // ── encrypted sightings ──────────────────────────────────────────────────
    fun putEncSighting(lid: String, window: Long, blob: ByteArray, ts: Long) {
        /**
         * A plain insert with no key, so storing the same sighting twice keeps two rows.
         */
        writableDatabase.insert("enc_sighting", null, ContentValues().apply {
            put("lid", lid); put("window", window); put("blob", blob); put("ts", ts)
        })
    }
    class Enc(val lid: String, val window: Long, val blob: ByteArray, val ts: Long)
    fun encSightings(lids: Collection<String>): List<Enc> {
        val out = ArrayList<Enc>()
        /**
         * Chunks of 400 keep each IN list under SQLite's bound-parameter limit. An empty
         * collection runs no query, and a lid repeated in two chunks returns its rows twice.
         */
        lids.chunked(400).forEach { chunk ->
            val ph = chunk.joinToString(",") { "?" }
            readableDatabase.rawQuery("SELECT lid,window,blob,ts FROM enc_sighting WHERE lid IN ($ph)", chunk.toTypedArray()).use { c ->
                while (c.moveToNext()) out.add(Enc(c.getString(0), c.getLong(1), c.getBlob(2), c.getLong(3)))
            }
        }
        /**
         * Rows come back grouped by chunk, with no ordering guaranteed within or across chunks.
         */
        return out
    }
    fun encCount(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM enc_sighting", null).use { it.moveToFirst(); it.getInt(0) }

    fun putFlipperFrame(dev: String, kind: String, window: Long, cell9: String?, cellf: String?, acc: Float?, rssi: Int, ts: Long) {
        writableDatabase.insert("flipper_frame", null, ContentValues().apply {
            put("dev", dev); put("kind", kind); put("window", window); put("cell9", cell9)
            // acc is widened to Double, and a null acc, cell9 or cellf is stored as NULL.
            put("cellf", cellf); put("acc", acc?.toDouble()); put("rssi", rssi); put("ts", ts)
        })
    }

    // ── owned devices ────────────────────────────────────────────────────────
    fun ownedDevices(): List<Pair<String, String>> =
        readableDatabase.rawQuery("SELECT label, pub FROM owned_device ORDER BY label", null)
            .use { c -> buildList { while (c.moveToNext()) add(c.getString(0) to c.getString(1)) } }

    fun putOwnedDevice(label: String, pubHex: String) {
        // label is the primary key, so a new pub under an existing label replaces that label's
        // row.
        writableDatabase.insertWithOnConflict("owned_device", null, ContentValues().apply {
            put("label", label); put("pub", pubHex)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Names an owned device (its public key hex); a device keeps one name. */
    fun setName(device: String, name: String) {
        // writableDatabase returns the helper's cached instance, so putOwnedDevice below joins
        // this transaction.
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The delete drops any old name for this key. putOwnedDevice's REPLACE on label then
            // also removes any other key that held the name. For example, with A as "home" and B
            // as "car", setName(A, "car") leaves only ("car", A).
            db.delete("owned_device", "pub=?", arrayOf(device))
            putOwnedDevice(name, device)
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    fun removeOwnedDevice(label: String) {
        writableDatabase.delete("owned_device", "label=?", arrayOf(label))
    }

    // ── devices shared with this account by other grantors ──────────────────
    class Shared(val grantor: String, val device: String, val label: String, val keysJson: String)
    /**
     * A NULL label reads back as "".
     */
    fun sharedDevices(): List<Shared> =
        readableDatabase.rawQuery("SELECT grantor, device, label, keys FROM shared_device ORDER BY grantor, label", null)
            .use { c -> buildList { while (c.moveToNext()) add(Shared(c.getString(0), c.getString(1), c.getString(2) ?: "", c.getString(3))) } }

    /** Replaces one grantor's set wholesale. */
    fun replaceShared(grantor: String, items: List<Shared>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The delete is keyed by the grantor argument, while each insert below uses the item's
            // own grantor.
            db.delete("shared_device", "grantor=?", arrayOf(grantor))
            // insert returns -1 instead of throwing on a key clash, so when items repeats a
            // (grantor, device) pair only the first is kept.
            for (it in items) db.insert("shared_device", null, ContentValues().apply {
                put("grantor", it.grantor); put("device", it.device); put("label", it.label)
                put("keys", it.keysJson); put("fetched_at", System.currentTimeMillis())
            })
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    // ── own routers and fingerprint layer ───────────────────────────────────
    fun ownRouterTags(): Set<String> =
        readableDatabase.rawQuery("SELECT tag FROM own_router", null).use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }
    fun registerRouter(tag: String, label: String) {
        // REPLACE on tag updates the label and resets registered_at to now.
        writableDatabase.insertWithOnConflict("own_router", null, ContentValues().apply {
            put("tag", tag); put("label", label); put("registered_at", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }
    fun putRouterCoverage(tag: String, window: Long, cellf: String, rssi: Int) {
        writableDatabase.insertWithOnConflict("own_router_cov", null, ContentValues().apply {
            put("tag", tag); put("window", window); put("cellf", cellf); put("rssi", rssi)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Adds one observation per tag in this cell: rssi_sum += rssi, n += 1. */
    fun addFingerprint(cellf: String, obs: Map<String, Int>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val now = System.currentTimeMillis()
            // Each map entry counts as one sample, whatever its value was averaged from.
            for ((tag, avg) in obs) {
                // The two statements act as an upsert. INSERT OR IGNORE seeds a zero row only for
                // a new (cellf, tag), then the UPDATE adds to it, so n is at least 1 afterward.
                // For example, -60 then -70 gives rssi_sum -130 and n 2, which reads as -65.
                db.execSQL("INSERT OR IGNORE INTO fingerprint(cellf,tag,rssi_sum,n,updated) VALUES(?,?,0,0,?)", arrayOf(cellf, tag, now))
                db.execSQL("UPDATE fingerprint SET rssi_sum=rssi_sum+?, n=n+1, updated=? WHERE cellf=? AND tag=?",
                    arrayOf(avg, now, cellf, tag))
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /** Averaged RSSI vectors for every cell any of the given tags has been seen in. */
    fun fingerprintsFor(tags: Collection<String>): Map<String, Map<String, Double>> {
        if (tags.isEmpty()) return emptyMap()
        // There are two passes: first every cell where any requested tag appears, then every tag
        // of those cells. The result can therefore include unrequested tags; a cell holding tags a
        // and b returns both for a request of {a}.
        val cells = HashSet<String>()
        tags.chunked(400).forEach { chunk ->
            val ph = chunk.joinToString(",") { "?" }
            readableDatabase.rawQuery("SELECT DISTINCT cellf FROM fingerprint WHERE tag IN ($ph)", chunk.toTypedArray())
                .use { c -> while (c.moveToNext()) cells.add(c.getString(0)) }
        }
        val out = HashMap<String, MutableMap<String, Double>>()
        cells.chunked(400).forEach { chunk ->
            val ph = chunk.joinToString(",") { "?" }
            // rssi_sum is REAL, so this is a real division, and rows written by addFingerprint
            // always have n of 1 or more.
            readableDatabase.rawQuery("SELECT cellf, tag, rssi_sum / n FROM fingerprint WHERE cellf IN ($ph)", chunk.toTypedArray())
                .use { c -> while (c.moveToNext()) out.getOrPut(c.getString(0)) { HashMap() }[c.getString(1)] = c.getDouble(2) }
        }
        return out
    }
    fun fingerprintCells(): Int = readableDatabase.rawQuery("SELECT COUNT(DISTINCT cellf) FROM fingerprint", null)
        .use { it.moveToFirst(); it.getInt(0) }

    /** Drops rows older than 2880 windows; public summaries only once they are no longer queued. */
    fun prune(nowWindow: Long) {
        // 48 * 60 = 2880, so with nowWindow 10000 the cutoff is 7120 and rows at window 7119 or
        // below go. The bound string is compared against INTEGER-affinity columns, so SQLite
        // compares the values as numbers.
        val keep = "${nowWindow - 48 * 60L}"
        writableDatabase.delete("enc_sighting", "window < ?", arrayOf(keep))
        writableDatabase.delete("flipper_frame", "window < ?", arrayOf(keep))
        writableDatabase.delete("own_router_cov", "window < ?", arrayOf(keep))
        // Only state 0 rows are pruned here; queued, held and parked summaries stay however old
        // they are.
        writableDatabase.delete("public_summary", "window < ? AND queued=0", arrayOf(keep))
    }
}
