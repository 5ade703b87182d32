package network.hone.app.raw

import android.content.Context
import android.os.Build
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthNr
import android.telephony.TelephonyManager
import java.security.NoSuchAlgorithmException

/** Serving and neighbour cells via [TelephonyManager.getAllCellInfo].
 *  Each cell with a usable signal level becomes a triple `(key, dbm, obs)`.
 *  The key is `cell:` followed by a [RawFmt] token over
 *  `cell`, operator (MCC+MNC, or `?`), RAT and the cell id; when the cell
 *  reports no id, `anon:<arfcn>` is used in its place.
 *
 *  * Operator: MCC+MNC from the cell identity (API 28 and up). If that is
 *    missing or shorter than 5 characters, a registered cell falls back to
 *    [TelephonyManager.getNetworkOperator]; other cells get no operator.
 *  * Signal: only values in `-160..0` dBm are kept.
 *  * NR cells are read only on API 29 and up. */
object CellCoverage {
    /**
     * Android reports a missing int cell field as Int.MAX_VALUE, so every int check goes through
     * ok().
     */
    private const val UNAVAILABLE = Int.MAX_VALUE

    /** MCC+MNC, or `null` below API 28 or when the accessors throw.
     *  A missing half is treated as an empty string. */
    private fun opOf(mcc: () -> String?, mnc: () -> String?): String? =
        if (Build.VERSION.SDK_INT < 28) null
        else runCatching { (mcc() ?: "") + (mnc() ?: "") }.getOrNull()

    /** Returns `null` when the cell info cannot be read (no service or no permission). */
    @Throws(NoSuchAlgorithmException::class)
    fun read(ctx: Context): List<Triple<String, Double, Map<String, Any?>>>? {
        val tm = ctx.getSystemService(TelephonyManager::class.java) ?: return null
        // A throw (for example a SecurityException without location permission) gives null; an
        // empty list gives an empty result.
        val cells: List<CellInfo> = runCatching { tm.allCellInfo }.getOrNull() ?: return null
        // Read once for all cells; on failure "" fails the length check, so no cell borrows it.
        val netOp = runCatching { tm.networkOperator }.getOrNull() ?: ""
        val out = mutableListOf<Triple<String, Double, Map<String, Any?>>>()
        for (ci in cells) {
            val obs = mutableMapOf<String, Any?>()
            var cid: String? = null; var op: String? = null; var dbm: Int? = null
            obs["reg"] = if (ci.isRegistered) 1 else 0
            // Cell types not matched here, and NR below API 29, leave dbm null and are dropped
            // below.
            when (ci) {
                is CellInfoLte -> {
                    obs["rat"] = "LTE"
                    val id = ci.cellIdentity
                    val s = ci.cellSignalStrength
                    op = opOf({ id.mccString }, { id.mncString })
                    // A PCI repeats across carriers, so it is paired with the EARFCN, e.g. PCI 120
                    // on EARFCN 1300 gives "pci120:1300".
                    cid = if (ok(id.ci)) "${id.ci}" else if (ok(id.pci)) "pci${id.pci}:${id.earfcn}" else null
                    dbm = s.rsrp.takeIf { ok(it) }
                    if (ok(s.rsrq)) obs["rsrq"] = s.rsrq
                    if (ok(s.rssnr)) obs["sinr"] = s.rssnr
                    if (ok(id.earfcn)) obs["arfcn"] = id.earfcn
                }
                is CellInfoGsm -> {
                    obs["rat"] = "GSM"
                    val id = ci.cellIdentity; op = opOf({ id.mccString }, { id.mncString })
                    cid = if (ok(id.cid)) "${id.lac}:${id.cid}" else null
                    dbm = ci.cellSignalStrength.dbm.takeIf { ok(it) }
                }
                is CellInfoWcdma -> {
                    obs["rat"] = "UMTS"
                    val id = ci.cellIdentity
                    op = opOf({ id.mccString }, { id.mncString })
                    cid = if (ok(id.cid)) "${id.lac}:${id.cid}" else null
                    dbm = ci.cellSignalStrength.dbm.takeIf { ok(it) }
                }
                is CellInfoCdma -> {
                    obs["rat"] = "CDMA"
                    val id = ci.cellIdentity
                    cid = "${id.systemId}:${id.networkId}:${id.basestationId}"
                    dbm = ci.cellSignalStrength.dbm.takeIf { ok(it) }
                    // CDMA has no MCC/MNC here, so a registered CDMA cell can only get the network
                    // operator.
                    op = null
                }
                else -> {
                    if (Build.VERSION.SDK_INT >= 29 && ci is CellInfoNr) {
                        obs["rat"] = "NR"
                        // CellInfoNr exposes base identity and signal types, so these casts are
                        // needed for the NR fields.
                        val id = ci.cellIdentity as CellIdentityNr
                        val s = ci.cellSignalStrength as CellSignalStrengthNr
                        op = opOf({ id.mccString }, { id.mncString })
                        // The NR cell id is a Long whose missing value is Long.MAX_VALUE, which
                        // the Int check in ok() cannot test.
                        cid = if (id.nci != Long.MAX_VALUE) "${id.nci}" else if (ok(id.pci)) "pci${id.pci}:${id.nrarfcn}" else null
                        dbm = s.ssRsrp.takeIf { ok(it) }
                        if (ok(s.ssRsrq)) obs["rsrq"] = s.ssRsrq
                        if (ok(s.ssSinr)) obs["sinr"] = s.ssSinr
                        if (ok(id.nrarfcn)) obs["arfcn"] = id.nrarfcn
                    }
                }
            }
            // Drop cells without a plausible signal level.
            if (dbm == null || dbm > 0 || dbm < -160) continue
            // Unreadable MCC/MNC: only a registered cell may borrow the network operator.
            op = op?.takeIf { it.length >= 5 }
                ?: if (ci.isRegistered && netOp.length >= 5) netOp else null
            // Stored only after the length filter, so obs never holds a short operator.
            if (op != null) obs["op"] = op
            val key = RawFmt.token("cell", op ?: "?", obs["rat"].toString(), cid ?: "anon:${obs["arfcn"]}")
            out.add(Triple("cell:$key", dbm.toDouble(), obs))
        }
        return out
    }

    private fun ok(v: Int) = v != UNAVAILABLE
}
