package network.hone.app.data

import kotlinx.coroutines.flow.Flow

/**
 * This phone's node: its status as a stream, and the calls that start and stop it.
 */
interface NodeRepository {

    /** Snapshots of the node, a fresh one every few seconds. */
    fun observe(): Flow<NodeSnapshot>

    suspend fun start(isMiner: Boolean, isClock: Boolean)

    suspend fun stop()

    /** Balance of [account], in H-Units. */
    suspend fun balanceOf(account: String): ULong
}
