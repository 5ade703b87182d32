package network.hone.app.station

import android.content.Context
import java.io.File
import network.hone.app.telemetry.Vault
import org.json.JSONObject

/**
 * Stations on disk. The record is plain json; the stored credentials are
 * sealed with [Vault].
 */
object StationStore {
    private const val CREDS = "hone.station.creds"

    fun dir(ctx: Context): File = File(ctx.filesDir, "stations").apply { mkdirs() }

    /** The folder for one station's data. */
    fun dataDir(ctx: Context, id: String): File = File(dir(ctx), id).apply { mkdirs() }

    /**
     * A file that cannot be read or parsed is skipped, so one bad record never hides the others.
     * The oldest station comes first.
     */
    fun list(ctx: Context): List<Station> =
        dir(ctx).listFiles { f -> f.extension == "json" }.orEmpty()
            .mapNotNull { runCatching { Station.of(JSONObject(it.readText())) }.getOrNull() }
            .sortedBy { it.addedMs }

    fun save(ctx: Context, s: Station) =
        File(dir(ctx), "${s.id}.json").writeText(s.json().toString())

    fun remove(ctx: Context, id: String) {
        // Removal clears the record, the sealed credentials and the data folder together.
        File(dir(ctx), "$id.json").delete()
        File(dir(ctx), "$id.creds").delete()
        dataDir(ctx, id).deleteRecursively()
    }

    fun saveCreds(ctx: Context, id: String, user: String, pass: String) {
        val plain = JSONObject().put("u", user).put("p", pass).toString().toByteArray()
        File(dir(ctx), "$id.creds").writeBytes(Vault.seal(CREDS, plain))
    }

    fun creds(ctx: Context, id: String): Pair<String, String>? {
        val f = File(dir(ctx), "$id.creds")
        if (!f.exists()) return null
        // A file Vault cannot open, or whose contents are not json, gives null, as if no
        // credentials were stored.
        val plain = Vault.open(CREDS, f.readBytes()) ?: return null
        val j = runCatching { JSONObject(String(plain)) }.getOrNull() ?: return null
        return j.optString("u") to j.optString("p")
    }

    /** MAC for a host from the kernel's ARP table. Best-effort: null when
     *  the table is unreadable or has no complete entry for the host. */
    fun arpMac(host: String): String? = runCatching {
        // The first line is the column header. The fourth column is the hardware address, and an
        // all-zero one marks an incomplete entry.
        File("/proc/net/arp").readLines()
            .drop(1)
            .map { it.trim().split(Regex("\\s+")) }
            .firstOrNull { it.size >= 4 && it[0] == host && it[3] != "00:00:00:00:00:00" }
            ?.get(3)?.lowercase()
    }.getOrNull()
}
