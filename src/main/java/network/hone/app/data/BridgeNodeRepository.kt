package network.hone.app.data

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import network.hone.app.sightings.RoleKeys
import org.json.JSONObject
import uniffi.hone_miner.HoneNode
import uniffi.hone_miner.NodeConfig

/**
 * Real [NodeRepository] backed by the UniFFI `HoneNode` bridge.
 * Lifecycle calls (start/stop) are exposed directly; [observe] polls the
 * node's status.
 */
class BridgeNodeRepository(private val context: Context) : NodeRepository {

    private val node = HoneNode()

    /** Observe status + the linked witness account balance. */
    override fun observe(): Flow<NodeSnapshot> = flow {
        var balance: ULong? = null
        var chainEpoch: ULong? = null
        var witnessId = ""
        var runsToday: Long? = null
        var tick = 0
        while (true) {
            // With the 2-second delay, every 15th tick refreshes roughly every 30s. Tick 0
            // refreshes at once, so the first snapshot already has chain data.
            if (tick % 15 == 0) { // balance + chain + runs: refresh every ~30s
                witnessId = try {
                    val f = context.filesDir.resolve("hone-node/witness_account")
                    if (f.exists()) f.readText().trim() else ""
                } catch (_: Throwable) { "" }
                balance = if (witnessId.isNotEmpty()) {
                    // A failed lookup keeps the previous balance. An unlinked device resets it to
                    // null.
                    ChainHttp.balanceHunits(witnessId) ?: balance
                } else null

                // Chain frontier: the live node's epoch from the public API.
                ChainHttp.get("/api/node/info")
                    ?.let { body ->
                        runCatching { chainEpoch = JSONObject(body).getLong("epoch").toULong() }
                    }
                // Daily seal count for this device's current seat; the last
                // known value is kept when the lookup fails.
                runsToday = if (witnessId.isNotEmpty()) {
                    sealedToday("$witnessId@" + seatPub()) ?: runsToday
                } else null
            }
            tick++
            val s = node.status()
            // The displayed id shows only the first 4 hex characters (2 bytes) of the seat key.
            emit(
                NodeSnapshot(
                    running = s.running,
                    statusText = s.statusText,
                    epoch = chainEpoch,
                    balanceUnits = balance,
                    peers = s.peers.toInt(),
                    isMiner = false,
                    isClock = s.witness,
                    seat = if (witnessId.isEmpty()) null
                                else witnessId + "@" + seatPub().take(4) + "…",
                    sealedToday = runsToday,
                )
            )
            delay(2_000)
        }
    }.flowOn(Dispatchers.IO)

    /** This device's seat identity, hex. */
    private fun seatPub(): String =
        RoleKeys.devicePub(context).joinToString("") { "%02x".format(it) }


    /** Today's seal count for [nodeId], or null when not yet known. */
    private fun sealedToday(nodeId: String): Long? {
        return try {
            // The id contains "@" and hex, so it is encoded to stay a single path segment.
            val enc = URLEncoder.encode(nodeId, "UTF-8")
            val conn = URL("https://node-api.example/api/devices/seals/$enc")
                .openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 8000
            try {
                // A non-200 status returns null, which makes the caller keep its last count. The
                // finally block still disconnects.
                if (conn.responseCode != 200) return null
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                JSONObject(body).getLong("sealed_today")
            } finally { conn.disconnect() }
        } catch (_: Throwable) { null }
    }

    /** Start the node; a linked witness account turns on witness mode. */
    override suspend fun start(isMiner: Boolean, isClock: Boolean) {
        withContext(Dispatchers.IO) {
            val dir = context.filesDir.resolve("hone-node").apply { mkdirs() }
            val witnessId = try {
                val f = dir.resolve("witness_account")
                if (f.exists()) f.readText().trim() else ""
            } catch (_: Throwable) { "" }
            // A linked device needs its witness seat key in place before starting.
            if (witnessId.isNotEmpty()) RoleKeys.materializeWitnessKey(context)
            val cfg = NodeConfig(
                witnessId,
                "",
                chainId = LiveChain.CHAIN_ID,
                genesisTs = LiveChain.GENESIS_TS_MS.toULong(),
                dataDir = dir.absolutePath,
                modelId = "",
                modelDir = context.filesDir.resolve("models").absolutePath,
                bootstrapPeers = LiveChain.BOOTSTRAP,
                p2pPort = LiveChain.P2P_PORT.toUShort(),
                isMiner = false,
                isClock = witnessId.isNotEmpty(),
            )
            // Start failures are only logged. The caller returns normally and sees the failure
            // later through status.
            runCatching { node.start(cfg) }.onFailure { Log.e("HoneNode", "start failed", it) }
        }
    }

    /** Idempotent: ensure the node service is running (no-op when it is). */
    suspend fun ensureStarted() {
        val alive = withContext(Dispatchers.IO) {
            // A status call that throws counts as running, so a failing bridge never triggers a
            // restart here.
            runCatching { node.status().running }.getOrDefault(true)
        }
        if (!alive) start(isMiner = false, isClock = true)
    }


    /** Stop the node. */
    override suspend fun stop() {
        // Stop errors are swallowed, so stopping an already stopped node is harmless.
        withContext(Dispatchers.IO) { runCatching { node.stop() } }
    }

    /**
     * Unlike the lifecycle calls, bridge errors here propagate to the caller.
     */
    override suspend fun balanceOf(account: String): ULong = withContext(Dispatchers.IO) {
        node.balanceOf(account)
    }
}
